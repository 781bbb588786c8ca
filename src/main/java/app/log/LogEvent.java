/*
 * Holds one log call's details, which QueueLogger fills through the setters before queueing it. It
 * stores the timestamp, level, logger and its name, thread, message, arguments and throwable. It
 * has only one getter, getLogger.
 */
package app.log;

import logging.LogMarker;

import org.slf4j.helpers.e_2;

public class LogEvent implements LogEntry {
    long timestamp;
    LogLevel level;
    e_2 logger;
    String loggerName;
    String threadName;
    String message;
    Object[] arguments;
    Throwable throwable;

    public e_2 getLogger() {
        return this.logger;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public void setLogger(e_2 logger) {
        this.logger = logger;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * The marker is not stored, so any marker passed in is lost.
     */
    public void setMarker(LogMarker marker) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
