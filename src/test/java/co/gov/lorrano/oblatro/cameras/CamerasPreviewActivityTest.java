/*
 * Drives the camera preview screen under Robolectric. It checks that the screen fills one grid
 * cell per camera with a title, a colour band and a 16-pixel-wide bitmap. It also checks, against
 * the requests the StubServer recorded, that the camera list and one image per camera were
 * fetched. Finally, it checks that tapping a cell starts CamerasActivity with that cell's index.
 * The main looper is idled after setup so that work posted back by the loads has run before the
 * grid is read.
 */
package co.gov.lorrano.oblatro.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class CamerasPreviewActivityTest {

    /**
     * Reads the solid colour that a selector currently shows. Comparing colours rather than
     * drawables lets a cell's background be matched against a freshly loaded copy of the expected
     * selector. The cast throws ClassCastException if the current state is not a GradientDrawable.
     */
    static int bandColor(Drawable band) {
        return ((GradientDrawable) band.getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void gridShowsEachCameraAndATapOpensThePagerOnIt() {
        // Cleared first, so that the later contains checks see only the requests made by this
        // activity.
        StubServer.clearRequests();
        CamerasPreviewActivity activity = Robolectric.buildActivity(CamerasPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CamerasPreviewActivity.class)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The grid is taken as the content view's first child, so the activity's layout must put
        // the GridView there directly.
        GridView grid = (GridView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        String[] titles = {"Centro - La Alpujarra", "Torre LORRANO", "Envigado"};
        // Expected band selector for each position: cells 0 and 1 use the same selector, and cell
        // 2 uses another.
        int[] bands = {R.drawable.selector_color_horizontal_1, R.drawable.selector_color_horizontal_1,
                R.drawable.selector_color_horizontal_2};
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i);
            TextView title = cell.findViewById(R.id.camera_preview_text_view);
            ImageView preview = cell.findViewById(R.id.camera_preview_image);
            assertEquals(titles[i], title.getText().toString());
            assertEquals(bandColor(activity.getResources().getDrawable(bands[i])), bandColor(title.getBackground()));
            // The preview must hold a decoded bitmap whose width matches the served image, 16
            // pixels.
            assertEquals(16, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        }
        String requests = StubServer.requests().toString();
        assertTrue(requests, requests.contains("https://lorrano.gov.co/data/lorrano_app/camarasOBJ.json"));
        for (String image : new String[] {"alpujarra", "torre", "envigado"}) {
            assertTrue(requests, requests.contains("https://data.example/app/camaras/" + image + ".jpg"));
        }

        // Clicks position 2 with id 2. The started intent must carry that position as the camera
        // index extra, where -1 is the default that signals an absent extra.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CamerasActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("co.gov.lorrano.oblatro.cameraIndex", -1));
    }
}
