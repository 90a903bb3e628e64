/*
 * UI tests of StationDetailActivity for device 41, with native graphics so bitmaps are actually
 * encoded and drawn. The helpers find a station cell in the device screen's pager, open its
 * details, and wait until the activity is idle. Idle is judged from the options menu and the
 * latest dialog. The tests cover starting and stopping a station, and choosing, taking and
 * removing a photo. They also cover leaving for login when the station is unknown and showing a
 * photo already stored on the service.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import com.prisafen.irrigationremote.activities.LoginActivity;
import com.prisafen.irrigationremote.activities.StationDetailActivity;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.storage.ImageCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationDetailTest extends AppTestBase {
    /**
     * Set by openStation and replaced when the camera test recreates the activity; idle and
     * photoOption act on it.
     */
    private StationDetailActivity detail;

    /** The station cell with that number on the device screen. */
    private View cell(int stationNumber) {
        ViewPager pager = screen.findViewById(R.id.stations_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View cell = pager.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.cell_station_num)).getText().toString().equals("" + stationNumber)) {
                return cell;
            }
        }
        return null;
    }

    /** Opens the station's details from its cell, and waits for their first poll. */
    private Station openStation(int stationNumber) {
        // Called before the click, so that the list read after it starts with the intent the click
        // starts.
        startedActivities();
        cell(stationNumber).findViewById(R.id.cell_station_image).performClick();
        detail = launch(StationDetailActivity.class, startedActivities().get(0));
        // screen is the device screen opened by openDevice. Its Station object is returned so
        // tests can watch the fields the details update.
        waitFor("the details", this::idle);
        return screen.getStation(stationNumber);
    }

    private boolean idle() {
        // Idle requires the menu to exist, the refresh item to have no action view, and no dialog
        // to be showing.
        return shadowOf(detail).getOptionsMenu() != null
                && shadowOf(detail).getOptionsMenu().findItem(R.id.menu_refresh).getActionView() == null
                && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank 8 by 6 bitmap as PNG bytes for the service and content resolver to
        // return.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private int shownResource(ImageView view) {
        // A drawable decoded from a photo was not created from a resource. Any value other than
        // the placeholder's id therefore means a photo is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsForThePickedDurationAndStopsAll() {
        openDevice();
        Station station = openStation(3);
        TimePicker picker = detail.findViewById(R.id.station_detail_time_picker);
        // Ninety minutes, which the timer shows as 1.5 Hours under the rule for more than 60
        // minutes.
        picker.setCurrentHour(1);
        picker.setCurrentMinute(30);

        detail.findViewById(R.id.station_detail_start_button).performClick();
        waitFor("the station's status", this::idle);
        // A set onTime shows that the poll after starting reached the shared Station object.
        assertNotNull(station.onTime);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.station_detail_timer_view).getVisibility());
        assertEquals("1.5", ((TextView) detail.findViewById(R.id.station_detail_timer_title)).getText().toString());
        assertEquals("Hours", ((TextView) detail.findViewById(R.id.station_detail_timer_subtitle)).getText().toString());

        detail.findViewById(R.id.station_detail_stop_button).performClick();
        waitFor("the station's status", this::idle);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.station_detail_timer_view).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.station_detail_on_off_image).getVisibility());
    }

    /** Opens the photo options from the camera item and taps the one with that text. */
    private void photoOption(int textId) {
        shadowOf(detail).clickMenuItem(R.id.menu_camera);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // Matches options by their visible text rather than position; the loop does not stop at
        // the match.
        for (int i = 0; i < options.getListView().getCount(); i++) {
            if (options.getListView().getItemAtPosition(i).equals(text(textId))) {
                shadowOf(options).clickOnItem(i);
            }
        }
    }

    @Test
    public void chosenPhotoIsKeptUploadedAndRemoved() {
        openDevice();
        Station station = openStation(2);
        ImageView image = detail.findViewById(R.id.station_detail_image);
        assertEquals(R.drawable.station_placeholder, shownResource(image));

        photoOption(R.string.take_photo_choose);
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        // Registers the PNG under the content URI so the activity can read the chosen photo back.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png()));
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // The upload counts as done once the station's image id is at least 500, the range the
        // test expects uploaded images to get.
        waitFor("the upload", () -> station.imageId != null && station.imageId >= 500);
        assertNotEquals(R.drawable.station_placeholder, shownResource(image));
        assertNotNull(ImageCache.getInstance().loadBitmap(station));

        photoOption(R.string.take_photo_remove);
        // Removal is checked without waiting: the placeholder and the empty cache must be in place
        // at once.
        assertEquals(R.drawable.station_placeholder, shownResource(image));
        assertEquals(null, ImageCache.getInstance().loadBitmap(station));
    }

    @Test
    public void takenPhotoIsUploadedCachedAndShown() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Declares a camera feature and an activity for ACTION_IMAGE_CAPTURE, so the take-photo
        // option's intent has somewhere to resolve.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        packages.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openDevice();
        Station station = openStation(2);
        ImageView image = detail.findViewById(R.id.station_detail_image);

        photoOption(R.string.take_photo_take);
        Intent capture = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The activity chose the output file. The test writes the PNG there itself, as a camera
        // would.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), png());
        // The screen is rebuilt from its saved state, as when the system reclaims the app while
        // the camera is in front.
        detail = (StationDetailActivity) launched.recreate().get();
        // Looked up again because the old view belonged to the destroyed activity.
        image = detail.findViewById(R.id.station_detail_image);
        // The result goes to the recreated activity. It can only find the photo if it kept the
        // output location in its saved state.
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitFor("the upload", () -> station.imageId != null && station.imageId >= 500);
        assertNotEquals(R.drawable.station_placeholder, shownResource(image));
        assertNotNull(ImageCache.getInstance().loadBitmap(station));
    }

    @Test
    public void stationMissingFromTheCacheLeadsBackToLogin() {
        logInToDevice();
        // Device 41 has no station 99.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationDetailActivity.class)
                .putExtra("AccountID", 11).putExtra("LocationID", 21).putExtra("GatewayID", 31)
                .putExtra("DeviceID", 41).putExtra("StationsID", 99);
        // Only create() runs; by then the activity must already have started login and begun
        // finishing.
        StationDetailActivity missing = Robolectric.buildActivity(StationDetailActivity.class, intent).create().get();
        assertEquals(LoginActivity.class.getName(), startedActivities().get(0).getComponent().getClassName());
        assertTrue(missing.isFinishing());
    }

    @Test
    public void photoStoredOnTheServiceIsDownloadedAndShown() {
        // Stored before the device screen opens, so the screen's first load must download the
        // photo from the service.
        service.storeImage(41, 1, png());
        openDevice();
        // The cell may not exist yet and the download is asynchronous, so both conditions are
        // polled together.
        waitFor("the downloaded photo", () -> cell(1) != null
                && shownResource(cell(1).findViewById(R.id.cell_station_image)) != R.drawable.station_placeholder);
        openStation(1);
        assertNotEquals(R.drawable.station_placeholder, shownResource(detail.findViewById(R.id.station_detail_image)));
    }
}
