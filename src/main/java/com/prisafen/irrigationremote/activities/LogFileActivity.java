/*
 * Shows the log file's contents in a scrolling text view and refreshes them each time the screen
 * resumes; a menu action clears the file and shows it again.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.storage.LogFile;

public class LogFileActivity extends Activity {

	TextView logView;
	ScrollView scrollView;

	/**
	 * Replaces the whole text with the file contents and scrolls to the end twice. The second
	 * scroll runs 500 ms after the view's next queued message, because the new text may not be
	 * laid out yet when the first scroll runs.
	 */
	private void showLog() {
		logView.setText(LogFile.read());
		scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				//Scroll to the bottom again after half a second
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 500);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_file);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);

		logView = findViewById(R.id.log_textView);
		scrollView = findViewById(R.id.log_scrollView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.menu_clear, menu);

		MenuItem menuItem = menu.findItem(R.id.menu_clear);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back button.
			onBackPressed();
			return true;
		case R.id.menu_clear:
			// The file is cleared first, so showLog then shows the emptied log.
			LogFile.clear();
			showLog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		showLog();
	}
}
