package com.prisafen.irrigationremote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisafen.irrigationremote.activities.LoginActivity;
import com.prisafen.irrigationremote.activities.TabActivity;
import com.prisafen.irrigationremote.api.ApiManager;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.model.Site;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.HierarchyCache;
import com.prisafen.irrigationremote.storage.ImageCache;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInService;

/**
 * Runs each test against the stand-in service on 127.0.0.1 (reset to its default data), with the
 * app's Dev environment pointed at it and the app's singletons fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String EMAIL = "grower@example.com", PASSWORD = "green-lawn";
    protected static StandInService service;
    private static String url;

    @Before
    public void startService() throws Exception {
        if (service == null) {
            service = new StandInService("/standin/default-data.json");
            url = service.start();
        }
        service.reset();
        System.setProperty("irrigation.dev.url", url);
        // Broadcasts of an earlier test's screens would still reach them through the old manager.
        for (Class<?> type : new Class<?>[] {ApiManager.class, WebServiceHelper.class, HierarchyCache.class, ImageCache.class, LocalBroadcastManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField(type == LocalBroadcastManager.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppPrefs.setApiEnvironment(ApiManager.ServerType.Dev);
    }

    /** Runs the main looper, a tenth of a second of its clock at a time, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activities started since the last call, in the order they were started. */
    protected static List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        return started;
    }

    /** Waits until some activity is started, and gives those started, in order. */
    protected static List<Intent> awaitStarted(String what) {
        List<Intent> started = new ArrayList<>();
        waitFor(what, () -> started.addAll(startedActivities()) || !started.isEmpty());
        return started;
    }

    protected static String latestDialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static String text(int stringId) {
        return RuntimeEnvironment.getApplication().getString(stringId);
    }

    /** Types the credentials into a new login screen and taps log in. */
    protected static LoginActivity logIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.loginAction(null);
        return login;
    }

    /**
     * Logs in with the first site, its first location and that location's first controller
     * remembered, as after an earlier visit, and returns the device screen's intent that login
     * deep-links to.
     */
    protected static Intent logInToDevice() {
        return logInToDevice(21, 41);
    }

    protected static Intent logInToDevice(int locationId, int deviceId) {
        Site site = new Site();
        site.id = 11;
        AppPrefs.setAccount(site);
        Location location = new Location();
        location.id = locationId;
        AppPrefs.setLocation(location);
        Device device = new Device();
        device.id = deviceId;
        AppPrefs.setDevice(device);
        startedActivities();
        logIn(EMAIL, PASSWORD);
        List<Intent> started = awaitStarted("login");
        return started.get(started.size() - 1);
    }

    /** The controller of the screen launched last. */
    protected static ActivityController<? extends Activity> launched;

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().visible();
        launched = controller;
        return controller.get();
    }

    protected TabActivity screen;
    private int polls;

    /** Opens the device screen as login's deep link does and waits for its first status poll. */
    protected void openDevice() {
        openDevice(logInToDevice());
    }

    protected void openDevice(Intent intent) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                polls++;
            }
        }, new IntentFilter("StationsUpdatedNotification"));
        screen = launch(TabActivity.class, intent);
        awaitPoll(0);
    }

    private void awaitPoll(int before) {
        waitFor("a status poll", () -> polls > before && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
    }

    /** Clicks the device screen's button and waits for the status poll that follows the command. */
    protected void command(View button) {
        command(button, () -> { });
    }

    /** As command, running the check once the command's reply has come, before the poll. */
    protected void command(View button, Runnable onReply) {
        int before = polls;
        button.performClick();
        waitFor("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        onReply.run();
        awaitPoll(before);
    }
}
