/*
 * Detail screen for one irrigation station: it shows the station's number, label and photo, plus
 * either an on/off image or the time left to run. It lets the user start the station for a chosen
 * duration, stop all stations on its device, and attach, replace or remove a photo. Each resume
 * loads stations, wakes the gateway and polls device data through WebServiceHelper, and the
 * callback classes call back into this activity. scheduleRefresh arms a Timer for the device's
 * next interval, and that timer polls again on the UI thread, so the cycle repeats while the
 * screen is visible. onPause cancels the timer and unregisters the image receiver that onResume
 * registers.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisafen.irrigationremote.AppDelegate;
import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.storage.HierarchyCache;
import com.prisafen.irrigationremote.storage.ImageCache;
import app.util.ShiftedDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class StationDetailActivity extends Activity
{
    /**
     * Package-visible because StationUpdateCallback and StationModeCallback read device and
     * station directly.
     */
    Device device;
    Station station;

    private MenuItem refreshMenuItem;
    private Controller gateway;
    private Timer timer;
    /**
     * True while a request is in flight; onCreateOptionsMenu reads it to show the spinner if the
     * menu is built after showLoading ran.
     */
    private boolean loading = false;
    /**
     * Whether a real photo is shown rather than the placeholder; this decides whether the remove
     * option is offered.
     */
    private boolean hasImage = false;
    /**
     * Set when a photo has just been picked, so the next onResume skips its own scheduleRefresh
     * call once.
     */
    private boolean imageJustSet = false;
	/**
	 * File the camera app writes to; onActivityResult reads it back for request code 1. It is kept
	 * in the saved instance state, as the camera app may outlive this process.
	 */
	private File tempImageFile;
    /**
     * Drawable resource passed in the launching intent, shown whenever no cached photo exists.
     */
    private int placeholderImageId = 0;

	
	// UI
	TextView titleView;
	TextView subtitleView;
    TextView timerTitleView;
    TextView timerSubtitleView;
    TimePicker timePicker;
    View timerView;
    ImageView onOffImageView;
	ImageView imageView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        // Cancelled picks leave the current image as it is. Request code 1 is the camera capture
        // that wrote to tempImageFile; request code 2 is the gallery pick, whose result URI is
        // opened through the ContentResolver.
        if (resultCode == Activity.RESULT_OK)
        {
        	Bitmap bmp = null;
        	
            if (requestCode == 1)
            {
                bmp = BitmapFactory.decodeFile(tempImageFile.getPath());
            }
            else if (requestCode == 2)
            {
            	Uri imageUri = intent.getData();
            	InputStream is = null;
            	
                try
                {
                	is = getContentResolver().openInputStream(imageUri);
                }
                catch (FileNotFoundException e)
                {   
                    e.printStackTrace();
                }	
                
                bmp = BitmapFactory.decodeStream(is);

                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            
            // A bitmap that fails to decode changes nothing. Android delivers this result before
            // onResume, so the onResume that follows sees imageJustSet.
            if (bmp != null)
            {
                imageJustSet = true;
                hasImage = true;

                imageView.setImageBitmap(bmp);
                
                // Caching ties the photo to this station, so refreshDisplay and later visits load
                // it from ImageCache.
                ImageCache.getInstance().addImage(bmp, station);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("TempImageFile", tempImageFile);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_station_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);

        // Try to get our data
        int accountId = getIntent().getExtras().getInt("AccountID");
        int locationId = getIntent().getExtras().getInt("LocationID");
        int gatewayId = getIntent().getExtras().getInt("GatewayID");
        int deviceId = getIntent().getExtras().getInt("DeviceID");
        int stationId = getIntent().getExtras().getInt("StationsID");

        // All five IDs must match an entry in HierarchyCache; Bundle.getInt returns 0 for a
        // missing extra.
        station = HierarchyCache.getInstance().findStation(accountId, locationId, gatewayId, deviceId, stationId);

		if (station != null)
		{
            device = HierarchyCache.getInstance().findDevice(accountId, locationId, gatewayId, deviceId);
            gateway = HierarchyCache.getInstance().findController(accountId, locationId, gatewayId);

            placeholderImageId = getIntent().getExtras().getInt("ImageID");

            if (savedInstanceState != null)
            {
                tempImageFile = (File)savedInstanceState.getSerializable("TempImageFile");
            }

            titleView = findViewById(R.id.station_detail_title);
            subtitleView = findViewById(R.id.station_detail_subtitle);
            timerTitleView = findViewById(R.id.station_detail_timer_title);
            timerSubtitleView = findViewById(R.id.station_detail_timer_subtitle);
            timePicker = findViewById(R.id.station_detail_time_picker);
            Button startButton = findViewById(R.id.station_detail_start_button);
            Button stopButton = findViewById(R.id.station_detail_stop_button);
            timerView = findViewById(R.id.station_detail_timer_view);
            onOffImageView = findViewById(R.id.station_detail_on_off_image);
            imageView = findViewById(R.id.station_detail_image);

            // Stays hidden until refreshDisplay finds the station running on a timer.
            timerView.setVisibility(View.INVISIBLE);

			// In 24-hour mode the picker works as an hours-and-minutes duration, which
			// turnOnAction reads as hour * 60 + minute.
			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(device.testProgramDuration);
            timePicker.setSelected(false);
		}
		else
		{
			// When the station is not in the cache, the user goes back to the login screen;
			// CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and drops the activities
			// above it.
			Intent intent = new Intent(this, LoginActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
	        finish();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_camera, menu);
		
		MenuItem cameraMenuItem = menu.findItem(R.id.menu_camera);
		cameraMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// If showLoading ran before the menu existed, the spinner is restored here.
		if (loading)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}

		return super.onCreateOptionsMenu(menu);
	}	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_refresh:
                // A non-null action view means the spinner is showing and a load is already
                // running, so the tap is ignored rather than starting an overlapping load.
                if (refreshMenuItem.getActionView() == null)
                {
                    loadStations();
                }

                return true;
			case R.id.menu_camera:
				showPhotoOptions();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	private void showPhotoOptions()
	{
		// The options vary with hasImage and camera support, so the click handler matches the
		// chosen label's text rather than its index.
		final List<CharSequence> options = new ArrayList<CharSequence>();

		if (hasImage)
        {
			options.add(getString(R.string.take_photo_remove));
        }

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			options.add(getString(R.string.take_photo_take));
		}

		options.add(getString(R.string.take_photo_choose));
	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		builder.setItems(options.toArray(new CharSequence[options.size()]), new DialogInterface.OnClickListener()
		{
	    	@Override
	    	public void onClick(DialogInterface dialog, int which)
	    	{
	    		CharSequence selectedItem = options.get(which);
	
	    		if (selectedItem.equals(getString(R.string.take_photo_remove)))
	    		{
                    hasImage = false;
                    ImageCache.getInstance().removeImageFor(station);
                    imageView.setImageResource(placeholderImageId);
	    		}
	    		else if (selectedItem.equals(getString(R.string.take_photo_take)))
	    		{
	    			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    			
	    			// When no app can handle image capture, nothing happens.
	    			if (takePictureIntent.resolveActivity(getPackageManager()) != null)
	    			{       
	        			File dir = new File(Environment.getExternalStorageDirectory(), "TempFolder");
	        			
		        		if (!dir.exists())
		        		{
		        			dir.mkdirs();
		        		}
		        		else
		        		{
		        			dir.delete();
		        			dir.mkdirs();
		        		}
		
		        		// A UUID with its hyphens removed gives each capture a unique file name.
		        		tempImageFile = new File(dir, "/" + UUID.randomUUID().toString().replaceAll("-", "") + ".jpg");
			            
			            // EXTRA_OUTPUT makes the camera write the full image to this file, which
			            // onActivityResult decodes from tempImageFile.
			            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
	
			            startActivityForResult(takePictureIntent, 1);
	    			}
	    		}
	    		else
	    		{
	    			// Any other choice is the gallery pick; its result comes back as request code
	    			// 2 with a content URI.
	    			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    			
	    			photoPickerIntent.setType("image/*");
	    			startActivityForResult(photoPickerIntent, 2);
	    		}
	    	}
		});
	
		builder.show();
    }

	
	public void refreshDisplay()
	{
		// The image is reloaded from ImageCache on every redraw; without one the placeholder is
		// shown and hasImage is cleared.
		Bitmap bmp = ImageCache.getInstance().loadBitmap(station);
		
		if (bmp == null)
		{
			imageView.setImageResource(placeholderImageId);
			hasImage = false;
		}
		else
		{
			imageView.setImageBitmap(bmp);
			hasImage = true;
		}

		// The on/off image is the default; only a station in Normal or Test run mode and in Timer
		// state swaps in the remaining-time value and unit.
		timerView.setVisibility(View.INVISIBLE);
		onOffImageView.setVisibility(View.VISIBLE);

		titleView.setText("");
		subtitleView.setText("");

		if (station != null)
		{
			titleView.setText("" + station.stationNumber);
			subtitleView.setText(station.label);
			
			if (station.mode == Station.RunMode.Normal || station.mode == Station.RunMode.Test)
            {
                if (station.state == Station.StationState.Timer)
                {
                    Station.RemainingTime remainingTime = station.getRemainingTime();

                    timerTitleView.setText(remainingTime.value);
                    timerSubtitleView.setText(remainingTime.unit);

                    timerView.setVisibility(View.VISIBLE);
                    onOffImageView.setVisibility(View.INVISIBLE);
                }
            }
		}
	}


    /**
     * unauthorized takes precedence over timeout, and both use global messages; otherwise the
     * caller's title and message resource IDs are shown.
     */
    public void showError(boolean unauthorized, boolean timeout, int titleIdString, int messageIdString)
    {
        if (unauthorized)
        {
            AppDelegate.showErrorDialog(R.string.global_unauthorized_title, R.string.global_unauthorized_message, this);
        }
        else if (timeout)
        {
            AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, this);
        }
        else
        {
            AppDelegate.showErrorDialog(titleIdString, messageIdString, this);
        }
    }
	

	public void showLoading()
	{
		loading = true;

		// The menu may not be created yet; the loading flag covers that case.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		}
	}
	
		
	public void hideLoading()
	{
		loading = false;

		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
	}


	// Called when the refresh timer fires: re-checks the station that is due, or wakes the gateway if none is
	public void resendStationTimer(Station wakeupStation)
	{
		// With a station, device data is polled until that station reports the state it already
		// holds locally, or until the deadline eight seconds ahead passes (see
		// StationUpdateCallback).
		if (wakeupStation != null)
		{
			sendStationCommand(false, new ShiftedDate().plusSeconds(8), wakeupStation.getState(), Station.RunMode.Normal, wakeupStation);
		}
		else
		{
			// Without a station, the gateway is woken silently, and that call then polls device
			// data itself.
			refreshGateway(true);
		}
	}

	
	@Override protected void onPause()
    {
		super.onPause();

        // Cancelling here keeps timer tasks from calling into a paused activity; onResume arms a
        // new timer.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(imageDownloadReceiver);
    }

    @Override protected void onResume()
    {
        super.onResume();

        // After a photo result this call is skipped once; loadStations below still ends in
        // scheduleRefresh when it succeeds.
        if (imageJustSet)
        {
            imageJustSet = false;
        }
        else
        {
            scheduleRefresh();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(imageDownloadReceiver, new IntentFilter("ImageDownloadedNotification"));

        // loadStations runs the whole chain (stations and programs, then gateway wake, then a
        // device data poll), while refreshDisplay draws the cached state in the meantime.
        loadStations();
        refreshDisplay();
    }

	
	public void scheduleRefresh()
	{
        // The station state is updated, then a one-shot timer is armed for the device's next
        // interval. interval.station may be null, and then the timer wakes the gateway instead
        // (see resendStationTimer).
        station.updateState();

        Device.Interval interval = device.getNextInterval();
        Station wakeupStation = interval.station;

        // Only one timer is live at a time: the previous one is cancelled, so repeated calls from
        // callbacks, broadcasts and onResume don't stack up.
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new RefreshTimerTask(this, wakeupStation), interval.durationMillis);

        refreshDisplay();
	}
	
	
	public void sendStationCommand(final boolean silent, final ShiftedDate deadline, final Station.StationState mode, final Station.RunMode runMode, final Station station)
	{
        // deadline and station are optional. If either is null, StationUpdateCallback treats
        // the first successful fetch as final; otherwise it re-sends this same call until the
        // state matches or the deadline passes, and the spinner stays up until then.
        showLoading();

        WebServiceHelper.getInstance().refreshDeviceData(device, new StationUpdateCallback(this, station, deadline, mode, runMode, silent));
	}

    public void loadStations()
    {
        showLoading();

        // On success the gateway is woken non-silently and the refresh timer is re-armed. On
        // failure the gateway is still woken, but silently, so only the stations error is shown.
        WebServiceHelper.getInstance().loadStationsAndPrograms(device, new WebServiceHelper.CompletionListener()
        {
            @Override
            public void onDone()
            {
                refreshGateway(false);
                scheduleRefresh();
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout)
            {
                refreshGateway(true);
                showError(unauthorized, timeout, R.string.stations_error_title, R.string.stations_error_message);
            }
        });
    }

	public void turnOffAction(View view)
	{
        // Off with a duration of 0; setStationMode then stops every station on the device, not
        // only this one.
        setStationMode(Station.StationState.Off, 0);
	}
	
	
	public void turnOnAction(View view)
	{
        // Duration in minutes: for example, 1 hour 30 minutes on the picker gives 1 * 60 + 30 =
        // 90.
        Integer timerValue = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();

        setStationMode(Station.StationState.Timer, timerValue);
	}

	
	public void refreshGateway(final boolean silent)
	{
		showLoading();

        // A device data poll follows either way. On failure that poll is forced silent, and the
        // gateway error is shown only when the caller was not silent.
        WebServiceHelper.getInstance().wakeGateway(gateway, new WebServiceHelper.CompletionListener()
        {
            @Override
            public void onDone()
            {
                StationDetailActivity.this.sendStationCommand(silent, null, Station.StationState.Unknown, Station.RunMode.Normal, null);
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout)
            {
                StationDetailActivity.this.sendStationCommand(true, null, Station.StationState.Unknown, Station.RunMode.Normal, null);

                if (!silent)
                {
                    showError(unauthorized, timeout, R.string.gateway_error_title, R.string.gateway_error_message);
                }
            }
        });

	}
	
	private void setStationMode(final Station.StationState mode, final Integer timer)
    {
        // This guard matters because onCreate leaves station null when the cache lookup fails.
        if (station == null)
        {
            return;
        }

        showLoading();

        // The modal dialog blocks further taps until StationModeCallback dismisses it on success
        // or error.
        final ProgressDialog progressBar = ProgressDialog.show(this, null, getString(R.string.status_updating));

        StationModeCallback completionListener = new StationModeCallback(this, mode, timer, progressBar);

        // Off stops all stations on the device; any other mode starts only this station for timer
        // minutes.
        if (mode == Station.StationState.Off)
        {
            WebServiceHelper.getInstance().stopAllStations(device, completionListener);
        }
        else
        {
            WebServiceHelper.getInstance().startStation(station, device, timer, completionListener);
        }
    }

    /**
     * Reacts to the local ImageDownloadedNotification broadcast while the activity is resumed;
     * scheduleRefresh ends in refreshDisplay, which reloads the photo from ImageCache.
     */
    private BroadcastReceiver imageDownloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            scheduleRefresh();
        }
    };
}
