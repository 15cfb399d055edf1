/*
 * Receives error reports as a message, a throwable, or both.
 */
package app.core;

public interface ErrorLogger {
    void log(String message);

    void logThrowable(Throwable throwable);

    void logWithThrowable(String message, Throwable throwable);
}
