/*
 * Runs the whole app once under Robolectric with native graphics and saves a picture of the
 * launched screen, for looking at rather than for asserting.
 */
package com.calsatra.phone.optimizer.fox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric: mvn test -Dtest=AppLauncher
 * It starts the manifest's launcher activity, gives the device a battery state (-Dbattery=80,
 * -Dplugged=false), runs the main looper a few seconds (-Dseconds=12) and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Host host = new Host();
        Activity activity = host.launch();
        // Integer.getInteger falls back to 80 when the property is missing or not a number, and
        // Boolean.getBoolean is true only for the text "true".
        host.battery(Integer.getInteger("battery", 80), Boolean.getBoolean("plugged"));
        host.run(Double.parseDouble(System.getProperty("seconds", "12")));

        View screen = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB bitmap at the size its layout gave it; quality 100
        // is ignored for lossless PNG, and the path is relative to the working directory, so
        // target must already exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
