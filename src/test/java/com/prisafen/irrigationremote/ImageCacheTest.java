/*
 * Checks how ImageCache uses files in the application's private storage. Creating the cache reads
 * its index file, deletes entries and their files that started more than 30 days back, and writes
 * the index back. needsUpdate is expected to ask for a download only when a station has a server
 * image id and the cache holds no copy for the requested date or a later one.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;

import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Status;
import com.prisafen.irrigationremote.storage.ImageCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import app.util.ShiftedDate;

/** Runs on the stand-in service, where the upload of a user's own photo goes. */
public class ImageCacheTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Creates an empty private file under the label and returns a Status naming it, with its start
     * time the given number of days back. Each index entry then has a real file whose deletion can
     * be checked.
     */
    private Status stored(String label, int daysAgo) throws Exception {
        app.openFileOutput(label, Context.MODE_PRIVATE).close();
        Status s = new Status();
        s.label = label;
        s.startTime = ShiftedDate.daysAgo(daysAgo);
        return s;
    }

    @Test
    public void loadingDropsEntriesStartedMoreThan30DaysAgo() throws Exception {
        Path index = app.getFileStreamPath("StationImageHelper").toPath();
        // One entry is 31 days old and one is 29, on either side of the 30-day cutoff.
        Files.writeString(index, new Gson().toJson(List.of(stored("old.png", 31), stored("new.png", 29))));
        // Called only for its side effect: the assertions below expect obtaining the cache to have
        // loaded and pruned the index.
        ImageCache.getInstance();
        assertFalse(app.getFileStreamPath("old.png").exists());
        assertTrue(app.getFileStreamPath("new.png").exists());
        assertFalse(Files.readString(index).contains("old"));
    }

    @Test
    public void onlyServerImagesOlderThanTheRequestedDateNeedUpdates() throws Exception {
        ImageCache cache = ImageCache.getInstance();
        cache.filterByUserName("x");
        Station s = new Station();
        s.deviceId = 5;
        s.stationId = 3;
        // With imageId still null the station has no server photo, so no update is needed even for
        // the current time.
        assertFalse(cache.needsUpdate(s, new Date()));
        s.imageId = 7;
        assertTrue(cache.needsUpdate(s, new Date()));

        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Date date = new Date(1700000000000L), later = new Date(1700000060000L);
        // Caches the bitmap under the same three numbers the station carries. The checks below ask
        // about that date, then 60 seconds after it, then 60 seconds before it.
        cache.addImageForDate(bitmap, date, 5, 7, 3);
        assertFalse(cache.needsUpdate(s, date));
        assertTrue(cache.needsUpdate(s, later));
        assertFalse(cache.needsUpdate(s, new Date(1699999940000L)));

        // Storing through addImage is expected to clear the need even for the later date.
        cache.addImage(bitmap, s);
        assertFalse(cache.needsUpdate(s, later));
    }
}
