/*
 * Checks the about screen: it opens on the about section, and each section button switches the
 * title and the pager's pages. assertSection steps the pager through every page. For each page it
 * checks that the numbered HTML asset is loaded and exists, and that the indicator follows the
 * page.
 */
package co.gov.lorrano.oblatro.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;

@RunWith(AppTestRunner.class)
public class AboutActivityTest {

    /** Swipes through every page and checks the title, the asset each page loads and the indicator. */
    static void assertSection(AboutActivity activity, String title, String asset, int count) throws Exception {
        assertEquals(title, ((TextView) activity.findViewById(R.id.textViewAboutTitle)).getText().toString());
        ViewPager pager = activity.findViewById(R.id.viewPagerTutorial);
        Object indicator = activity.findViewById(R.id.circlePageIndicatorTutorial);
        // The indicator keeps its current page in a private field, read here by reflection.
        Field current = indicator.getClass().getDeclaredField("mCurrentPage");
        current.setAccessible(true);
        assertEquals(count, pager.getAdapter().getCount());
        for (int page = 0; page < count; page++) {
            pager.setCurrentItem(page);
            // Thirty 50 ms steps advance the clock 1.5 seconds, with computeScroll driving the
            // pager's scroll to its end at each step.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                pager.computeScroll();
            }
            // Robolectric's WebView keeps no frame, so the page in view is asked of the pager's adapter.
            WebView shown = (WebView) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
            // Asset names number pages from 1; e.g. page index 2 of the tutorial loads
            // tutorial3.html.
            String name = asset + (page + 1) + ".html";
            assertEquals("file:///android_asset/" + name, shadowOf(shown).getLastLoadedUrl());
            // Opening the asset throws if the file is absent from the assets, which fails the
            // test.
            activity.getAssets().open(name).close();
            assertEquals(page, current.get(indicator));
        }
    }

    private static void open(AboutActivity activity, int button, String word) {
        TextView view = activity.findViewById(button);
        // The button's label is checked before the click, so a wrongly labelled button fails here.
        assertEquals(word, view.getText().toString());
        view.performClick();
    }

    @Test
    public void opensOnAboutAndEachImageShowsItsPages() throws Exception {
        // visible() attaches the window, so the pager is laid out and can scroll.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().visible().get();
        assertSection(activity, "Acerca de", "about", 2);

        // each section's button shows the section's word
        open(activity, R.id.imageViewTutorial, "Tutorial");
        assertSection(activity, "Tutorial", "tutorial", 5);
        open(activity, R.id.imageViewAbout, "Acerca de");
        assertSection(activity, "Acerca de", "about", 2);
        open(activity, R.id.imageViewGalery, "Términos de uso");
        assertSection(activity, "Términos de uso", "disclaimer", 2);
        open(activity, R.id.imageViewLegend, "Leyenda");
        assertSection(activity, "Leyenda", "legend", 6);
    }
}
