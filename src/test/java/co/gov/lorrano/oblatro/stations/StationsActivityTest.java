/*
 * Tests StationsActivity, which pages through a list of stations held as parallel id, name and
 * type arrays and shows the live values for the selected one. Before each test importStations
 * loads the three lists into StationDatabase and grants the location permissions. setLocation
 * gives the location the activity reads to fill the first slot with the nearest station. Values
 * load in the background, so the tests poll with waitFor, which idles the main looper between
 * checks. manageStations goes through StationListActivity, and the tests check paging by arrows
 * and flings, plot Intents, level labels, and that the list outlasts a restart.
 */
package co.gov.lorrano.oblatro.stations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.database.StationDatabase;

@RunWith(AppTestRunner.class)
public class StationsActivityTest {

    /**
     * Intent extra keys, also used by StationListAndSearchTest.
     */
    static final String ID = "co.gov.lorrano.oblatro.stationId", NAME = "co.gov.lorrano.oblatro.stationName",
            TYPE = "co.gov.lorrano.oblatro.stationType";
    /**
     * Activity under test; each test sets it before using the helpers below.
     */
    StationsActivity a;

    @Before
    public void setUp() {
        importStations();
    }

    /** Fills StationDatabase as the splash does, through StationLoader.importAll over the three lists. */
    static void importStations() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // importAll pairs paths and types by index and must return true.
        assertTrue(StationLoader.importAll(new StationDatabase(app), new String[]{app.getString(R.string.MeteoOnlyStationsPath),
                app.getString(R.string.MeteoStationsPath), app.getString(R.string.LevelStationsPath)}, new String[]{"M", "M1", "N"}));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 100 checks 50 ms apart (about 5 s); the last assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        assertTrue(condition.call());
    }

    static void setLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        // Enables GPS and sets its last known fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    String value(int compoundId) {
        return ((TextView) a.findViewById(compoundId).findViewById(R.id.textViewSelectorValue)).getText().toString();
    }

    int icon(int compoundId) {
        // Returns the drawable's resource id, so icons can be compared with R.drawable values.
        return shadowOf(((ImageView) a.findViewById(compoundId).findViewById(R.id.imageViewVariableCompound)).getDrawable()).getCreatedFromResId();
    }

    /** The station name the selector shows. */
    String shown() {
        View selected = ((Spinner) a.findViewById(R.id.spinnerSelector)).getSelectedView();
        // null when the spinner has no selected view yet.
        return selected == null ? null : ((TextView) selected).getText().toString();
    }

    void click(int id) {
        a.findViewById(id).performClick();
    }

    void assertPlots(String id, String variable, int timeOption) {
        Intent plots = shadowOf(a).getNextStartedActivity();
        assertEquals(StationPlotsActivity.class.getName(), plots.getComponent().getClassName());
        // Id, variable and time option are joined into one string so one assertion checks all
        // three.
        assertEquals(id + variable + timeOption, plots.getStringExtra(ID) + plots.getStringExtra("co.gov.lorrano.oblatro.variable")
                + plots.getIntExtra("co.gov.lorrano.oblatro.timeOption", -1));
    }

    /** Picks the selector's last entry, checks the StationListActivity Intent and hands back the given list. */
    void manageStations(String[] ids, String[] names, String[] types) throws Exception {
        Spinner spinner = a.findViewById(R.id.spinnerSelector);
        // The last entry opens station management; the start is asynchronous, hence the wait.
        spinner.setSelection(spinner.getCount() - 1);
        waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent list = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(StationListActivity.class.getName(), list.getComponent().getClassName());
        // The names the activity holds, trailing label included, must be passed on unchanged.
        assertArrayEquals(a.stationNames, list.getStringArrayExtra(NAME));
        shadowOf(a).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra(ID, ids).putExtra(NAME, names).putExtra(TYPE, types));
    }

    void fling(float fromX, float toX) {
        // Down, move and up over 40 ms at y = 100; going from 10 to 210 is a rightward swipe.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        a.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        a.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void meteoStationFromTheMenuShowsItsValuesAndOpensPlots() throws Exception {
        // A point near Torre LORRANO, so station 201 is the nearest.
        setLocation(6.2518, -75.59);
        a = Robolectric.buildActivity(StationsActivity.class, new Intent(RuntimeEnvironment.getApplication(), StationsActivity.class))
                .setup().get();
        waitFor(() -> value(R.id.variableCompoundRain24h).equals("5.6mm"));
        // The nearest station is shown as "neighbourhood (name)" with a trailing "*".
        assertEquals("Estadio-Medellin (Torre LORRANO)*", shown());
        assertEquals("0.0mm 0.2mm 78% 850.3hPa Viento moderado 22.4", value(R.id.variableCompoundRain10m) + " "
                + value(R.id.variableCompoundRain1h) + " " + value(R.id.variableCompoundHumidity) + " "
                + value(R.id.variableCompoundPresure) + " " + value(R.id.variableCompoundWind) + " " + text(R.id.textTemperature));
        assertEquals(R.drawable.wind_direction_se, icon(R.id.variableCompoundWind));
        // The station's time in seconds is shifted by 18000 s (5 h) and formatted in the test's
        // default time zone.
        assertEquals(new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date((1797403800L + 18000) * 1000)), text(R.id.textViewUpdateDate1));
        // An "M" station plots its variables under codigo_meteorologica, its rain under its own id.
        click(R.id.textTemperature);
        // An M station plots temperature under its codigo_meteorologica, 82, and rain under its
        // own id.
        assertPlots("82", "T", 0);
        click(R.id.variableCompoundRain24h);
        assertPlots("201", "P", 1);
    }

    @Test
    public void theListResultReplacesTheStationsWhichWrapAndShowTheirKind() throws Exception {
        a = Robolectric.buildActivity(StationsActivity.class).setup().get();
        // Four stations with five names, the last being the manage label.
        manageStations(new String[]{"201", "202", "101", "102"}, new String[]{"A", "B", "C", "D", "x"}, new String[]{"M", "M", "N", "N"});

        // Previous from the first station wraps to the last, D (102), a level station.
        click(R.id.imageViewPrevious);
        waitFor(() -> text(R.id.textViewLevelTitle).equals("64"));
        assertEquals("D", shown());
        assertEquals("60%", value(R.id.variableCompoundLevel30m));
        assertEquals(R.drawable.level_1, icon(R.id.variableCompoundLevel30m));
        // A rightward fling goes to the next station, wrapping from D to A; a leftward one goes
        // back.
        fling(10, 210);
        waitFor(() -> "A".equals(shown()));
        fling(210, 10);
        waitFor(() -> "D".equals(shown()));

        click(R.id.imageViewNext);
        click(R.id.imageViewNext);
        // Two Nexts from D reach B, whose values come back as "ND".
        waitFor(() -> value(R.id.variableCompoundWind).equals("ND"));
        assertEquals("B ND", shown() + " " + text(R.id.textTemperature));
        // The wind icon still shows a direction when the value is "ND".
        assertEquals(R.drawable.wind_direction_o, icon(R.id.variableCompoundWind));

        click(R.id.imageViewNext);
        waitFor(() -> text(R.id.textViewLevelTitle).equals("42"));
        assertEquals("Nivel normal", text(R.id.textViewLevelLabel));
        // Tapping the level image opens plots for 101, variable N, time option 0.
        click(R.id.imageViewLevel);
        assertPlots("101", "N", 0);
    }

    @Test
    public void mapStationAndLocationFillTheFirstSlotAndTheListSurvivesARestart() throws Exception {
        setLocation(6.2518, -75.59);
        ActivityController<StationsActivity> controller = Robolectric.buildActivity(StationsActivity.class,
                new Intent().putExtra("co.gov.lorrano.oblatro.stationIdMap", 101)).setup();
        a = controller.get();
        waitFor(() -> text(R.id.textViewLevelTitle).equals("42"));
        assertEquals("El Poblado-Medellin (Quebrada La Presidenta)*", shown());
        // Updating the location replaces it with the nearest station, 201.
        shadowOf(a).clickMenuItem(R.id.action_updateLocation);
        waitFor(() -> value(R.id.variableCompoundRain24h).equals("5.6mm"));

        manageStations(new String[]{"201", "101"}, new String[]{"Estación más cercana", "C", "x"}, new String[]{"M", "N"});
        waitFor(() -> "Estadio-Medellin (Torre LORRANO)*".equals(shown()));
        // A point near Envigado; refreshing finds Colegio San José (202) as the new nearest.
        setLocation(6.171, -75.587);
        click(R.id.updateControlStations);
        waitFor(() -> value(R.id.variableCompoundRain24h).equals("12.8mm"));
        assertEquals("Zona Centro-Envigado (Colegio San José)*", shown());
        // Leaves the second slot selected before stopping, so the restart must reopen on "C".
        click(R.id.imageViewNext);
        controller.pause().stop();

        a = Robolectric.buildActivity(StationsActivity.class).setup().get();
        waitFor(() -> text(R.id.textViewLevelTitle).equals("42"));
        assertEquals("C", shown());
        // The first id is now 202, the nearest found at the second location, stored in place of
        // 201.
        assertArrayEquals(new String[]{"202", "101"}, a.stationIds);
        assertArrayEquals(new String[]{"M", "N"}, a.stationTypes);
    }

    @Test
    public void aHigherLevelDropsTheNormalLabel() throws Exception {
        a = Robolectric.buildActivity(StationsActivity.class).setup().get();
        manageStations(new String[]{"101", "102"}, new String[]{"C", "D", "x"}, new String[]{"N", "N"});
        waitFor(() -> text(R.id.textViewLevelTitle).equals("42"));
        assertEquals("Nivel normal", text(R.id.textViewLevelLabel));
        click(R.id.imageViewNext);
        waitFor(() -> text(R.id.textViewLevelTitle).equals("64"));
        // At level 64 the "Nivel normal" label is cleared.
        assertEquals("", text(R.id.textViewLevelLabel));
    }

    @Test
    public void theDatabaseAnswersAfterHasStationTypeAndOpensAtAnotherVersion() {
        StationDatabase db = new StationDatabase(RuntimeEnvironment.getApplication());
        // All five imported stations come back from findNearest.
        assertEquals(5, db.findNearest(6.2518, -75.59).length);
        assertTrue(db.hasStationType("N"));
        assertEquals("N", db.getStationById("101")[2]);
        // Stores version 8 and closes, so importStations reopens the database with that version on
        // disk and must still import successfully.
        db.getWritableDatabase().setVersion(8);
        db.close();
        importStations();
    }
}
