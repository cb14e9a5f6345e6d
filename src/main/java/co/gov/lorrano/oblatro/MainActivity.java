/*
 * Runs the home screen. It shows a menu grid built from MenuItems, finds the device's location,
 * picks the nearest station from StationDatabase, and fills the rain/temperature and rain forecast
 * controls with JSON downloaded in background tasks. A position comes either at once in
 * requestLocation from a last known fix, or later through onLocationChanged; both paths end in
 * updateStation, whose two tasks apply their results on the UI thread. Static flags limit how
 * often the location and no-internet dialogs appear. The share action saves a JPEG of the screen
 * and passes its path to TwiterActivity.
 */
package co.gov.lorrano.oblatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import co.gov.lorrano.oblatro.map.MainMenuAdapter;
import co.gov.lorrano.oblatro.about.AboutActivity;
import co.gov.lorrano.oblatro.customcontrols.ActivityProvider;
import co.gov.lorrano.oblatro.customcontrols.RainForecstingControl;
import co.gov.lorrano.oblatro.customcontrols.RainTemperatureControl;
import co.gov.lorrano.oblatro.database.StationDatabase;
import co.gov.lorrano.oblatro.stations.StationLoader;
import co.gov.lorrano.oblatro.twitter.TwiterActivity;
import co.gov.oblatro.background_service.NotificationService;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the listener for every one-shot location request made in onCreate and
 * requestLocation, so each answer lands in onLocationChanged.
 */
public class MainActivity extends Activity implements LocationListener {
    public static boolean splashErrorShown = false;

    /**
     * Set in onCreate and released in onDestroy; requestLocation reads it without a null check.
     */
    LocationManager locationManager;
    /**
     * findNearest returns an array whose elements 0, 3 and 4 are used as station id, city key for
     * the forecast file, and district label.
     */
    StationDatabase stationDatabase;
    RainTemperatureControl rainTemperatureControl;
    RainForecstingControl rainForecastControl;
    TextView districtLabel;

    MainMenuAdapter menuAdapter;

