/*
 * Tests NotificationService, which polls the alerts endpoint every five minutes and turns the JSON
 * into notifications and preference flags. Time is advanced by hand. after() idles the main looper
 * for a span, runs due work on the other loopers, and renders the notifications' titles and texts
 * together with the flag keys stored in "userSettingsNotification". serve() replaces the JSON that
 * StubServer returns, so tests can move from crossing a threshold, to dissipation, to combined
 * alerts.
 */
package co.gov.oblatro.background_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import co.gov.lorrano.oblatro.AppTestRunner;
import stubserver.StubServer;

import java.time.Duration;
import java.util.TreeSet;
import java.util.stream.Collectors;

@RunWith(AppTestRunner.class)
public class NotificationServiceTest {

    static final String ALERTS = "/data/rainwatch_app/getAlerts/getAlert.php";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Serves one "int" entry and one "acu" entry for the same comuna, with values given as JSON
     * strings.
     */
    static void serve(String name, String intensity, String accumulated) {
        StubServer.replaceFile("rainwatch.example", ALERTS, ("{\"int\": [{\"intensidad\": \"" + intensity
                + "\", \"unidad\": \"comuna\", \"nombre\": \"" + name + "\"}], \"acu\": [{\"acumulado\": \""
                + accumulated + "\", \"unidad\": \"comuna\", \"nombre\": \"" + name + "\"}]}").getBytes());
    }

    /** The notifications' texts, sorted, and the flags set, once the clock has moved on by time. */
    String after(Duration time) {
        // Idling the main looper advances the shared clock, so the poll thread's timed work
        // becomes due. That thread is then run.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        idlePollThread();
        // Renders "[title: text, ...] [flag keys]". Both parts are sorted, so the result does not
        // depend on posting order, e.g. "[] []" when nothing is shown or stored.
        return shadowOf(manager).getAllNotifications().stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)
                + ": " + n.extras.getString(Notification.EXTRA_TEXT)).sorted().collect(Collectors.toList()) + " "
                + new TreeSet<>(app.getSharedPreferences("userSettingsNotification", Context.MODE_PRIVATE).getAll().keySet());
    }

    /** Runs what is due on the loopers other than the main one: the service polls on its own thread. */
    static void idlePollThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void everyFiveMinutesItFetchesTheAlertsAndNotifiesCrossingsAndDissipation() throws Exception {
        // Grants location permissions and gives every provider the same last location, which is
        // why the query carries 6.25 and -75.57.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(6.25);
        here.setLongitude(-75.57);
        for (String provider : locationManager.getAllProviders()) {
            shadowOf(locationManager).setLastKnownLocation(provider, here);
        }
        // Clears the request log so the counts below cover only this service.
        StubServer.clearRequests();
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        // At 299 s nothing has been fetched or shown, so the first poll waits the full five
        // minutes.
        assertEquals("[] []", after(Duration.ofSeconds(299)));
        assertEquals(0, StubServer.requests().size());

        // the sample: intensity 20.5 (>= 15) and accumulated 12 (< 45) at La Candelaria
        String alert = "RainWatch - Alerta Intensidad: Lluvias de intensidad de 20.5mm/h en La Candelaria";
        // One more second reaches 300 s. The flag key is the alert type followed by the comuna
        // name.
        assertEquals("[" + alert + "] [IntensidadLa Candelaria]", after(Duration.ofSeconds(1)));
        assertEquals("[GET https://rainwatch.example" + ALERTS + "?latitud=6.25&longitud=-75.57&plataforma=android]",
                StubServer.requests().toString());
        // A second poll with unchanged data adds no notification and keeps the flag.
        assertEquals("[" + alert + "] [IntensidadLa Candelaria]", after(Duration.ofMinutes(5)));
        assertEquals(2, StubServer.requests().size());

        serve("La Candelaria", "0", "50");
        // Intensity 0 with accumulated 50 adds an accumulated alert and a dissipation notice, and
        // the flag changes from Intensidad to Acumulado.
        assertEquals("[RainWatch - Alerta Acumulado: Lluvias de acumulado alto: 50.0mm en las \u00faltimas 3 horas en La Candelaria, "
                + "RainWatch - Alerta Intensidad: La lluvia se disip\u00f3 en La Candelaria, " + alert
                + "] [AcumuladoLa Candelaria]", after(Duration.ofMinutes(5)));
        serve("Robledo", "30", "60");
        String shown = after(Duration.ofMinutes(5));
        assertTrue(shown, shown.contains("RainWatch - Alerta Intensidad/Acumulado: Lluvias de acumulado alto: 60.0mm e "
                + "intensidad de 30.0mm/hr en Robledo, "));
        // AcumuladoLa Candelaria stays set even though this response names only Robledo.
        assertTrue(shown, shown.endsWith("[AcumuladoLa Candelaria, AcumuladoRobledo, IntensidadRobledo]"));

        // The first listed notification opens MapActivity, with the Robledo intensity alert and
        // the polled location as extras.
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals("co.gov.lorrano.oblatro.mapactivity.MapActivity true comuna Robledo 30.0 Intensidad 6.25 -75.57",
                map.getComponent().getClassName() + " " + map.getBooleanExtra("NOTIFICACION_MAPA", false) + " "
                + map.getStringExtra("UNIDAD_MAPA") + " " + map.getStringExtra("NOMBRE_MAPA") + " "
                + map.getDoubleExtra("VALOR_NOTIFICACION", 0) + " " + map.getStringExtra("TIPO_MAPA") + " "
                + map.getDoubleExtra("LATITUD_NOTIFICACION", 0) + " " + map.getDoubleExtra("LONGITUD_NOTIFICACION", 0));
    }

    @Test
    public void thePollRunsOnItsOwnThreadWhileTheMainThreadRunsNothing() {
        StubServer.clearRequests();
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        // Only the clock and the non-main loopers advance, so the one request shows that the poll
        // runs on its own looper.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        idlePollThread();
        assertEquals(1, StubServer.requests().size());
    }

    @Test
    public void emptyListsAfterAnAlertReportTheDissipationAndClearTheFlag() {
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        String alert = "RainWatch - Alerta Intensidad: Lluvias de intensidad de 20.5mm/h en La Candelaria";
        assertEquals("[" + alert + "] [IntensidadLa Candelaria]", after(Duration.ofMinutes(5)));
        StubServer.replaceFile("rainwatch.example", ALERTS, "{\"int\": [], \"acu\": []}".getBytes());
        // Empty lists after an alert report the dissipation and remove every flag.
        assertEquals("[RainWatch - Alerta Intensidad: La lluvia se disip\u00f3 en La Candelaria, " + alert + "] []",
                after(Duration.ofMinutes(5)));
    }
}
