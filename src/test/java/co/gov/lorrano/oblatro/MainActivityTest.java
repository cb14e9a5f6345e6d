/*
 * Robolectric tests of the main screen against the test runner's local server. Each test places
 * the device at a point and lets the station data and the forecast load. It then checks the
 * district, the temperature, the rain icon and the four forecast slots, or the screens the menu
 * opens. startAt prepares the station database, the forecast file's date and the cached location
 * before building the activity; idleUntil then pumps the main looper while network work runs. The
 * static here location is reused by tests that deliver a second or late fix.
 */
package co.gov.lorrano.oblatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.gov.lorrano.oblatro.database.StationDatabase;
import co.gov.lorrano.oblatro.stations.StationLoader;
import stubserver.StubServer;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    static final String WRF = "/data/app/estaciones/wrfmedCentro.json";
    static Location here = new Location(LocationManager.GPS_PROVIDER);
    MainActivity activity;

    /** Stations imported as the splash does; the forecast dated dayOffset days from today. */
    void startAt(double latitude, double longitude, int dayOffset) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Station lists are paired with type codes by index: the meteo-only list with M, the meteo
        // list with M1 and the level list with N.
        StationLoader.importAll(new StationDatabase(app), new String[]{app.getString(R.string.MeteoOnlyStationsPath),
                app.getString(R.string.MeteoStationsPath), app.getString(R.string.LevelStationsPath)},
                new String[]{"M", "M1", "N"});
        // Now plus dayOffset whole days of 86400000 ms each; kk prints hours 1 to 24, so midnight
        // comes out as 24. The first date-time in the served forecast file is replaced with this,
        // so an offset of -1 dates the forecast yesterday.
        String date = new SimpleDateFormat("yyyy-MM-dd kk:mm").format(new Date(System.currentTimeMillis() + dayOffset * 86400000L));
        StubServer.replaceFile("meteo.example", WRF, new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"),
                "meteo.example", WRF))).replaceFirst("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", date).getBytes());
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // Every provider the manager knows gets the same fix, whichever one the activity asks.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setLastKnownLocation(provider, here);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 rounds of 100 ms, about 15 seconds. It returns without failing when time runs
        // out, leaving the assertions that follow to fail.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String forecast() {
        return text(R.id.textViewDawn) + "|" + text(R.id.textViewMorning) + "|" + text(R.id.textViewAfternoon) + "|"
                + text(R.id.textViewNigth);
    }

    void assertIcon(int day, int night, long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The day icon is expected for hours 6 to 17 in the default time zone and the night icon
        // otherwise; e.g. 17:59 gives day and 18:00 gives night.
        assertEquals(hour >= 6 && hour < 18 ? day : night,
                shadowOf(((ImageView) activity.findViewById(R.id.imageViewTemperature)).getDrawable()).getCreatedFromResId());
    }

    String nextStarted() throws Exception {
        // Takes the next queued start, so each call consumes one intent. A photo extra must name a
        // file that begins with the JPEG marker. The result is the short class name, plus " photo"
        // when a file was attached, e.g. .twitter.TwiterActivity photo.
        Intent next = shadowOf(activity).getNextStartedActivity();
        String photo = next.getStringExtra("co.gov.lorrano.oblatro.twitter_image_file");
        if (photo != null) {
            try (FileInputStream in = new FileInputStream(photo)) {
                assertEquals(0xFFD8, in.read() << 8 | in.read()); // a JPEG
            }
        }
        return next.getComponent().getShortClassName() + (photo != null ? " photo" : "");
    }

    @Test
    public void nearAStationShowsItsDataTodaysForecastAndOpensEveryScreen() throws Exception {
        startAt(6.25, -75.57, 0);
        // Waits for both the station reading and the forecast, which arrive separately.
        idleUntil(() -> text(R.id.textTemperature).equals("22.4") && text(R.id.textViewMorning).equals("Media baja"));

        assertEquals("Estadio-Medellin", text(R.id.textViewDistrict));
        assertEquals("22.4", text(R.id.textTemperature));
        // The hour that picks the expected icon comes from a time taken from the station data,
        // shifted by five hours before conversion to milliseconds.
        assertIcon(R.drawable.rain_day_0, R.drawable.rain_night_0, (1797403800L + 5 * 3600) * 1000); // 201: p10m 0.0
        assertEquals("Baja|Media baja|Alta|Media", forecast());
        // Starting the main screen also starts the background notification service.
        assertEquals("co.gov.oblatro.background_service.NotificationService",
                shadowOf(activity).getNextStartedService().getComponent().getClassName());

        GridView grid = activity.findViewById(R.id.gridViewMainMenuID);
        StringBuilder opened = new StringBuilder();
        // Clicks each menu cell in position order and records what it started; the about button is
        // added last, giving seven entries.
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.performItemClick(grid.getChildAt(i), i, 0);
            opened.append(nextStarted()).append(',');
        }
        activity.findViewById(R.id.imageViewAboutMain).performClick();
        opened.append(nextStarted());
        assertEquals(".stations.StationsActivity,.mapactivity.MapActivity,.radar.Radar,.forecasting.ForecastingActivity,"
                + ".cameras.CamerasPreviewActivity,.twitter.TwiterActivity,.about.AboutActivity", opened.toString());

        // The Twitter menu item, and the first choice of the long-press dialog on the rain
        // forecast control, both start the Twitter screen with a photo file.
        shadowOf(activity).clickMenuItem(R.id.action_twitter_main);
        assertEquals(".twitter.TwiterActivity photo", nextStarted());
        activity.findViewById(R.id.rainForecstingControlMain).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(".twitter.TwiterActivity photo", nextStarted());
    }

    @Test
    public void missingStationFileShowsNoInternetOnceAndAnotherDaysForecastShowsTheNextEntry() throws Exception {
        // Removing the station file makes the reading request fail; clearing the request log lets
        // the forecast requests be counted from zero.
        StubServer.replaceFile("meteo.example", "/data/app/estaciones/201.json", null);
        StubServer.clearRequests();
        startAt(6.25, -75.57, -1);
        idleUntil(() -> text(R.id.textViewMorning).equals("Baja"));
        // a second fix fails again; its result is posted before the forecast request queued after it
        activity.onLocationChanged(here);
        // The count reaching two shows the second fix has been processed; the final idle lets any
        // remaining posted result run before the dialogs are counted.
        idleUntil(() -> StubServer.requests().stream().filter(r -> r.path.equals(WRF)).count() == 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Two failed fixes still leave a single no-internet dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(activity.getString(R.string.MessageNoInternet),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("ND", text(R.id.textTemperature));
        // With the forecast dated yesterday, the slots come from a different entry than in the
        // first test.
        assertEquals("Baja|Baja|Media alta|Media baja", forecast());
    }

    @Test
    public void farFromEveryStationShowsOutOfCoverageAndNoData() throws Exception {
        startAt(7.5, -74.0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Far from every station, the district shows the out-of-coverage label and the temperature
        // shows ND. The icon falls back to the plain rain icons, chosen by the current hour.
        assertEquals(activity.getString(R.string.label_out_coverage), text(R.id.textViewDistrict));
        assertEquals("ND", text(R.id.textTemperature));
        assertIcon(R.drawable.rain_day, R.drawable.rain_night, System.currentTimeMillis());
        assertEquals("Sin pron\u00f3stico|Sin pron\u00f3stico|Sin pron\u00f3stico|Sin pron\u00f3stico", forecast());
    }

    @Test
    public void aRecycledMenuCellShowsAndOpensItsNewEntry() throws Exception {
        startAt(6.25, -75.57, 0);
        GridView grid = activity.findViewById(R.id.gridViewMainMenuID);
        // as the grid does on a scroll: the cell of entry 0 handed back for entry 2
        View cell = grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        // The reused cell must show entry 2's icon and, when clicked, open entry 2's screen rather
        // than entry 0's.
        assertEquals(R.drawable.menu_radar,
                shadowOf(((ImageView) cell.findViewById(R.id.imageViewMainMenu)).getDrawable()).getCreatedFromResId());
        grid.performItemClick(cell, 2, 0);
        assertEquals(".radar.Radar", nextStarted());
    }

    @Test
    public void withoutACachedLocationAFixThatArrivesLaterShowsTheNearestStation() throws Exception {
        startAt(6.25, -75.57, 0);
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Clearing the cached fixes and rebuilding the activity leaves it with no location until
        // simulateLocation delivers one.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setLastKnownLocation(provider, null);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(manager).simulateLocation(here);
        idleUntil(() -> text(R.id.textTemperature).equals("22.4"));

        assertEquals("Estadio-Medellin", text(R.id.textViewDistrict));
        assertEquals("22.4", text(R.id.textTemperature));
    }
}