    /**
     * Forces the view to the full display size with EXACTLY specs, lays it out at the origin, and
     * draws it into a new ARGB_8888 bitmap at four bytes per pixel, so a 1080x1920 display needs
     * 8,294,400 bytes; the view's measured size and layout are changed as a side effect.
     */
    public static android.graphics.Bitmap captureView(Context ctx, View view) {

        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        view.measure(View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Maps a city name from the station record to the base name of its forecast JSON file.
     * Matching is exact and case-sensitive, and any unlisted name falls back to the same file as
     * Medellin.
     */
    private String wrfFileForCity(String city) {
        String result = "";
        if (city.equals("Medellin")) {
            result = "wrfmedCentro";
        } else if (city.equals("Envigado")) {
            result = "wrfenvigado";
        } else if (city.equals("Itagui")) {
            result = "wrfitagui";
        } else if (city.equals("Bello")) {
            result = "wrfbello";
        } else if (city.equals("La estrella")) {
            result = "wrflaestrella";
        } else if (city.equals("Sabaneta")) {
            result = "wrfsabaneta";
        } else if (city.equals("Barbosa")) {
            result = "wrfbarbosa";
        } else if (city.equals("Caldas")) {
            result = "wrfcaldas";
        } else if (city.equals("Copacabana")) {
            result = "wrfcopacabana";
        } else if (city.equals("Girardota")) {
            result = "wrfgirardota";
        } else if (city.equals("Palmitas")) {
            result = "wrfpalmitas";
        } else {
            result = "wrfmedCentro";
        }

        return result;
    }

    /**
     * Captures the main layout and writes it as a JPEG at quality 90 into the first existing
     * public folder among Pictures, DCIM and Downloads, then opens TwiterActivity with the file
     * path as an extra. Any failure, from the bitmap to the file, shows one toast and starts no
     * activity.
     */
    private void takeScreenshot() {
        try {
            // Access to root layout:
            View rootLayout = getWindow().findViewById(R.id.RelativeLayoutMain);
            // Capture default screen:
            Bitmap b = captureView(getApplicationContext(), rootLayout);

            // createTempFile appends a unique suffix to this timestamp prefix, so two captures
            // within the same second still get distinct names.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String imageFileName = "JPEG_" + sdf.format(new Date()) + "_";
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!path.exists()) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }
            // If Downloads is missing too, path still points at it and createTempFile throws,
            // which ends in the catch below.
            if (!path.exists()) {
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }
            File imageFile = File.createTempFile(imageFileName, ".jpg", path);
            FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
            // The stream is closed even when compress or flush throws; the exception still reaches
            // the outer catch.
            try {
                b.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
            Intent intent = new Intent(this, TwiterActivity.class);
            intent.putExtra("co.gov.lorrano.oblatro.twitter_image_file", imageFile.getPath());
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Error creando el archivo temporal para guardar la captura de pantalla", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static, so the location dialog appears at most once per process; it is set only after show
     * returns, so a failed show lets a later call try again.
     */
    public static boolean locationDialogShown = false;

    /**
     * Asks the user to open the system location settings. The dialog is not cancelable, so it
     * closes only through Si or No, and Si starts the LOCATION_SOURCE_SETTINGS screen from the
     * given context.
     */
    public static void showLocationDialog(final Context context) {
        if (!locationDialogShown) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(context.getResources().getString(R.string.locationManagerNull));
            dialogBuilder.setCancelable(false);
            DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(
                            "android.settings.LOCATION_SOURCE_SETTINGS"));
                }
            };
            // Errors while building or showing are swallowed and the flag stays false.
            try {
                dialogBuilder.setNegativeButton("No", null);
                dialogBuilder.setPositiveButton("Si", positiveOnClickListener);

                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
                locationDialogShown = true;
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Resolves the string resource and delegates; a null okListener just dismisses the dialog on
     * OK.
     */
    public static void showMessageDialogById(Context context, int messageId, DialogInterface.OnClickListener okListener) {
        showMessageDialog(context, context.getResources().getText(messageId), okListener);
    }

    /**
     * Shows a cancelable one-button dialog; any exception while showing is ignored, so callers get
     * no signal that it failed.
     */
    public static void showMessageDialog(Context context, CharSequence msg, DialogInterface.OnClickListener okListener) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setMessage(msg);
            dialogBuilder.setCancelable(true);
            dialogBuilder.setPositiveButton("OK", okListener);

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Builds both URLs from the StationsDataPath resource. For example, id 25 and city Bello give
     * 25.json and wrfbello.json under that path. Each task updates its own control when it
     * completes, while the district label is set at once.
     */
    private void updateStation(String id, String wrfCity, String district) {
        String stationPath = getResources().getString(R.string.StationsDataPath);
        new StationsTask().execute(new String[]{stationPath + id + ".json"});
        new ForecastTask().execute(new String[]{stationPath + wrfFileForCity(wrfCity) + ".json"});
        districtLabel.setText(district);
    }

    /**
     * A JSON error in the station data leaves the control as it was.
     */
    private void applyStationData(JSONObject result) {
        try {
            rainTemperatureControl.setData(result);
        } catch (JSONException ex) {
        }
    }


    /**
     * Keeps the order of the ids, so the result lines up index by index with MenuItems.icons and
     * activities.
     */
    private String[] resolveStrings(int[] ids) {
        Resources resources = getResources();
        String[] result = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = resources.getString(ids[i]);
        }
        return result;
    }

    /**
     * Tries to get a position now rather than waiting for a callback. It asks for the best enabled
     * fine-accuracy provider, registers one-shot updates and reads last known positions, falling
     * back to network and then passive. Finally it waits one second and reads the best provider
     * again. A missing station record, or one with fewer than five fields, is shown as out of
     * coverage with both controls emptied.
     */
    private void requestLocation() {
        // With neither network nor GPS on, the user is prompted, and the method goes on only if
        // the passive provider, which reuses fixes obtained by other apps, is enabled.
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showLocationDialog(this);
            // Without network and GPS, continue only with the passive provider
            if (!locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                return;
            }
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        String provider = locationManager.getBestProvider(criteria, true);
        // getBestProvider returns null when nothing matches; the literal string "null" is rejected
        // as well.
        if (provider == null || provider.equalsIgnoreCase("null") || !locationManager.isProviderEnabled(provider)) {
            showLocationDialog(this);
        } else {
            // The single update is only a request whose answer arrives later in onLocationChanged,
            // so the last known fix read next may be older.
            locationManager.requestSingleUpdate(provider, this, null);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            // Waits one second so a pending single update can refresh the last known fix, then
            // reads the best provider once more.
            if (location == null) {
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
                location = locationManager.getLastKnownLocation(provider);
            }

            if (location == null)
                Toast.makeText(this, R.string.locationNull, Toast.LENGTH_LONG).show();
            else {
                String[] stationData = stationDatabase.findNearest(location.getLatitude(), location.getLongitude());
                if (stationData == null || stationData.length <= 4) {
                    districtLabel.setText(R.string.label_out_coverage);
                    rainTemperatureControl.showNoData();
                    rainForecastControl.showNoData();
                } else {
                    updateStation(stationData[0], stationData[3], stationData[4]);
                }
            }
        }
    }


    /**
     * Picks entry 0 of the pronostico array when the feed's date falls on today's day of year, and
     * entry 1 otherwise; a feed dated on any other day uses entry 1. Only the day of year is
     * compared, not the year. The date must match yyyy-MM-dd kk:mm, where kk is the hour 1-24. Any
     * parse or JSON error leaves the forecast control unchanged.
     */
    private void applyForecast(JSONObject result) {
        try {
            String date = result.getString("date");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm");
            Date forecastDate = formatter.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(forecastDate);
            JSONObject object;
            Calendar currentDate = Calendar.getInstance();
            if (currentDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                object = result.getJSONArray("pronostico").getJSONObject(0);
                rainForecastControl.setData(object);
            } else {
                object = result.getJSONArray("pronostico").getJSONObject(1);
                rainForecastControl.setData(object);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Only a failed station download calls this; the flag is reset in onCreate, so the warning
     * appears at most once per creation of the screen.
     */
    private void showNoInternetMessage() {
        if (!internetDialogShown) {
            MainActivity.showMessageDialogById(this, R.string.MessageNoInternet, null);
            internetDialogShown = true;
        }
    }

    public void onAboutClick(View arg0) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * The long-press menu on the two weather controls offers the same share action as the options
     * menu.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_twitter_main:
                takeScreenshot();
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts NotificationService, opens the station database, and shows a closing dialog for fatal
     * splash messages. It then builds the layout and menu, requests one-shot updates from each
     * enabled provider, and calls requestLocation right away. An OutOfMemoryError anywhere here is
     * reported by dialog, and the remaining steps are skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            this.startService(new Intent(this, NotificationService.class));
            Intent intent = getIntent();
            stationDatabase = new StationDatabase(this);

            // The splash screen may pass a string id; -1 means no message.
            int id = intent.getIntExtra("co.gov.lorrano.oblatro.splash_screen.SPLASH_MESSAGE", -1);
            // Low memory always closes the screen after OK; missing stations close it only when
            // the database holds no station of type M.
            if ((id == R.string.MessageNoMemory) ||
                    (id == R.string.MessageNoStations && !stationDatabase.hasStationType("M"))) {
                showMessageDialogById(this, id, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                });
            }

            // Must come before setContentView, since Android rejects window features once content
            // has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The catch takes Exception, so an inflation failure thrown as an exception gets one
            // retry after garbage collection; a bare OutOfMemoryError skips the retry and goes to
            // the outer catch.
            try {
                setContentView(R.layout.activity_main);
            } catch (Exception ex) {
                // Try to free memory and recreate the layout:
                java.lang.System.gc();
                java.lang.System.runFinalization();
                java.lang.System.gc();
                setContentView(R.layout.activity_main);
            }

            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // These requests are made before requestLocation so that a fresh position can still
            // arrive in onLocationChanged when no last known fix exists.
            if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
            }
            // Reset for each creation, so a new screen can warn about connectivity again.
            internetDialogShown = false;

            // This code change the title bar backgound color:
            final View titleView = this.getWindow().findViewById(android.R.id.title);
            if (titleView != null) {
                final ViewParent parent = titleView.getParent();
                if (parent != null && parent instanceof View) {
                    ((View) parent).setBackgroundColor(Color.BLUE);
                }
            }

            rainTemperatureControl = (RainTemperatureControl) findViewById(R.id.rainTemperatureControlMain);
            rainForecastControl = (RainForecstingControl) findViewById(R.id.rainForecstingControlMain);
            districtLabel = (TextView) findViewById(R.id.textViewDistrict);
            GridView menuGrid = (GridView) findViewById(R.id.gridViewMainMenuID);

            // The three MenuItems arrays are read by position, so they must have equal length and
            // matching order.
            String[] menuOptions = resolveStrings(MenuItems.titles);
            menuAdapter = new MainMenuAdapter(this, menuOptions, MenuItems.icons, MenuItems.activities);
            menuGrid.setAdapter(menuAdapter);
            menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The clicked cell is cast to ActivityProvider, so every view that
                    // MainMenuAdapter returns must implement it.
                    Intent intent = new Intent(MainActivity.this, ((ActivityProvider) view).getActivityClass());
                    startActivity(intent);
                }

            });

            // A long press on either weather control opens the menu built in onCreateContextMenu.
            registerForContextMenu(rainForecastControl);
            registerForContextMenu(rainTemperatureControl);
            requestLocation();
        } catch (OutOfMemoryError ex) {
            MainActivity.showMessageDialogById(this, R.string.MessageNoMemory, null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Single updates still pending are removed with the screen and the manager is released.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater menuInflater = getMenuInflater();
        // Reuses the main options menu resource; onContextItemSelected acts only on the share item
        // and returns false for the rest.
        menuInflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_twitter_main:
                takeScreenshot();
                return true;
            case android.R.id.home:
                // Navigate up from the Home/Up button
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Downloads the station JSON off the UI thread; onPostExecute runs on the UI thread, where a
     * null result is taken as no connection.
     */
    private class StationsTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return StationLoader.fetchJson(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleStations(result);
        }

        protected void handleStations(JSONObject result) {
            if (result != null) {
                applyStationData(result);
            } else {
                showNoInternetMessage();
            }
        }
    }

    /**
     * Uses fetchJsonObject rather than fetchJson; a null forecast is ignored silently, unlike a
     * null station result.
     */
    private class ForecastTask extends AsyncTask<String, Integer, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            return StationLoader.fetchJsonObject(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleForecast(result);
        }

        protected void handleForecast(JSONObject result) {
            if (result != null) {
                applyForecast(result);
            }
        }
    }

    /**
     * Static, so its value is shared by all instances; showNoInternetMessage reads and sets it,
     * and onCreate resets it.
     */
    public static boolean internetDialogShown = false;

    @Override
    public void onLocationChanged(Location location) {
        // Called for each one-shot update requested in onCreate and requestLocation, so the same
        // station may be loaded more than once; a record with five or more fields reloads both
        // controls, while a shorter one leaves the screen as it is.
        String[] stationData = stationDatabase.findNearest(location.getLatitude(), location.getLongitude());
        if (stationData.length > 4) {
            updateStation(stationData[0], stationData[3], stationData[4]);
        }
    }

    /**
     * Provider changes are not tracked here; requestLocation checks the enabled state itself on
     * each call.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
