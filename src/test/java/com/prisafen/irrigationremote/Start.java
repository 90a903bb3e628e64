/*
 * Makes a single Robolectric run with native graphics that serves /standin/default-data.json from
 * StandInService. It passes the service's address to the app through the irrigation.dev.url system
 * property and selects the Dev environment before any activity starts. The launcher is looked up
 * from the package manager rather than named, so it follows whatever the manifest declares.
 */
package com.prisafen.irrigationremote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.prisafen.irrigationremote.api.ApiManager;
import com.prisafen.irrigationremote.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInService;

/**
 * The start (not a test): runs the stand-in service on a free 127.0.0.1 port, points the app's
 * Dev environment at it, launches the manifest's launcher activity under Robolectric and renders
 * its screen to target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInService service = new StandInService("/standin/default-data.json");
        // start() returns the address. It is set before the activity is built so the app's first
        // requests go to this service.
        System.setProperty("irrigation.dev.url", service.start());
        AppPrefs.setApiEnvironment(ApiManager.ServerType.Dev);

        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view is laid out and has the width and
        // height used below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();

        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this depends on the view having been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + launcher.getSimpleName() + ": " + png);
        service.stop();
    }
}
