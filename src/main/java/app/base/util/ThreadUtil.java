package app.base.util;

public class ThreadUtil {

    /**
     * Sleeps the calling thread for ms milliseconds; an interrupt ends the sleep early.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
