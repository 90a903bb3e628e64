/*
 * Exercises LoginActivity through AppTestBase's logIn, dialog and started-activity helpers. Blank
 * input and a wrong password keep the user on the form with a dialog message. Correct credentials
 * open AccountsActivity and store the user name. A saved session skips the form and opens the
 * chain of screens down to the device. A token the service rejects is removed and the form is
 * shown.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.prisafen.irrigationremote.activities.AccountsActivity;
import com.prisafen.irrigationremote.activities.DevicesActivity;
import com.prisafen.irrigationremote.activities.LocationsActivity;
import com.prisafen.irrigationremote.activities.LoginActivity;
import com.prisafen.irrigationremote.activities.TabActivity;
import com.prisafen.irrigationremote.storage.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class LoginTest extends AppTestBase {

    @Test
    public void logInReachesTheSitesOrShowsWhyNot() {
        // A name of one space gets the no-username message, so blank counts as missing.
        logIn(" ", PASSWORD);
        assertEquals(text(R.string.login_no_username), latestDialogMessage());
        logIn(EMAIL, "");
        assertEquals(text(R.string.login_no_password), latestDialogMessage());

        logIn(EMAIL, "wrong");
        // The service rejects the password asynchronously, so the test waits for the dialog. No
        // screen may have started.
        waitFor("the unauthorized message", () -> text(R.string.login_unauthorized_message).equals(latestDialogMessage()));
        assertTrue(startedActivities().isEmpty());

        logIn(EMAIL, PASSWORD);
        waitFor("the next screen", () -> {
            List<Intent> started = startedActivities();
            return !started.isEmpty() && started.get(0).getComponent().getClassName().equals(AccountsActivity.class.getName());
        });
        assertEquals(EMAIL, AppPrefs.getUserName());
    }

    @Test
    public void savedSessionSkipsTheFormAndDeepLinksToTheDevice() {
        // Leaves a saved session for device 41; the returned intent is checked at the end.
        Intent device = logInToDevice();
        startedActivities();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a session, the entry form stays invisible while the deep link runs.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_entry_info).getVisibility());
        List<Intent> started = awaitStarted("the deep link");
        // The screens must start in this order, from accounts down to the device tabs. The fourth
        // carries gateway 31.
        String[] expected = {AccountsActivity.class.getName(), LocationsActivity.class.getName(), DevicesActivity.class.getName(), TabActivity.class.getName()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], started.get(i).getComponent().getClassName());
        }
        assertEquals(41, device.getIntExtra("DeviceID", 0));
        assertEquals(31, started.get(3).getIntExtra("GatewayID", 0));
    }

    @Test
    public void staleSessionIsDroppedAndTheFormShows() {
        // The service does not accept this token. Login must therefore clear it from AppPrefs and
        // show the form instead of starting any screen.
        AppPrefs.setToken("id=7&token=stale");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the form", () -> login.findViewById(R.id.login_entry_info).getVisibility() == View.VISIBLE);
        assertNull(AppPrefs.getToken());
        assertTrue(startedActivities().isEmpty());
    }
}
