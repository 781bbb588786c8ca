/*
 * Thread subclass whose constructors each pass their arguments to the matching Thread constructor
 * and then call setName with the fixed value held in threadName. As a result, every instance ends
 * up carrying that name, even when a name argument was given.
 */
package com.norrevik.fabipda.util;

public class FabiThread extends Thread {
    private final String threadName = "fabithread";

    public FabiThread() {
        super();
        this.setName(this.threadName);
    }

    public FabiThread(Runnable runnable) {
        super(runnable);
        this.setName(this.threadName);
    }

    public FabiThread(Runnable runnable, String threadName) {
        super(runnable, threadName);
        // this.threadName is the field; the parameter of the same name only reaches the superclass
        // constructor.
        this.setName(this.threadName);
    }

    public FabiThread(String threadName) {
        super(threadName);
        this.setName(this.threadName);
    }


    public FabiThread(ThreadGroup group, Runnable runnable) {
        super(group, runnable);
        this.setName(this.threadName);
    }

    public FabiThread(ThreadGroup group, Runnable runnable, String threadName) {
        super(group, runnable, threadName);
        this.setName(this.threadName);
    }

    public FabiThread(ThreadGroup group, Runnable runnable,
                         String threadName, long stackSize) {
        super(group, runnable, threadName, stackSize);
        this.setName(this.threadName);
    }

    public FabiThread(ThreadGroup group, String threadName) {
        super(group, threadName);
        this.setName(this.threadName);
    }

}
