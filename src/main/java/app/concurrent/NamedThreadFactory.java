/*
 * Thread factory that takes threads from the JDK default factory, wraps every task in a
 * PriorityRunnable, and gives every thread the same fixed name.
 */
package app.concurrent;

import com.google.android.gms.common.internal.l_2;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory;
    private final String threadName;

    public NamedThreadFactory(String name) {
        this.defaultFactory = Executors.defaultThreadFactory();
        l_2.j(name, "Name must not be null");
        this.threadName = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread th = this.defaultFactory.newThread(new PriorityRunnable(r, 0));
        // All threads share this one name, so the name alone cannot tell threads from this factory
        // apart.
        th.setName(this.threadName);
        return th;
    }
}
