/*
 * Exercises MapActivity under Robolectric: default and saved layers, layer menu toggles and row
 * clicks, each layer kind's markers, icons and info windows, region taps, base map cycling, camera
 * buttons, locating the user, opening from an alert, narrow-screen layout and the order of
 * background downloads. start routes the app's AsyncTasks into a queue, so nothing downloaded
 * reaches the map until idle drains that queue along with the main looper. This lets tests check
 * the state both before and after data arrives. Helpers open the layer menu, click rows, and turn
 * markers, info windows and the camera into strings that one assertEquals can compare.
 */
package co.gov.lorrano.oblatro.mapactivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.MainActivity;
import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.stations.StationsActivity;
import stubserver.StubServer;

@RunWith(AppTestRunner.class)
public class MapActivityTest {

    /**
     * Shared by every helper for permissions, popup windows and resources.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MapActivity activity;
    /**
     * Filled by the getMapAsync callback in start and read by every helper afterwards.
     */
    private GoogleMap map;

    /** The app's AsyncTasks wait here until idle() runs them, in order. */
    private static final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    /** Runs a task left waiting 5 s, so that a get() on the main thread fails a test instead of hanging it. */
    private static final Timer late = new Timer(true);

    /** Starts the map as the main menu's cell or a notification does; the downloads it starts wait for idle(). */
    private void start(Intent intent) {
        // Emptied so that tasks left from an earlier start or test do not run against the new
        // activity.
        tasks.clear();
        // Every AsyncTask executed from here on is queued rather than run, with a timer as a
        // fallback that runs it after 5 s.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.add(task);
            late.schedule(new TimerTask() {
                @Override
                public void run() {
                    // remove returns false once idle has polled the task, so each task runs once,
                    // either from idle or from the timer, never both.
                    if (tasks.remove(task)) {
                        task.run();
                    }
                }
            }, 5000);
        });
        // Granted before the activity is built, so its location code finds the permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MapActivity.class, intent).setup().visible().get();
        // Runs the posted setup work once while the downloads stay queued, which is why start
        // alone leaves the map without downloaded items.
        shadowOf(Looper.getMainLooper()).idle();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_id)).getMapAsync(m -> map = m);
    }

    /** Runs the main looper and the waiting AsyncTasks until neither has anything left. */
    private static void idle() {
        // Repeats because a task run here may post main-thread work, and that work may queue more
        // tasks. The loop ends when a pass leaves the looper idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The view of the button bar that shows exactly this text. */
    private TextView barView(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case, so
        // removeIf keeps only exact matches. get(0) throws if no bar view shows the text.
        activity.findViewById(R.id.map_button_radar_layout_id).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !text.equals(((TextView) view).getText().toString()));
        return (TextView) found.get(0);
    }

    private void click(String button) {
        // Clicks a bar button and then drains the looper and the queued tasks, so its effects are
        // on the map before the caller asserts.
        barView(button).performClick();
        idle();
    }

    /** Opens the layer menu with its button and returns its list. */
    private ListView menu() {
        // The menu is a popup window, so it is found through the application's latest popup rather
        // than the activity's views.
        click("Capas");
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.layout_map_menu_list_items_id);
    }

    private static View row(ListView list, int position) {
        // A ListView only has child views for visible rows. Selecting scrolls the position into
        // view and idling lays it out, so subtracting the first visible position gives the child
        // index.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static ToggleButton toggle(ListView list, int position) {
        return row(list, position).findViewById(R.id.toggleButton1);
    }

    /** A row click of the layer menu (LayerItemClickListener); returns the markers it added. */
    private List<Marker> pick(int position) {
        // Markers are counted before the click so that the result is the markers appended
        // afterwards. Math.min keeps subList valid when the click removed markers, in which case
        // the list is empty. The copy keeps later map changes out of the result.
        int before = map.getMarkers().size();
        ListView list = menu();
        list.performItemClick(row(list, position), position, position);
        idle();
        return new ArrayList<>(map.getMarkers().subList(Math.min(before, map.getMarkers().size()), map.getMarkers().size()));
    }

    /** The icon's drawable name, or for a drawn icon the drawable drawn on it. */
    private String icon(Marker marker) {
        int id = marker.getIcon().getResourceId();
        // Resource-backed icons give their entry name. Icons drawn on a bitmap have resource id 0;
        // their bitmap description ends in the drawn drawable's name, so everything through the
        // last slash is stripped, across lines too.
        return id != 0 ? app.getResources().getResourceEntryName(id) : shadowOf(marker.getIcon().getBitmap()).getDescription().replaceAll("(?s).*/", "");
    }

    private String window(Marker marker) {
        // Flattens the view that the map's info window adapter builds into its texts.
        return texts(map.getInfoWindowAdapter().getInfoContents(marker));
    }

    private static String texts(View view) {
        // Each TextView adds its text followed by a bar, depth first, so a window reads like
        // "Label:|value|". Views that are neither TextViews nor groups add nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        String all = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }

    private String camera() {
        CameraPosition at = map.getCameraPosition();
        // Four decimals of latitude and longitude and a whole-number zoom. Locale.ROOT keeps the
        // decimal point independent of the device locale.
        return String.format(Locale.ROOT, "%.4f %.4f %.0f", at.target.latitude, at.target.longitude, at.zoom);
    }

    private Marker lastMarker() {
        // The last entry of getMarkers, where these tests expect the newest marker to be; throws
        // if the map has none.
        return map.getMarkers().get(map.getMarkers().size() - 1);
    }

    @Test
    public void defaultLayersOnFirstStartThenTheLayerMenuAndTheSavedLayersOnTheNextStart() {
        start(new Intent(app, MapActivity.class));
        idle();
        SharedPreferences prefs = activity.getSharedPreferences("userSettings", Context.MODE_PRIVATE);
        // After the first start, the radar image is the only ground overlay.
        GroundOverlay radar = map.getGroundOverlays().get(0);
        assertEquals(1, map.getGroundOverlays().size());
        assertEquals(5.1, radar.getBounds().southwest.latitude, 1e-9);
        assertNotNull(radar.getImage().getBitmap());
        String stations = "";
        for (Marker m : map.getMarkers()) {
            // Each tag holds the station's data map. Day or night prefixes on rain icons are
            // rewritten to rain so the string does not depend on the time of day.
            stations += ((Map) m.getTag()).get("codigoEstacion") + " " + icon(m).replaceFirst("^(day|night)", "rain") + ", ";
        }
        // -999 stations (203, 103) are left out
        assertEquals("201 rain_0, 202 rain_2, 301 rain_8, 101 nivel_0_50, 102 nivel_70_85, ", stations);
        assertEquals(3, map.getPolygons().size());
        // A TreeMap sorts the saved preferences by key so the printed form is stable. The first
        // start saves the four default layers plus the settings flag.
        assertEquals("{LayerMunicipiosAMVA=true, LayerNivel=true, LayerPluviometrica=true, LayerRadar=true, enableUserMapSettings=true}",
                new TreeMap<>(prefs.getAll()).toString());

        // Radar Animacion's toggle takes Radar off; its frames follow the clock in order
        ListView list = menu();
        // Position 1 is Radar and 6 is Radar Animacion, as the preferences each toggle changes
        // below show.
        assertTrue(toggle(list, 1).isChecked());
        toggle(list, 6).performClick();
        idle();
        assertFalse(toggle(list, 1).isChecked() || radar.isVisible());
        assertTrue(prefs.getBoolean("LayerRadar Animacion", false) && !prefs.getBoolean("LayerRadar", true));
        List<String> times = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Expected labels for three frames 300000 ms (five minutes) apart from a fixed start,
            // formatted HH:mm in the default time zone.
            times.add("Hora animación: " + new SimpleDateFormat("HH:mm").format(new Date(1797418800000L + 300000L * i)));
        }
        TextView label = activity.findViewById(R.id.textViewHoraAnimacion);
        // The first frame shown can be any of the three, so its index is found and one step per
        // second is then expected, wrapping after three: from frame 2, the next labels are frames
        // 0, 1 and 2.
        int frame = times.indexOf(label.getText().toString());
        assertTrue(label.getText().toString(), frame >= 0);
        for (int i = 1; i <= 3; i++) {
            // Advances the looper clock one second to fire the next frame, then drains the
            // download it starts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            idle();
            assertEquals(times.get((frame + i) % 3), label.getText().toString());
            // The newest ground overlay is the current frame, and it must be visible.
            assertTrue(map.getGroundOverlays().get(map.getGroundOverlays().size() - 1).isVisible());
        }
        // Radar's toggle takes the animation off and stops it
        toggle(list, 1).performClick();
        idle();
        assertTrue(radar.isVisible() && !toggle(list, 6).isChecked() && !prefs.getBoolean("LayerRadar Animacion", true));
        assertEquals("", label.getText().toString());
        // Clears requests and lets three seconds of looper time pass; no request then shows that
        // the frame timer no longer fires.
        StubServer.clearRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        idle();
        assertEquals("[]", StubServer.requests().toString());
        // The frame overlay is hidden, not removed.
        assertFalse(map.getGroundOverlays().get(map.getGroundOverlays().size() - 1).isVisible());

        // row clicks: Comunas (hidden) is added, Pluviométrica (shown) is taken off
        pick(33);
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        assertEquals(6, map.getPolygons().size());
        // Taking the three rain markers off leaves the two level stations.
        pick(8);
        assertEquals(2, map.getMarkers().size());
        assertTrue(prefs.getBoolean("LayerComunas", false) && !prefs.getBoolean("LayerPluviometrica", true));

        // the next start restores the saved layers instead of the defaults
        start(new Intent(app, MapActivity.class));
        idle();
        // One overlay, the two level markers and six polygons show that the saved layers came back
        // instead of the defaults.
        assertEquals(1, map.getGroundOverlays().size());
        assertEquals(2, map.getMarkers().size());
        assertEquals("Nivel", ((Map) map.getMarkers().get(0).getTag()).get("id"));
        assertEquals(6, map.getPolygons().size());
    }

    @Test
    public void everyLayerKindPutsItsItemsOnTheMapWithInfoWindowsAndStationClicks() {
        start(new Intent(app, MapActivity.class));
        idle();
        // Default markers come in the order of the station string above: three rain stations at 0
        // to 2, then the level stations from 3.
        Marker pluvio = map.getMarkers().get(0);
        Marker level = map.getMarkers().get(3);
        // Rain and level windows share the header and location rows, but level windows add basin
        // area, urbanised share and concentration time before the value.
        assertEquals("Estacion 201: Torre LORRANO|Latitud:|6.25180|Longitud:|-75.59000|Ciudad:|Medellin|Comuna:|Laureles-Estadio|"
                + "Barrio:|Estadio|Subcuenca:|La Iguana|Valor:|0.0|", window(pluvio));
        assertTrue(window(level).endsWith("|Subcuenca:|La Presidenta|Area [km2]:|6.40000|"
                + "Porc. Urbanizado [%]:|71.50000|Tiempo conc. p50. [min]:|38.00000|Valor:|42.3|"));

        // OnlineStationLayer (ICA PM10): icon set by Tipo, colour by threshold
        List<Marker> air = pick(13);
        // pick returns only the markers this row click added, in the order they were added.
        assertEquals("ica_verde ica_amarillo_cuadro ica_naranja_triangulo", icon(air.get(0)) + " " + icon(air.get(1)) + " " + icon(air.get(2)));
        // The ICA value prints with a trailing space, and the concentration with its µg/m³ unit.
        assertEquals("Envigado - Hospital|Valor ICA:|62 |Concentración Promedio:|24.1 µg/m³|", window(air.get(1)));
        // OnlinePollutionLayer (Ciudadanos Científicos)
        List<Marker> cloud = pick(19);
        assertEquals("ica_nube_verde ica_nube_amarillo", icon(cloud.get(0)) + " " + icon(cloud.get(1)));
        assertEquals("Belen|ICA PM2.5:|88 |Promedio 24h:|29.3 µg/m³|", window(cloud.get(1)));
        // OnlineSensorLayer (SATC): the alert icon where the flag is 1
        List<Marker> satc = pick(45);
        assertEquals("icon_satc_online icon_satc_offline", icon(satc.get(0)) + " " + icon(satc.get(1)));
        // Only the start of the window is fixed; the rows after Quebrada are not checked.
        assertTrue(window(satc.get(0)).startsWith("La Rosa|Código:|S01|Municipio:|Medellin|Quebrada:|La Rosa|"));
        // LocalGeoLayer (ZUAP)
        pick(41);
        // Five polygons means this layer added two to the three defaults; the fill is checked as
        // an ARGB int.
        assertEquals(5, map.getPolygons().size());
        assertEquals(new LatLng(6.248, -75.572), map.getPolygons().get(4).getPoints().get(0));
        assertEquals(0x7F08BF4A, map.getPolygons().get(4).getFillColor());

        // a station's info window opens StationsActivity on it
        map.getOnInfoWindowClickListener().onInfoWindowClick(pluvio);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The station code from the marker's data is sent as an int extra: 201 here and 101 for
        // the level station.
        assertEquals(StationsActivity.class.getName() + " 201", next.getComponent().getClassName() + " " + next.getIntExtra("co.gov.lorrano.oblatro.stationIdMap", -1));
        map.getOnInfoWindowClickListener().onInfoWindowClick(level);
        assertEquals(101, shadowOf(activity).getNextStartedActivity().getIntExtra("co.gov.lorrano.oblatro.stationIdMap", -1));

        // a tapped Nivel marker shows its basin, in place of the one shown before
        assertFalse(map.getOnMarkerClickListener().onMarkerClick(level));
        idle();
        // The basin is the sixth polygon, after the three default ones and the two added by the
        // row click above.
        Polygon basin = map.getPolygons().get(5);
        assertEquals(new LatLng(6.189, -75.589), basin.getPoints().get(0));
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(4));
        idle();
        // The other level station's tap removes the earlier basin and puts its own at the same
        // index.
        assertFalse(map.getPolygons().contains(basin));
        assertEquals(new LatLng(6.156000000000001, -75.625), map.getPolygons().get(5).getPoints().get(0));
    }

    @Test
    public void regionTapsBaseLayerLocateButtonsAndMainMenu() {
        start(new Intent(app, MapActivity.class));
        idle();
        // a tap inside a visible region names it; a tap outside every region changes nothing
        map.getOnMapClickListener().onMapClick(new LatLng(6.25, -75.57));
        // The region's name is shown on a new marker with its info window open.
        Marker region = lastMarker();
        assertEquals("Medellín", region.getTitle());
        assertTrue(region.isInfoWindowShown());
        map.getOnMapClickListener().onMapClick(new LatLng(6.0, -75.0));
        // assertSame proves the outside tap neither added nor replaced a marker.
        assertSame(region, lastMarker());
        map.getOnMapClickListener().onMapClick(new LatLng(6.36, -75.56));
        assertEquals("Bello", lastMarker().getTitle());
        // A tap in another region replaces the previous region marker rather than adding another.
        assertFalse(map.getMarkers().contains(region));

        // base layer: normal, hybrid, satellite, terrain, normal
        assertEquals(1, map.getMapType());
        for (int type : new int[]{4, 2, 3, 1}) {
            click("Mapa base");
            assertEquals(type, map.getMapType());
            assertEquals(type != 2, map.isBuildingsEnabled());
        }

        // The camera is moved away first, so that the AMVA button's move to its fixed view can be
        // seen.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        click("AMVA");
        assertEquals("6.2500 -75.5700 10", camera());

        // locate me: the user marker at the device location
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.2);
        here.setLongitude(-75.6);
        // The locate button is expected to read the position from GPS's last known location, set
        // here.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        click("Ubicarme");
        Marker user = lastMarker();
        assertEquals("Tu ubicación (6.20000 , -75.60000)", user.getTitle() + " " + user.getSnippet());
        // Locating zooms to 14 on the user's position, closer than the AMVA view's 10.
        assertEquals("6.2000 -75.6000 14", camera());
        // with no provider: the location dialog, the marker stays
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        click("Ubicarme");
        // Compared with the app's string resource, so the check holds whatever text the resource
        // holds.
        assertEquals(activity.getString(R.string.locationManagerNull), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The earlier user marker is still the last one, so the failed locate neither removed nor
        // added a marker.
        assertSame(user, lastMarker());

        click("Menú");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w320dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void atA320dpWidthEveryBarButtonAndTheAnimationTimeShowOnOneLine() {
        start(new Intent(app, MapActivity.class));
        // Turns the animation on so its time label is filled before it is measured.
        toggle(menu(), 6).performClick();
        idle();
        String time = ((TextView) activity.findViewById(R.id.textViewHoraAnimacion)).getText().toString();
        assertTrue(time, time.startsWith("Hora animación: "));
        for (String text : new String[] {"Menú", "Capas", "Mapa base", "Ubicarme", "AMVA", time}) {
            TextView view = barView(text);
            // Each text must take one line, and its measured width must fit within the view's
            // width minus padding. Native graphics mode makes text measurement use real font
            // metrics.
            assertTrue(text, view.getLineCount() == 1
                    && view.getPaint().measureText(text) <= view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight());
        }
    }

    @Test
    public void openedFromAnAlertItMarksTheAlertAndHighlightsItsRegion() {
        // the extras NotificationService.showNotification puts (AlertInfo's coordinates are Double)
        Intent intent = new Intent(app, MapActivity.class);
        intent.putExtra("NOTIFICACION_MAPA", true);
        intent.putExtra("UNIDAD_MAPA", "comuna");
        intent.putExtra("NOMBRE_MAPA", "La Candelaria");
        intent.putExtra("VALOR_NOTIFICACION", 20.5);
        intent.putExtra("TIPO_MAPA", "Intensidad");
        intent.putExtra("LATITUD_NOTIFICACION", Double.valueOf(6.25));
        intent.putExtra("LONGITUD_NOTIFICACION", Double.valueOf(-75.57));
        // start idles the looper but leaves the downloads queued, so everything checked next comes
        // from the extras alone.
        start(intent);

        // read before the layers' downloads run: the alert's marker and region are put at once
        Marker alert = lastMarker();
        assertEquals("icono_alerta Ubicación de la alerta (6.25000 , -75.57000)", icon(alert) + " " + alert.getTitle() + " " + alert.getSnippet());
        // The camera centres on the alert's coordinates at zoom 13.
        assertEquals("6.2500 -75.5700 13", camera());
        // the three comunas are drawn after the default layers; only La Candelaria shows
        assertEquals(6, map.getPolygons().size());
        String shown = "";
        for (Polygon comuna : map.getPolygons().subList(3, 6)) {
            shown += comuna.isVisible() + " ";
        }
        // Of the three comunas at indexes 3 to 5, only the first is visible.
        assertEquals("true false false ", shown);
        // The first vertex identifies which comuna outline sits at index 3.
        assertEquals(new LatLng(6.235, -75.585), map.getPolygons().get(3).getPoints().get(0));
    }

    @Test
    public void afterAScrollOfTheLayerMenuTheRadarTogglesTakeOffOnlyEachOther() {
        start(new Intent(app, MapActivity.class));
        ListView list = menu();
        // Row 30 needs a scroll and is turned on first; then Radar Animacion and Radar are turned
        // on. Radar takes off only the animation, so row 30 keeps its state.
        for (int position : new int[] {30, 6, 1}) {
            toggle(list, position).performClick();
            idle();
        }
        assertFalse(toggle(list, 6).isChecked());
        assertTrue(toggle(list, 30).isChecked() && toggle(list, 1).isChecked());
    }

    private String counts() {
        // Markers, ground overlays and polygons, in that order, as one string.
        return map.getMarkers().size() + " " + map.getGroundOverlays().size() + " " + map.getPolygons().size();
    }

    @Test
    public void downloadsRunOffTheUiThreadAndALayerTakenOffBeforeItsDataComesStaysOff() {
        // the screen is up before the default layers' data is in
        start(new Intent(app, MapActivity.class));
        // Right after start only the three default polygons exist; the five markers and the radar
        // overlay wait for their downloads, which run in idle.
        assertEquals("0 0 3", counts());
        idle();
        assertEquals("5 1 3", counts());
        // a row click returns before the download, and a second one takes the layer off before its data comes
        for (int row : new int[] {2, 13, 19, 45}) {
            ListView list = menu();
            View view = row(list, row);
            list.performItemClick(view, row, row);
            assertEquals("5 1 3", counts());
            list.performItemClick(view, row, row);
            idle();
            assertEquals("5 1 3", counts());
        }
        // a basin tapped in place of another before its data comes is not drawn
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(3));
        assertEquals("5 1 3", counts());
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(4));
        idle();
        assertEquals("5 1 4", counts());
        assertEquals(new LatLng(6.156000000000001, -75.625), map.getPolygons().get(3).getPoints().get(0));

        // the animation keeps its frame until the next is in, and shows none once taken off
        ToggleButton animation = toggle(menu(), 6);
        animation.performClick();
        TextView label = activity.findViewById(R.id.textViewHoraAnimacion);
        // Straight after the click, the label is empty and only the radar overlay exists, because
        // the frame's download is still queued.
        assertEquals(" 1", label.getText() + " " + map.getGroundOverlays().size());
        idle();
        String first = label.getText().toString();
        assertTrue(first, first.startsWith("Hora animación: ") && map.getGroundOverlays().get(1).isVisible());
        // One second passes without draining tasks, so the next frame's download stays queued and
        // the first frame remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(first, label.getText().toString());
        assertTrue(map.getGroundOverlays().get(1).isVisible());
        animation.performClick();
        idle();
        // Turning the animation off empties the label and hides the frame overlay, which stays in
        // the list as the second overlay.
        assertEquals(" 2", label.getText() + " " + map.getGroundOverlays().size());
        assertFalse(map.getGroundOverlays().get(1).isVisible());
    }

    private static byte[] geojson(String properties, String geometry) {
        // Wraps one feature, with the given property text and geometry JSON, into a features
        // array. Callers pass raw JSON fragments, so their quotes must already be escaped.
        return ("{\"features\": [{\"type\": \"Feature\", \"properties\": {" + properties + "}, \"geometry\": " + geometry + "}]}")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aTextValueInTheAirFeedsAndAHoleInABasinAreReadAsSuch() {
        String point = "{\"type\": \"Point\", \"coordinates\": [-75.56, 6.2]}";
        // The air feed mixes a text date among the numeric properties, and the window below lists
        // it under its own key.
        StubServer.replaceFile("meteo.example", "/DatosRedAire/app/RedAireAMVA.geojson", geojson(
                "\"Codigo\": \"BEL\", \"Estacion\": \"Bello\", \"Tipo\": \"cuadro\", \"PM10_24H-ICA\": 30, \"PM10_24H-prom\": 12.4, \"PM10_24H-fecha\": \"2024-05-01\"", point));
        StubServer.replaceFile("meteo.example", "/DatosRedAire/txtRedAire/CiudadanosICA.geojson", geojson(
                "\"Codigo\": \"CC-03\", \"Estacion\": \"Bello\", \"Fecha\": \"2024-05-01\", \"PM2.5_CC-ICA\": 30", point));
        // Basin 101 is a polygon with an outer ring and an inner ring, each of four points that
        // close on the first.
        StubServer.replaceFile("meteo.example", "/data/app/cuencas/101.geojson", geojson("\"codigo_estacion\": \"101\"",
                "{\"type\": \"Polygon\", \"coordinates\": [[[-75.589, 6.189], [-75.549, 6.189], [-75.549, 6.229], [-75.589, 6.189]],"
                        + " [[-75.579, 6.199], [-75.559, 6.199], [-75.559, 6.219], [-75.579, 6.199]]]}"));
        start(new Intent(app, MapActivity.class));
        idle();

        List<Marker> air = pick(13);
        assertEquals(1, air.size());
        // The text property appears under its raw key after the numeric rows.
        assertEquals("Bello|Valor ICA:|30 |Concentración Promedio:|12.4 µg/m³|PM10_24H-fecha:|2024-05-01|", window(air.get(0)));
        List<Marker> cloud = pick(19);
        assertEquals(1, cloud.size());
        assertEquals("Bello|Fecha:|2024-05-01|ICA PM2.5:|30 |", window(cloud.get(0)));
        // the basin's second ring is a hole, not a part of its outline
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(3));
        idle();
        // Four points means only the outer ring became the outline; the inner ring was kept out of
        // it.
        assertEquals(4, map.getPolygons().get(3).getPoints().size());
    }
}
