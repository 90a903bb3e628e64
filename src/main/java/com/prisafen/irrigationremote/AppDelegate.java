/*
 * Application subclass that keeps a static application context for code that has none, offers a
 * shared alert helper, and installs a lifecycle listener that detects a return from the
 * background. The listener watches activity callbacks and calls the onReturnFromBackground hook
 * only when one activity goes through stopped, started and resumed with no other callback in
 * between.
 */
package com.prisafen.irrigationremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class AppDelegate extends Application {

    /**
     * Set once in onCreate, so it is null if read before the Application has been created.
     */
    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    /**
     * The activities pass themselves as the context. The OK button has no listener, so pressing it
     * just closes the dialog.
     */
    public static void showErrorDialog(int titleId, int messageId, Context context) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void handleReturnFromBackground() {
        onReturnFromBackground();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    /**
     * Empty here. Both ForegroundTracker and handleReturnFromBackground lead to this call.
     */
    public void onReturnFromBackground() {
    }

    /**
     * Calls {@link AppDelegate#onReturnFromBackground()} when a stopped activity is
     * started and resumed again, i.e. when the application returns from the background.
     */
    private static final class ForegroundTracker implements ActivityLifecycleCallbacks {

        /**
         * 0 means idle, 1 means lastActivity was stopped, and 2 means that same activity was then
         * started. Every other callback drops the state back to 0.
         */
        private int state;
        private Activity lastActivity;

        private ForegroundTracker() {
            this.state = 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            this.state = 0;
            this.lastActivity = null;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            this.state = 0;
            this.lastActivity = null;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            this.state = 0;
            this.lastActivity = null;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Only the sequence stopped(A), started(A), resumed(A) arrives here with state 2. A
            // pause, another activity's save-state callback or a different activity starting in
            // between resets the state, and no call happens.
            if (this.state == 2 && this.lastActivity == activity) {

                // The cast requires the activity's application object to be an AppDelegate.
                AppDelegate application = (AppDelegate) this.lastActivity.getApplication();
                if (application != null) {
                    application.onReturnFromBackground();
                }
            }

            this.state = 0;
            this.lastActivity = null;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // On newer platforms the stopped activity saves its state after its stopped callback,
            // which leaves its state in place.
            if (this.lastActivity != activity) {
                this.state = 0;
                this.lastActivity = null;
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (this.state == 1 && this.lastActivity == activity) {
                this.state = 2;
            } else {
                this.state = 0;
                this.lastActivity = null;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Recorded unconditionally, so the next started and resumed callbacks for the same
            // activity can be matched against it.
            this.state = 1;
            this.lastActivity = activity;
        }
    }
}
