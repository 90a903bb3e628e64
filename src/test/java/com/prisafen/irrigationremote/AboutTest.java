/*
 * Tests the about screen, its logout menu and the log file viewer under Robolectric, each against
 * the service that AppTestBase resets before every test. The first two tests log in and wait for a
 * token before launching AboutActivity. Each bare startedActivities() call empties Robolectric's
 * record of started activities, so a later get(0) sees only what the next step started. The log
 * test writes the log file into the app's private files first, so LogFileActivity has lines to
 * read.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.prisafen.irrigationremote.activities.AboutActivity;
import com.prisafen.irrigationremote.activities.LogFileActivity;
import com.prisafen.irrigationremote.activities.LoginActivity;
import com.prisafen.irrigationremote.api.ApiManager;
import com.prisafen.irrigationremote.storage.AppPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Inherits the per-test service reset and fresh singletons, plus the logIn, waitFor, launch and
 * startedActivities helpers.
 */
public class AboutTest extends AppTestBase {

    /**
     * Checks the state a logout leaves: the first screen started since the last drain is login,
     * with clear-top and single-top flags, and no token is kept.
     */
    private static void assertLoggedOutToLogin() {
        Intent login = startedActivities().get(0);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, login.getFlags());
        assertNull(AppPrefs.getToken());
    }

    @Test
    public void aboutShowsTheVersionOpensLinksAndSwitchesTheService() {
        logIn(EMAIL, PASSWORD);
        waitFor("login", () -> AppPrefs.getToken() != null);
        AboutActivity about = launch(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertEquals("Version 1.0.4 (77)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        // AppTestBase points the Dev environment at the system property, so this shows that the
        // screen reads the active environment's base URL and appends "api/".
        assertEquals(System.getProperty("irrigation.dev.url") + "api/", ((TextView) about.findViewById(R.id.about_api_url)).getText().toString());
        // Drains the starts made during login and launch, so the link below is the first recorded
        // start.
        startedActivities();

        about.eulaAction(null);
        Intent link = startedActivities().get(0);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(text(R.string.about_eula_url), link.getDataString());

        // Five taps on the top image must bring up the environment chooser dialog, and choosing
        // item 1 must store Beta.
        for (int tap = 0; tap < 5; tap++) {
            about.findViewById(R.id.topImageView).performClick();
        }
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        shadowOf(chooser).clickOnItem(1);
        assertEquals(ApiManager.ServerType.Beta, AppPrefs.getApiEnvironment());
        // Leaving after the environment changed is expected to log out to the login screen.
        about.onBackPressed();
        assertLoggedOutToLogin();
    }

    @Test
    public void logoutMenuLogsOut() {
        logIn(EMAIL, PASSWORD);
        waitFor("login", () -> AppPrefs.getToken() != null);
        AboutActivity about = launch(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        startedActivities();
        shadowOf(about).clickMenuItem(R.id.menu_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper, so the logout has finished
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOutToLogin();
    }

    @Test
    public void logFileShowsItsLinesAndClears() throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier log file, so the viewer shows exactly
        // these two lines.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bplog.txt", 0)) {
            out.write("first line\nsecond line\n".getBytes(StandardCharsets.UTF_8));
        }
        LogFileActivity log = launch(LogFileActivity.class, new Intent(RuntimeEnvironment.getApplication(), LogFileActivity.class));
        TextView text = log.findViewById(R.id.log_textView);
        assertEquals("first line\nsecond line\n", text.getText().toString());
        // Clearing must empty the view.
        shadowOf(log).clickMenuItem(R.id.menu_clear);
        assertEquals("", text.getText().toString());
    }
}
