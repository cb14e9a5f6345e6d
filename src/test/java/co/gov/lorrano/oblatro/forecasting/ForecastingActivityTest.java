/*
 * Runs ForecastingActivity against forecast JSON that serveForecast rewrites on the stub server,
 * so that its dates sit relative to the current clock. It then checks the two day pages, the
 * issue-time label, cycling through areas and remembering the chosen area. Loads finish off the
 * main thread, so waitFor alternates between idling the main looper and sleeping until a view
 * shows the expected text or a request appears. One test drives the lifecycle in stages so that
 * data arrives before the pager lays out. Another serves a forecast 25 hours old to reach the
 * stale state and then refreshes it with the update control.
 */
package co.gov.lorrano.oblatro.forecasting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.customcontrols.SelectorControl;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class ForecastingActivityTest {

    static final String DIR = "/data/app/estaciones/";
    /**
     * One hour in milliseconds, typed long to match the epoch times it is added to.
     */
    static final long HOUR = 3600 * 1000L;

    /** The sample wrf file (2026-12-16 06:00) as issued at the given time. */
    static void serveForecast(String area, long issued) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The full timestamp must be replaced before the bare date; otherwise the date replacement
        // would break the "yyyy-MM-dd kk:mm" match. The file's second date becomes issued plus 24
        // hours, so a forecast issued 25 hours back has its first day on yesterday's date. The
        // sample file is read relative to the working directory.
        String json = new String(Files.readAllBytes(Paths.get("stubs/data/meteo.example" + DIR + "wrf" + area + ".json")),
                StandardCharsets.UTF_8)
                .replace("2026-12-16 06:00", new SimpleDateFormat("yyyy-MM-dd kk:mm").format(new Date(issued)))
                .replace("2026-12-16", day.format(new Date(issued)))
                .replace("2026-12-17", day.format(new Date(issued + 24 * HOUR)));
        // Swaps the served body at the same host and path the activity requests, so every later
        // load sees the rewritten dates.
        StubServer.replaceFile("meteo.example", DIR + "wrf" + area + ".json", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a controller that has not been started, so each test chooses how far through the
     * lifecycle to drive it.
     */
    static ActivityController<ForecastingActivity> build() {
        return Robolectric.buildActivity(ForecastingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForecastingActivity.class));
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s in all), idling the main looper first so
     * results posted by background loads are delivered. The final assert fails the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static boolean requested(String file) {
        // True if any recorded request path equals the forecast directory plus the given name.
        // Callers clear requests first so that an earlier load does not count.
        return StubServer.requests().stream().anyMatch(r -> r.path.equals(DIR + file));
    }

    static String text(ForecastingActivity activity, int page, int id) {
        // Reads a text view inside one of the activity's day pages; page 0 is the first day and
        // page 1 the second.
        return ((TextView) activity.dayViews[page].findViewById(id)).getText().toString();
    }

    static String monthDay(long time) {
        // Builds the expected day label, month name then day number in the default locale, with
        // the first letter upper-cased in case the month name is lower case.
        String s = new SimpleDateFormat("MMMM d", Locale.getDefault()).format(new Date(time));
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    @Test
    public void eachAreaLoadsItsWrfFileAndShowsTodayAndTomorrow() throws Exception {
        long now = System.currentTimeMillis();
        serveForecast("medCentro", now);
        // The forecast arrives before the pager lays out its pages, as on a slow first layout.
        ActivityController<ForecastingActivity> controller = build().create().start();
        ForecastingActivity activity = controller.get();
        // Waits on the first page's minimum temperature before postCreate and resume run, so the
        // data has been bound before the pager is made visible.
        waitFor(() -> "17".equals(text(activity, 0, R.id.textViewTempMin)));
        controller.postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        // After layout the pager holds exactly two pages.
        assertEquals(2, activity.<ViewPager>findViewById(R.id.viewPagerTutorial).getChildCount());
        assertEquals("Hoy", text(activity, 0, R.id.textViewForecastDay));
        assertEquals(monthDay(now), text(activity, 0, R.id.textViewForecastingDay));
        assertEquals("27", text(activity, 0, R.id.textViewTempMax));
        // The four period labels of the first day are joined with spaces so they can be compared
        // in one assert.
        assertEquals("Baja Media baja Alta Media", text(activity, 0, R.id.textViewDawn) + " "
                + text(activity, 0, R.id.textViewMorning) + " " + text(activity, 0, R.id.textViewAfternoon) + " "
                + text(activity, 0, R.id.textViewNigth));
        assertEquals("Mañana", text(activity, 1, R.id.textViewForecastDay));
        assertEquals(monthDay(now + 24 * HOUR), text(activity, 1, R.id.textViewForecastingDay));
        assertEquals("18 26 Media alta", text(activity, 1, R.id.textViewTempMin) + " "
                + text(activity, 1, R.id.textViewTempMax) + " " + text(activity, 1, R.id.textViewAfternoon));
        // The update label shows the issue time, here set to now, in the same kk:mm form used to
        // write it into the file.
        assertEquals(new SimpleDateFormat("kk:mm dd/MM/yyyy").format(new Date(now)),
                activity.<TextView>findViewById(R.id.textViewUpdateDate1).getText().toString());

        // Each click on the next arrow must request the next area's wrf file. The list ends at
        // medCentro, where the activity started, so the fourth click wraps back to the first area.
        for (String area : new String[] {"envigado", "itagui", "bello", "medCentro"}) {
            StubServer.clearRequests();
            activity.findViewById(R.id.imageViewNext).performClick();
            waitFor(() -> requested("wrf" + area + ".json"));
        }
    }

    @Test
    public void aForecastOlderThanADayShowsBlankDaysAndRedUntilTheUpdateButtonLoadsAFreshOne() throws Exception {
        // Issued 25 hours ago, so the forecast is more than a day old.
        serveForecast("medCentro", System.currentTimeMillis() - 25 * HOUR);
        ForecastingActivity activity = build().setup().get();

        waitFor(() -> "17".equals(text(activity, 0, R.id.textViewTempMin)));
        // Stale data still fills the temperatures, but it leaves both day names empty and turns
        // both update texts red.
        assertEquals("", text(activity, 0, R.id.textViewForecastDay));
        assertEquals("", text(activity, 1, R.id.textViewForecastDay));
        assertEquals(Color.RED, activity.<TextView>findViewById(R.id.textViewUpdateLabel).getCurrentTextColor());
        assertEquals(Color.RED, activity.<TextView>findViewById(R.id.textViewUpdateDate1).getCurrentTextColor());

        for (int i = 0; i < 10; i++) { // lets the loads already started finish
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Re-served with a current issue time before the update click, so that the reload sees
        // fresh data.
        serveForecast("medCentro", System.currentTimeMillis());
        activity.findViewById(R.id.updateControlForecasting).performClick();
        // The day name returning and the label turning white show that the fresh forecast cleared
        // the stale state.
        waitFor(() -> "Hoy".equals(text(activity, 0, R.id.textViewForecastDay)));
        assertEquals(Color.WHITE, activity.<TextView>findViewById(R.id.textViewUpdateLabel).getCurrentTextColor());
    }

    @Test
    public void theChosenAreaIsRememberedAcrossStopAndANewCreate() throws Exception {
        ActivityController<ForecastingActivity> first = build().setup();
        // Two clicks from medCentro reach position 2, itagui, as in the area cycle of the first
        // test.
        first.get().findViewById(R.id.imageViewNext).performClick();
        first.get().findViewById(R.id.imageViewNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first activity is paused and stopped before the second is built, so the choice has
        // to survive into a new instance.
        first.pause().stop();

        // Cleared after the first activity's loads so that requested sees only the second
        // activity's request.
        StubServer.clearRequests();
        ForecastingActivity second = build().setup().get();

        SelectorControl selector = second.findViewById(R.id.selectorControlForecasting);
        assertEquals(2, selector.getSelectedItemPosition());
        waitFor(() -> requested("wrfitagui.json"));
    }
}
