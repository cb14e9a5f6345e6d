/*
 * Drives the app's launch in a Robolectric sandbox. It grants storage and location permissions and
 * gives every location provider the same last known fix. It then starts the splash activity, polls
 * until the splash starts the next activity, and builds MainActivity from that intent. After the
 * main screen settles, it prints each visible non-empty text and renders the decor view to a PNG.
 * The start.lat and start.lon system properties move the start point.
 */
package co.gov.lorrano.oblatro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import co.gov.lorrano.oblatro.splash_screen.SplashScreenActivity;

/**
 * The README's start command: starts the app from its launcher activity with the stand-in server
 * up, permissions granted and the device near a sample station, follows the splash to the main
 * screen, prints its visible text and saves target/main-screen.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // All three providers are enabled and given a fix, so whichever one the app asks returns
        // the same point.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(System.getProperty("start.lat", "6.25")));
            location.setLongitude(Double.parseDouble(System.getProperty("start.lon", "-75.57")));
            shadowOf(locationManager).setProviderEnabled(provider, true);
            shadowOf(locationManager).setLastKnownLocation(provider, location);
        }

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        // Polls up to 100 times, 200 ms apart, about 20 seconds in all. Idling the main looper
        // runs the splash's posted work, while the sleep lets background loading advance.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(200);
        }
        System.out.println("Splash handed over to: " + next.getComponent().getClassName());

        // MainActivity is built with the splash's own intent, so any extras it carries reach the
        // main screen.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Twenty rounds of idling, about 4 seconds, give the main screen's loads time to finish
        // before the text is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        View root = main.getWindow().getDecorView();
        System.out.println("== Main screen ==");
        printText(root);

        // The bitmap takes the decor view's laid-out size; native graphics mode makes drawing into
        // it produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printText(View view) {
        // A hidden view ends the walk for its whole subtree, so visible children of an invisible
        // group are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
