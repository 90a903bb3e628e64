/*
 * Keeps a lasting index of station pictures. Each Status entry names a PNG file in app-private
 * storage, and the whole index is saved as a JSON list in one file. The singleton loads the index
 * on first use and then drops expired entries. Lookups search only the current user's subset, so
 * filterByUserName must run before the station methods. Adding an image records the entry and
 * saves the index. A background thread then scales and writes the PNG, and the main thread either
 * uploads it (active, permanent entries) or broadcasts that an image arrived (temporary entries).
 * An entry's endTime acts as the expiry that decides when a temporary image needs refreshing.
 */
package com.prisafen.irrigationremote.storage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.ShiftedDate;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.prisafen.irrigationremote.AppDelegate;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Status;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ImageCache {
    /**
     * images holds every user's entries and is what gets saved. userImages holds the current
     * user's entries and shares the same Status objects, so removals must be made from both lists.
     */
    private List<Status> images;
    private List<Status> userImages;
    /**
     * New entries are stamped with this name in their source field.
     */
    private String userName;
    private static ImageCache instance;
    private static String fileName = "StationImageHelper";

    /**
     * load() runs before any user filter, so userImages is still null during the removeExpired
     * call it triggers. That is why removeExpired checks for null.
     */
    private ImageCache() {
        load();
    }

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    /**
     * Until the file is written, station.image keeps the bitmap, so loadBitmap can return it from
     * memory. Clearing it on the main thread afterwards makes later reads use the file. If writing
     * fails, the error is printed and the main-thread step still runs.
     */
    private void saveImageAsync(final Bitmap image, final Station station, final Status status) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Limits the longer side to 1000 pixels.
                final Bitmap scaled = scaleBitmap(image, 1000);
                try {
                    FileOutputStream out;
                    // The label is used as the file name, and MODE_PRIVATE replaces any earlier
                    // file with that name.
                    out = AppDelegate.getContext().openFileOutput(status.label, Context.MODE_PRIVATE);
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posts to the main looper, so the station change, the upload and the broadcast
                // run on the UI thread.
                Handler h = new Handler(AppDelegate.getContext().getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (station != null) {
                            station.image = null;
                        }
                        if (status.active) {
                            // station is null only from addImageForDate, which sets active to
                            // false, so this branch gets a station.
                            WebServiceHelper.getInstance().uploadImage(station, scaled, null);
                        } else {
                            Intent i = new Intent("ImageDownloadedNotification");
                            LocalBroadcastManager.getInstance(AppDelegate.getContext()).sendBroadcast(i);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The file is deleted only when an entry exists. Both lists are still updated and the index is
     * saved even when nothing matched.
     */
    private void removeImageById(Integer deviceId, Integer stationId) {
        Status existing = findImageById(deviceId, stationId);
        if (existing != null) {
            AppDelegate.getContext().deleteFile(existing.label);
        }
        userImages.remove(existing);
        images.remove(existing);
        save();
    }

    private void removeExpired() {
        // calculate how many days we shall keep it
        ShiftedDate today = ShiftedDate.daysAgo(30);
        // The loop iterates over a copy so that removing from images inside it does not throw
        // ConcurrentModificationException.
        List<Status> ims = new ArrayList<Status>(images);
        for (Status im : ims) {
            // Entries with a null startTime are kept. filterByUserName clears startTime for the
            // current user, so those entries are exempt until touchImages sets it again.
            if (im.startTime != null && im.startTime.before(today)) {
                AppDelegate.getContext().deleteFile(im.label);
                if (userImages != null)
                {
                    userImages.remove(im);
                }
                images.remove(im);
            }
        }
        save();
    }

    /**
     * Example: 4000x3000 has an aspect of 1.33, so it becomes 1000x750. 3000x4000 has an aspect of
     * 0.75, so it becomes 750x1000. Square images take the else branch and become 1000x1000.
     * Images smaller than max are scaled up.
     */
    private Bitmap scaleBitmap(Bitmap image, int max) {
        float aspectRatio = image.getWidth() /
                (float) image.getHeight();
        int width = max;
        int height = max;
        if (aspectRatio > 1) {
            height = (int) (width / aspectRatio);
        } else {
            width = (int) (height * aspectRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }


    private Status findImage(Station station) {
        return findImageById(station.deviceId, station.stationId);
    }

    /**
     * Status fields are reused here: durationMinutes holds the device id, programNumber the
     * station id, and stationNumber the image id. Only userImages is searched, and it stays null
     * until filterByUserName runs, so calling this earlier throws.
     */
    private Status findImageById(Integer deviceId, Integer stationId) {
        for (Status i : userImages) {
            if (i.durationMinutes != null && i.programNumber != null &&
                    i.durationMinutes.equals(deviceId) && i.programNumber.equals(stationId)) {
                return i;
            }
        }
        return null;
    }

    private void load() {
        try
        {
            // A missing index file lands in the FileNotFoundException catch, which leaves images
            // null.
            InputStream inputStream = AppDelegate.getContext().openFileInput(fileName);

            if ( inputStream != null )
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without newlines, which the JSON parser does not need.
                while ( (receiveString = bufferedReader.readLine()) != null )
                {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<Status>>(){}.getType();
                // Gson returns null for empty input, and the null check below handles that.
                images = gson.fromJson(stringBuilder.toString(), listType);
            }
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
            android.util.Log.e("SceneImageHelper", "Can not read file: " + e.toString());
        }

        if (images == null) {
            images = new ArrayList<Status>();
        }

        // Expiry runs on every load and also saves the index back.
        removeExpired();
    }

    /**
     * Rewrites the whole index file each time. Write errors are only printed, so the file on disk
     * can fall behind what is in memory.
     */
    private void save() {
        Gson converter = new Gson();
        // Writes every entry, not just the current user's.
        String json = converter.toJson(images);

        try
        {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(AppDelegate.getContext().openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(json);
            outputStreamWriter.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Replaces any existing entry for the same device and station, then adds a permanent (active)
     * entry whose imageId is -1. userImages must already be set by filterByUserName.
     */
    public void addImage(Bitmap image, Station station) {
        Status im = findImage(station);

        if (im != null) {
            removeImageFor(station);
        }

        // Generate a unique image file name
        UUID idOne = UUID.randomUUID();
        // The file name is a random UUID with its dashes removed, followed by .png, so each new
        // image gets a new file name.
        String label = idOne.toString().replaceAll("-", "") + ".png";

        station.imageId = -1;
        station.image = image;

        Status status = new Status();
        status.label = label;
        status.durationMinutes = station.deviceId;
        status.stationNumber = station.imageId;
        status.programNumber = station.stationId;
        status.active = true;
        status.source = userName;

        images.add(status);
        userImages.add(status);

        save();
        saveImageAsync(image, station, status);
    }

    /**
     * Records a temporary image whose expiry is the given date, with the server's imageId kept in
     * stationNumber. No station is passed to saveImageAsync, so it broadcasts instead of
     * uploading.
     */
    public void addImageForDate(Bitmap image, Date date, Integer deviceId, Integer imageId, Integer stationId) {
        Status im = findImageById(deviceId, stationId);

        if (im != null) {
            removeImageById(deviceId, stationId);
        }

        // Generate a unique image file name
        UUID idOne = UUID.randomUUID();
        String label = idOne.toString().replaceAll("-", "") + ".png";

        Status status = new Status();
        status.label = label;
        status.durationMinutes = deviceId;
        status.stationNumber = imageId;
        status.programNumber = stationId;
        status.active = false;
        status.source = userName;
        status.endTime = date;
        images.add(status);
        userImages.add(status);

        save();
        saveImageAsync(image, null, status);
    }


    public void removeImageFor(Station station) {
        // Erase image from storage
        removeImageById(station.deviceId, station.stationId);
    }

    /**
     * Only temporary entries are removed. A permanent image stays as it is.
     */
    public void discardTemporaryImage(Station station) {
        Status im = findImage(station);
        if (im != null && !im.active) {
            AppDelegate.getContext().deleteFile(im.label);
            userImages.remove(im);
            images.remove(im);
            save();
        }
    }

    /**
     * The in-memory bitmap comes first. A saved file is read only when the entry is permanent or
     * its stored imageId equals the station's current imageId, so a temporary image for an older
     * imageId is not returned. A missing file or a decode failure gives null.
     */
    public Bitmap loadBitmap(Station station) {
        if (station.image != null) {
            return station.image;
        }
        Status im = findImage(station);
        if (im != null && (im.active || im.stationNumber.equals(station.imageId))) {
            try {
                FileInputStream inputStream;
                inputStream = AppDelegate.getContext().openFileInput(im.label);
                if (inputStream != null) {
                    BufferedInputStream buf = new BufferedInputStream(inputStream);
                    int bytes = buf.available();
                    byte[] buffer = new byte[bytes];
                    buf.read(buffer);
                    buf.close();

                    return BitmapFactory.decodeByteArray(buffer, 0, bytes);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                android.util.Log.e("SceneImageHelper", "Can not read file: " + e.toString());
            }
        }
        return null;
    }

    /**
     * Turns a permanent entry into a temporary one tied to the station's current imageId. It
     * expires at new ShiftedDate().plusSeconds(30), after which needsUpdate starts returning true
     * for later dates.
     */
    public void markTemporary(Station station) {

        Status im = findImage(station);
        if (im == null) {
            return;
        }

        im.active = false;
        im.stationNumber = station.imageId;

        ShiftedDate d = new ShiftedDate();
        im.endTime = d.plusSeconds(30);

        save();
    }

    public Date getExpiryDate(Station station) {
        Status im = findImage(station);
        if (im != null) {
            return im.endTime;
        }
        return null;
    }

    /**
     * Setting startTime to now restarts the age that removeExpired checks.
     */
    public void touchImages(String source) {
        if (userImages == null) {
            return;
        }

        // Stamps every entry, not only the user's, but returns early when no user is selected.
        // The source argument is not used.
        for (Status im : images) {
            im.startTime = new Date();
        }
        save();
    }

    /**
     * Matching ignores case. A null name gives an empty subset. Matched entries lose their
     * startTime and the change is saved, so they survive expiry in later loads.
     */
    public void filterByUserName(String userName) {
        this.userName = userName;
        List<Status> ims = new ArrayList<Status>();
        for (Status im : images) {
            if (im.source != null && userName != null && im.source.equalsIgnoreCase(userName)) {
                ims.add(im);
                im.startTime = null;
            }
        }
        userImages = ims;
        save();
    }

    /**
     * Returns false for permanent images, for stations with no imageId, and when the entry's
     * endTime is at or after forDate. Otherwise it returns true. Example: endTime 10:00 and
     * forDate 10:05 gives true.
     */
    public boolean needsUpdate(Station station, Date forDate) {

        if (isPermanent(station)) return false;

        if (station.imageId == null) {
            // Image does not exist
            return false;
        }

        Status im = findImage(station);
        if (im != null && im.endTime != null) {
            if (im.endTime.compareTo(forDate) == 0) {
                // Just matched exactly
                return false;
            }

            // We verify if endTime is newer than forDate
            if (im.endTime.after(forDate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works the opposite way to needsUpdate, and it does not check isPermanent. It returns false
     * when forDate is at or after endTime. A null forDate, a missing entry or endTime, or a
     * forDate before endTime gives true. Example: endTime 10:00 and forDate 9:55 gives true.
     */
    public boolean needsUpdateAt(Station station, Date forDate) {

        if (station.imageId == null) {
            // Image does not exist
            return false;
        }

        if (forDate == null) {
            return true;
        }

        Status im = findImage(station);
        if (im != null && im.endTime != null) {
            if (im.endTime.compareTo(forDate) == 0) {
                return false;
            }

            // We verify if forDate is newer than endTime
            if (forDate.after(im.endTime)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Permanence is the entry's active flag. A station with no entry counts as not permanent.
     */
    public boolean isPermanent(Station station) {
        Status im = findImage(station);
        if (im != null) {
            return im.active;
        }
        return false;
    }


    /**
     * Returns true only when the entry is permanent and a bitmap could be found in memory or on
     * disk to send.
     */
    public boolean uploadImage(Station station) {
        Status im = findImage(station);
        if (im != null && im.active) {
            Bitmap lastImage = loadBitmap(station);
            if (lastImage != null) {
                WebServiceHelper.getInstance().uploadImage(station, lastImage, null);
                return true;
            }
        }
        return false;
    }
}
