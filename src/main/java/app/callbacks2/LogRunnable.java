package app.callbacks2;

/**
 * Writes a debug line to the app's log from the thread it runs on; Analytics.logDebug hands it a
 * new thread when called on the main one. The kind is 0 for plain debug lines.
 */
public final class LogRunnable implements Runnable {
    public final String color;
    public final String log;

    public LogRunnable(String color, String log, int kind) {
        this.color = color;
        this.log = log;
    }

    @Override
    public void run() {
        Analytics.logDebug(log, color);
    }
}
