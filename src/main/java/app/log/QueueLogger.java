/*
 * Records log calls as LogEvent objects on a queue it is handed, rather than writing them out.
 * Each error and trace call goes through logMessage to enqueueEvent, which stamps the time,
 * logger, name and calling thread, then adds the event. Only the error and trace overloads are
 * present here.
 */
package app.log;

import java.util.Queue;

import logging.AppLogger;
import logging.LogMarker;

import org.slf4j.helpers.e_2;

public class QueueLogger implements AppLogger {
    e_2 logger;
    String name;
    Queue events;

    public QueueLogger(e_2 logger, Queue<LogEvent> events) {
        this.logger = logger;
        // The name is read once here, so getName keeps returning it even if the logger's name
        // changes later.
        this.name = logger.getName();
        this.events = events;
    }

    /**
     * Every shown overload goes through here, so the marker on each event is always null.
     */
    private void logMessage(LogLevel level, String message, Object[] arguments, Throwable t) {
        enqueueEvent(level, null, message, arguments, t);
    }

    private void enqueueEvent(LogLevel level, LogMarker marker, String message, Object[] arguments, Throwable t) {
        LogEvent event = new LogEvent();
        // The timestamp is taken when the event is queued, not when the queue is read.
        event.setTimestamp(System.currentTimeMillis());
        event.setLevel(level);
        event.setLogger(logger);
        event.setLoggerName(name);
        event.setMarker(marker);
        event.setMessage(message);
        event.setArguments(arguments);
        event.setThrowable(t);
        // This records the thread that made the log call, which may differ from the thread that
        // reads the queue.
        event.setThreadName(Thread.currentThread().getName());
        this.events.add(event);
    }

    @Override
    public boolean isEnabled() {
        // Always true, so no level is filtered out and every call adds an event.
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void error(String message) {
        logMessage(LogLevel.ERROR, message, null, null);
    }

    @Override
    public void error(String message, Throwable t) {
        logMessage(LogLevel.ERROR, message, null, t);
    }

    @Override
    public void trace(String message) {
        logMessage(LogLevel.TRACE, message, null, null);
    }

    @Override
    public void trace(String message, Throwable t) {
        logMessage(LogLevel.TRACE, message, null, t);
    }

    @Override
    public void trace(String message, Object arg) {
        // One or two arguments are wrapped in a new array; the overloads without arguments pass
        // null.
        logMessage(LogLevel.TRACE, message, new Object[]{arg}, null);
    }

    @Override
    public void trace(String message, Object arg1, Object arg2) {
        logMessage(LogLevel.TRACE, message, new Object[]{arg1, arg2}, null);
    }
}
