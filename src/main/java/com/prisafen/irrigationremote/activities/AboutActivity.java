/*
 * About screen that shows the version, the current API URL and links to the legal pages and the
 * server site, plus a hidden way to switch the API environment. Five quick taps on the top image
 * open a chooser that stores the new environment in AppPrefs and updates the shown URL. The switch
 * takes effect on leaving the screen: onBackPressed asks ApiManager whether the server changed
 * and, if it did, logs out and returns to login. A "ShowLogout" extra decides whether the logout
 * menu item appears.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.ApiManager;
import com.prisafen.irrigationremote.api.ApiManager.ServerType;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.storage.AppPrefs;

public class AboutActivity extends Activity {


    private ImageView topImage;
    TextView apiUrlText;

    /**
     * Counts taps on the top image. resetHandler sets it back to 0 three seconds after the first
     * tap, and it is also reset when the chooser opens.
     */
    private int tapCount = 0;

    /**
     * Created during construction, so it posts to the thread that builds the activity. Message 100
     * only means "reset the tap counter".
     */
    Handler resetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) { // reset
                tapCount = 0;
            }
        }
    };
    /**
     * Read by onCreateOptionsMenu. Logout is shown unless the intent says otherwise.
     */
    boolean showLogout = true;

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.about_logout_title)
                .setMessage(R.string.about_logout_message)
                .setPositiveButton(R.string.about_logout_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logs out before starting LoginActivity. CLEAR_TOP with SINGLE_TOP
                        // removes every activity above an existing login screen and reuses that
                        // screen instead of stacking a new one.
                        WebServiceHelper.getInstance().logout();
                        Intent i = new Intent(AboutActivity.this, LoginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void openUrl(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    /**
     * The view argument is never read, so callers may pass null, as the tap handler can through
     * getCurrentFocus.
     */
    public void apiChangeAction(View view) {
        final String [] choices = {"Production","Beta","Dev"};
        // The checked row is the ordinal of the stored environment, and the pick is mapped back
        // with fromCode. The order of the choices array must therefore match the ServerType codes.
        new AlertDialog.Builder(this).setSingleChoiceItems(choices, AppPrefs.getApiEnvironment().ordinal(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final ServerType newApi = ServerType.fromCode(which);
                AppPrefs.setApiEnvironment(newApi);
                // Only the preference changes here. The live server is switched later, in
                // onBackPressed, through updateServerIfChanged.
                apiUrlText.setText(ApiManager.getApiUrl());

                // hide the api view for the production environment
                if(newApi == ServerType.Production)
                {
                    findViewById(R.id.about_api_view).setVisibility(View.INVISIBLE);
                }
                else
                {
                    findViewById(R.id.about_api_view).setVisibility(View.VISIBLE);
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public void eulaAction(View view) {
        openUrl(this.getString(R.string.about_eula_url));
    }

    public void logFile(View view) {
        Intent i = new Intent(this, LogFileActivity.class);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // check if API has changed
        if(ApiManager.updateServerIfChanged())
        {
            // If the environment changed, the session for the old server is dropped and the user
            // is sent to login on the new one. Otherwise the screen just closes.
            WebServiceHelper.getInstance().logout();
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        topImage = findViewById(R.id.topImageView);

        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: five taps within 3000 ms take the count 0→1 (timer started), 1→2, 2→3
                // and 3→4. The fifth tap opens the chooser and cancels the timer. If the timer
                // fires first, counting restarts from 0.
                if (tapCount == 0) {
                    tapCount++;
                    resetHandler.sendEmptyMessageDelayed(100, 3000);
                } else if (tapCount == 4) {
                    // fifth tap: show the API environment chooser
                    apiChangeAction(getCurrentFocus());
                    tapCount = 0;
                    resetHandler.removeMessages(100);
                } else {
                    tapCount++;
                }
            }
        });
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        // Checked with containsKey, so a missing extra keeps the default of true.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("ShowLogout")) {
            showLogout = getIntent().getExtras().getBoolean("ShowLogout");
        }

        TextView versionText = findViewById(R.id.about_version);
        versionText.setText(getString(R.string.about_version) + " 1.0.4 (77)");

        apiUrlText = findViewById(R.id.about_api_url);
        // The URL row is visible only for non-production environments, matching the toggling in
        // apiChangeAction.
        apiUrlText.setText(ApiManager.getApiUrl());
        // for production app, hide this view
        if(AppPrefs.getApiEnvironment() == ServerType.Production)
            findViewById(R.id.about_api_view).setVisibility(View.INVISIBLE);

        findViewById(R.id.logFileButton).setVisibility(View.INVISIBLE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showLogout) {
            getMenuInflater().inflate(R.menu.menu_logout, menu);
            menu.findItem(R.id.menu_logout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_logout:
                showLogoutDialog();
                return true;
            case android.R.id.home:
                // The up arrow goes through onBackPressed, so it gets the same server-change
                // check.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void privacyPolicyAction( View view) {
        openUrl(this.getString(R.string.about_privacy_url));
    }

    /**
     * This and uniqueLightingWebsiteAction both open the same ApiManager server URL.
     */
    public void setupSmartscapeAction(View view) {
        openUrl(ApiManager.getServerUrl());
    }

    public void uniqueLightingWebsiteAction(View view) {
        openUrl(ApiManager.getServerUrl());
    }
}
