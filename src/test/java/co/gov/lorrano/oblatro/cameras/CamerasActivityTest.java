/*
 * Robolectric tests of the camera pager against the test runner's local server. The screen opens
 * on camera index 2 and loads the camera feed and each camera's picture in the background. The
 * tests check paging with the arrow buttons and the long-press tweet of a picture. They also check
 * how a missing feed, an incomplete entry or a missing picture is handled. The helpers wait by
 * idling the main looper, click by content description and find the page in view from the pager's
 * scroll position.
 */
package co.gov.lorrano.oblatro.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.twitter.TwiterActivity;
import stubserver.StubServer;

/** Native graphics, so the saved picture is a real JPEG. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AppTestRunner.class)
public class CamerasActivityTest {

    /** Idles the main looper until done holds, while the feed and the pictures load in the background. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, about 5 seconds. Sleeping before each idle gives background loads time
        // to post their results, and the loop returns quietly on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static CamerasActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CamerasActivity.class)
                .putExtra("co.gov.lorrano.oblatro.cameraIndex", 2);
        CamerasActivity activity = Robolectric.buildActivity(CamerasActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the latest dialog has closed; getLatestDialog must return one, so opening
        // the screen is expected to show a dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** Clicks the button with this description and lets the pager's scroll end, as drawing would. */
    static void click(CamerasActivity activity, String description) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Clicks the first view whose content description contains the given text.
        views.get(0).performClick();
        ViewPager pager = activity.findViewById(R.id.cameras_activity_pager_id);
        // Each step advances the clock 50 ms and calls computeScroll, 1.5 seconds in all.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
    }

    /** The page in view, the one laid out at the pager's scroll position. */
    static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the child whose left edge equals scrollX counts; mid-scroll none may match and
            // null is returned.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    static void assertShown(CamerasActivity activity, String title, int page) throws Exception {
        ViewPager pager = activity.findViewById(R.id.cameras_activity_pager_id);
        // A page counts as shown only once its background is set, that is, once its picture has
        // loaded.
        waitFor(() -> shownPage(pager) != null && shownPage(pager).getBackground() != null);
        View shown = shownPage(pager);
        assertEquals(title, ((TextView) shown.findViewById(R.id.nombreCamaraItem)).getText().toString());
        assertNotNull(((BitmapDrawable) shown.getBackground()).getBitmap());
        Object indicator = activity.findViewById(R.id.cameras_activity_indicator_id);
        Field current = indicator.getClass().getDeclaredField("mCurrentPage");
        current.setAccessible(true);
        assertEquals(page, current.get(indicator));
    }

    @Test
    public void pagesWrapAndALongPressTweetsTheCameraPicture() throws Exception {
        CamerasActivity activity = open();
        // Opening at index 2 shows page 2. Next from there lands on page 0, and Previous returns
        // to page 2, so the pager wraps both ways.
        assertShown(activity, "Envigado", 2);
        click(activity, "Siguiente");
        assertShown(activity, "Centro - La Alpujarra", 0);
        click(activity, "Anterior");
        assertShown(activity, "Envigado", 2);

        View page = shownPage((ViewPager) activity.findViewById(R.id.cameras_activity_pager_id));
        // A long press on the picture opens a menu whose first item tweets it.
        page.findViewById(R.id.imageViewContent).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Twittear foto de camara", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TwiterActivity.class.getName(), next.getComponent().getClassName());
        String path = next.getStringExtra("co.gov.lorrano.oblatro.twitter_image_file");
        // The picture is saved as a .jpg that starts with the JPEG marker and decodes to a
        // 16-pixel-wide image.
        assertTrue(path, path.endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        assertEquals("JPEG start", 0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        assertEquals(16, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void withTheFeedMissingTheScreenOpensEmpty() throws Exception {
        // Replacing the feed with null makes it unavailable. The screen must still close its
        // dialog, stay open and set no adapter.
        StubServer.replaceFile("data.example", "/app/camarasOBJ.json", null);
        CamerasActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.cameras_activity_pager_id);
        assertNull(pager.getAdapter());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withAnEntryMissingAKeyTheArrowsDoNothing() throws Exception {
        // The only entry has a title but lacks the other keys, so no adapter is set and the arrow
        // clicks must not throw.
        StubServer.replaceFile("data.example", "/app/camarasOBJ.json", "{\"data\": [{\"titulo\": \"Envigado\"}]}".getBytes());
        CamerasActivity activity = open();
        click(activity, "Siguiente");
        click(activity, "Anterior");
        assertNull(activity.<ViewPager>findViewById(R.id.cameras_activity_pager_id).getAdapter());
    }

    @Test
    public void pagesShowTheirTitleWhileThePicturesLoadAndAMissingPictureLeavesItsPageBare() throws Exception {
        StubServer.replaceFile("data.example", "/app/camaras/torre.jpg", null);
        // With a single permit, the first task started runs at once, while the later picture
        // downloads wait.
        Semaphore downloads = new Semaphore(1); // the feed's
        ArrayList<Thread> loads = new ArrayList<Thread>();
        // Every AsyncTask runs on its own thread, which waits up to 3 seconds for a permit and
        // then runs the task either way.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            loads.add(new Thread(() -> {
                try {
                    downloads.tryAcquire(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                task.run();
            }));
            loads.get(loads.size() - 1).start();
        });
        CamerasActivity activity = open();
        View shown = shownPage((ViewPager) activity.findViewById(R.id.cameras_activity_pager_id));
        assertEquals("Envigado", ((TextView) shown.findViewById(R.id.nombreCamaraItem)).getText().toString());
        // With the pictures held back, the page already shows its title but no background.
        assertNull(shown.getBackground());

        // Three permits free the waiting picture downloads; joining their threads ensures each has
        // finished before the check.
        downloads.release(3);
        for (Thread load : new ArrayList<Thread>(loads)) {
            load.join();
        }
        assertShown(activity, "Envigado", 2);
        click(activity, "Anterior");
        shown = shownPage((ViewPager) activity.findViewById(R.id.cameras_activity_pager_id));
        assertEquals("Torre LORRANO", ((TextView) shown.findViewById(R.id.nombreCamaraItem)).getText().toString());
        // The previous page is the camera whose picture was removed, so it keeps its title and
        // gets no background.
        assertNull(shown.getBackground());
    }
}
