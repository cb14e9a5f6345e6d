/*
 * Robolectric tests of the Radar activity: each test builds it through setup(), so it is created,
 * started and resumed before any assertion. shownImage reads the HTML the WebView last loaded and
 * cuts out the image URL, so the tests can follow area changes and the animation checkbox. The
 * save tests wait for the confirming toast by pumping the main looper, then compare the written
 * bytes with the files under stubs/data that StubServer serves, or drop a file from StubServer to
 * force the error toast.
 */
package co.gov.lorrano.oblatro.radar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class RadarTest {

    static final String DIR = "/meteo.example/data/app/radar/", PATH = "https:/" + DIR;

    static Radar start() {
        return Robolectric.buildActivity(Radar.class,
                new Intent(RuntimeEnvironment.getApplication(), Radar.class)).setup().get();
    }

    static String shownImage(Radar radar) {
        String html = shadowOf((WebView) radar.findViewById(R.id.webViewRadar)).getLastLoadDataWithBaseURL().data;
        // The +5 skips the five characters of src=" and the end is the quote before " alt", so the
        // page must put src before alt on the img tag, or substring throws.
        return html.substring(html.indexOf("src=\"") + 5, html.indexOf("\" alt"));
    }

    static String waitForToast() throws InterruptedException {
        // Polls at most 100 times, 100 ms apart (about 10 s), and stops as soon as any toast
        // exists.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachAreaShowsItsJpegAndItsGifWhileAnimated() {
        Radar radar = start();
        CheckBox animation = radar.findViewById(R.id.checkBoxAnimation);
        // Four steps with "radar_amva" both first and last, so the last Next must wrap from the
        // third area back to the first.
        String[] areas = {"radar_amva", "radar_antioquia", "radar_colombia", "radar_amva"};
        for (String area : areas) {
            assertEquals(PATH + area + ".jpeg", shownImage(radar));
            // Two clicks turn animation on and then off again, so each area starts its check with
            // the JPEG shown.
            animation.performClick();
            assertEquals(PATH + area + ".gif", shownImage(radar));
            animation.performClick();
            radar.findViewById(R.id.imageViewNext).performClick();
            // Runs the work posted by Next so the new area's page is loaded before the next round
            // asserts on it.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void saveFromMenuAndLongPressWritesTheShownImageAndToastsItsPath() throws Exception {
        Radar radar = start();
        String prefix = "Imagen guardada en: ";

        RoboMenu options = new RoboMenu(radar);
        radar.onCreateOptionsMenu(options);
        radar.onOptionsItemSelected(options.findItem(R.id.radar_save));
        String toast = waitForToast();
        assertTrue(toast, toast.startsWith(prefix) && toast.endsWith(".jpeg"));
        File saved = new File(toast.substring(prefix.length()));
        // The text after the prefix is taken as the saved file's path, and its parent must be the
        // app's external pictures directory.
        assertEquals(radar.getExternalFilesDir(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data" + DIR + "radar_amva.jpeg")),
                Files.readAllBytes(saved.toPath()));

        // Clears the first toast; otherwise waitForToast would return it at once instead of
        // waiting for the second save.
        ShadowToast.reset();
        // Animation on makes the GIF the shown image, so the context-menu save must write a .gif.
        radar.<CheckBox>findViewById(R.id.checkBoxAnimation).performClick();
        // Where a long press ends (Robolectric's WebView has no engine to get there by itself).
        radar.openContextMenu(radar.findViewById(R.id.webViewRadar));
        // Item 0 of the context-menu dialog is expected to be the save entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        toast = waitForToast();
        assertTrue(toast, toast.endsWith(".gif"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data" + DIR + "radar_amva.gif")),
                Files.readAllBytes(Paths.get(toast.substring(prefix.length()))));
    }

    @Test
    public void aMissingImageToastsTheSaveError() throws Exception {
        // A null replacement removes the JPEG from the stub server, so the first save cannot fetch
        // it and must toast save_image_error.
        StubServer.replaceFile("meteo.example", "/data/app/radar/radar_amva.jpeg", null);
        Radar radar = start();

        shadowOf(radar).clickMenuItem(R.id.radar_save);

        assertEquals(radar.getString(R.string.save_image_error), waitForToast());
    }
}
