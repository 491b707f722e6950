/*
 * Times wall-clock laps. start() records the current time. Each logElapsed writes the milliseconds
 * since the last start or log under the "DEVLOG" tag, unless disabled, then restarts the timer.
 */
package app.util;

import android.util.Log;

public class ElapsedTimer {
    boolean enabled = true;
    long startTime = 0;

    public static ElapsedTimer start() {
        ElapsedTimer timer = new ElapsedTimer();
        timer.startTime = System.currentTimeMillis();
        return timer;
    }

    public void logElapsed(String category) {
        // startTime briefly holds the elapsed value; restart() below sets it back to a timestamp.
        startTime = System.currentTimeMillis() - startTime;
        if (enabled) {
            String message = "TIMER - " + category + ": " + startTime;
            Log.e("DEVLOG", message);
        }
        restart();
    }

    public void disable() {
        enabled = false;
    }

    public void restart() {
        startTime = System.currentTimeMillis();
    }
}
