/*
 * Drives a whole app start inside Robolectric and asserts nothing: the controller address must be
 * given as a system property and is committed to the "prefs" store before launch, so the first
 * activity reads it in onCreate. The launcher activity is found through the package manager and
 * taken through setup. Then the main looper and real time both advance for five seconds so
 * background requests can return. Finally it prints the holding name and three status image names,
 * and draws the window into a PNG.
 */
package com.i4m.plantVision;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part in starting the app: points it at the controller given as -DcontrollerUrl,
 * launches the manifest's launcher activity, lets it poll for some seconds, then prints what the
 * main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String controllerUrl = Objects.requireNonNull(System.getProperty("controllerUrl"),
                "give -DcontrollerUrl=http://127.0.0.1:PORT");
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("controllerUrl", controllerUrl).commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Fifty rounds of 100 ms looper time plus 100 ms sleep: the sleep lets network threads
        // finish, and the idle runs whatever they posted to the main thread.
        for (int tenth = 0; tenth < 50; tenth++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("holding: " + ((TextView) activity.findViewById(R.id.holdingNameTextView)).getText());
        System.out.println("controller: " + name(((ImageView) activity.findViewById(R.id.connectionStatus)).getDrawable()));
        System.out.println("gps: " + name(((ImageView) activity.findViewById(R.id.gpsStatus)).getDrawable()));
        // Index 0 of getCompoundDrawables() is the image on the left of the button text.
        System.out.println("start button: " + name(((Button) activity.findViewById(R.id.startButton)).getCompoundDrawables()[0]));

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode gives the decor view real size and pixels; the PNG goes to target/,
        // which must already exist under the working directory.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Turns a drawable back into its resource entry name through the id Robolectric recorded when
     * it was loaded, so it only works for drawables created from a resource.
     */
    static String name(Drawable drawable) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }
}
