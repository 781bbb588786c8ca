/*
 * Runnable wrapper that sets the current thread's Android priority to 0, then runs the wrapped
 * task on that same thread.
 */
package app.concurrent;

final class PriorityRunnable implements Runnable {
    private final Runnable task;

    public PriorityRunnable(Runnable task, int i) {
        this.task = task;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(0);
        this.task.run();
    }
}
