package app.callback;

/**
 * runJob takes a Job, whose execute yields an Object, and returns an Object.
 */
public interface JobRunner {
    Object runJob(Job job);

    interface Job {
        Object execute();
    }
}
