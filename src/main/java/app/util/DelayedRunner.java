/*
 * Runs a task once after a delay through an Android Handler.
 */
package app.util;

import android.os.Handler;

public class DelayedRunner {
    public static interface Task {
        public void execute();
    }

    public static void runDelayed(int delayMillis, final Task task) {
        // The Handler binds to the calling thread's Looper, so the task runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, delayMillis);
    }
}
