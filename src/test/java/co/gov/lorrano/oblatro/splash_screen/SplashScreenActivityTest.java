/*
 * Tests the splash screen's start-up path: permission rationales, the import of three station
 * lists from the stub server into StationDatabase, a once-a-day throttle kept as "dateLastUpdate"
 * in the activity's preferences, and the hand-over Intent to MainActivity, with
 * R.string.MessageNoStations as an int extra when an import failed. waitForNextActivity pumps the
 * main looper until an activity start appears. The two permission tests store a fresh date so
 * nothing is fetched, and run each AsyncTask on its own daemon thread, because the load task there
 * blocks waiting for a location answer.
 */
package co.gov.lorrano.oblatro.splash_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.MainActivity;
import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.database.StationDatabase;
import stubserver.StubServer;

import java.util.List;

@RunWith(AppTestRunner.class)
public class SplashScreenActivityTest {

    /**
     * MESSAGE is the extra key for the message handed to MainActivity; LISTS is the server path to
     * which "M.json" or "N.json" is appended.
     */
    static final String MESSAGE = "co.gov.lorrano.oblatro.splash_screen.SPLASH_MESSAGE", LISTS = "/data/lorrano_app/estaciones";

    static Intent waitForNextActivity(SplashScreenActivity activity) throws InterruptedException {
        // At most 100 polls 200 ms apart (about 20 s); each poll idles the main looper so posted
        // callbacks, including the startActivity call, get to run. Returns null if nothing
        // started.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(200);
        }
        return null;
    }

    static SplashScreenActivity startWithPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // All four permissions are granted up front so no rationale dialog appears and the load
        // goes straight on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @Test
    public void withPermissionsGrantedTheSplashHandsOverToMainActivity() throws Exception {
        StubServer.clearRequests();
        long start = System.currentTimeMillis();
        SplashScreenActivity activity = startWithPermissions();

        Intent next = waitForNextActivity(activity);

        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // -1 is the default, so this asserts that no message extra was put on a clean import.
        assertEquals(-1, next.getIntExtra(MESSAGE, -1));
        // the first run imports the three lists with their types and stores the date
        assertEquals(3, StubServer.requests().size());
        StationDatabase db = new StationDatabase(activity);
        // Each id comes from a different list, and the third column holds that list's type: 202
        // from M, 301 from M1, 102 from N.
        assertEquals("M M1 N", db.getStationById("202")[2] + " " + db.getStationById("301")[2] + " "
                + db.getStationById("102")[2]);
        // The stored millisecond time is at least the start time, so it was written during this
        // run.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getLong("dateLastUpdate", 0) >= start);

        // a run within 24 h fetches nothing
        StubServer.clearRequests();
        assertNotNull(waitForNextActivity(startWithPermissions()));
        assertEquals(0, StubServer.requests().size());
    }

    @Test
    public void aListThatCannotBeFetchedHandsMessageNoStationsShownOnlyWithoutMStations() throws Exception {
        // Removing M.json makes one of the three fetches fail.
        StubServer.replaceFile("lorrano.gov.co", LISTS + "M.json", null);
        SplashScreenActivity activity = startWithPermissions();
        Intent next = waitForNextActivity(activity);

        assertEquals(R.string.MessageNoStations, next.getIntExtra(MESSAGE, -1));
        // After a failed import no date is stored, so the next start tries the import again.
        assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getLong("dateLastUpdate", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.MessageNoStations), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button finishes MainActivity.
        assertTrue(main.isFinishing());

        // "M" stations stored now: the level list's failure is handed over but not shown
        StubServer.restoreFiles();
        StubServer.replaceFile("lorrano.gov.co", LISTS + "N.json", null);
        next = waitForNextActivity(startWithPermissions());
        assertEquals(R.string.MessageNoStations, next.getIntExtra(MESSAGE, -1));
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // The same dialog object is still the latest, so this MainActivity showed no new alert
        // although it got the same message.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutPermissionsTheRationalesShowAndCancellingLocationClosesTheSplash() {
        // the load task then waits for a location answer forever: keep it off the network (import
        // within 24 h) and off the serial executor the other tests share
        RuntimeEnvironment.getApplication().getSharedPreferences("splash_screen.SplashScreenActivity",
                Context.MODE_PRIVATE).edit().putLong("dateLastUpdate", System.currentTimeMillis()).commit();
        // Daemon threads let the JVM exit while a task stays blocked, and keep it off the executor
        // other tests share.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            thread.start();
        });
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The storage rationale is the first dialog shown and location the second; the indices
        // below rely on this order.
        assertEquals("Permisos Memoria Permisos Ubicaci\u00f3n", title(dialogs.get(0)) + " " + title(dialogs.get(1)));
        dialogs.get(0).findViewById(R.id.dialog_error_info_boton_boton_ok).performClick();
        // OK on the storage rationale asks the system for storage permissions with request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Cancel on the location rationale must finish the splash.
        dialogs.get(1).findViewById(R.id.dialog_error_info_boton_boton_cancelar).performClick();
        assertTrue(activity.isFinishing());
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_error_info_titulo_textview)).getText().toString();
    }

    @Test
    public void refusingLocationInTheSystemPromptClosesTheSplashEndsTheLoadTaskAndOpensNothing() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("splash_screen.SplashScreenActivity",
                Context.MODE_PRIVATE).edit().putLong("dateLastUpdate", System.currentTimeMillis()).commit();
        // A one-element array lets the lambda hand the worker thread out for the join below.
        Thread[] worker = new Thread[1];
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            worker[0] = new Thread(task);
            worker[0].setDaemon(true);
            worker[0].start();
        });
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the storage answer stays pending; location is asked for and refused
        ShadowDialog.getShownDialogs().get(1).findViewById(R.id.dialog_error_info_boton_boton_ok).performClick();
        // Answers request code 4, the location request, with both permissions denied, as the
        // system prompt would.
        activity.onRequestPermissionsResult(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertTrue(activity.isFinishing());
        // Waits up to 5 s; the worker must be gone, so refusing location released the blocked load
        // task.
        worker[0].join(5000);
        assertFalse(worker[0].isAlive());
        shadowOf(activity).clearNextStartedActivities(); // the permission prompt
        // Sleeps 6 s to get past the splash's 5 s timer, then checks the timer started no activity
        // after the splash finished.
        Thread.sleep(6000); // past the 5 s timer
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
