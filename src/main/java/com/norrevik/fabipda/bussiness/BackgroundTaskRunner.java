package com.norrevik.fabipda.bussiness;

import java.util.ArrayList;

/**
 * Work left for the sync service: each task posted here runs once, on the main thread, at the
 * service's next start command.
 */
public class BackgroundTaskRunner {
    private static final ArrayList<Runnable> pending = new ArrayList<>();

    public static synchronized void post(Runnable task) {
        pending.add(task);
    }

    /**
     * Runs and drops the tasks posted so far. A task posted while they run waits for the next call.
     */
    public static void runPending() {
        ArrayList<Runnable> tasks;
        synchronized (BackgroundTaskRunner.class) {
            tasks = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
