/*
 * Runs a background polling loop that warns about heavy rain near the device. Every cycle runs on
 * pollThread: it finds a location into latitude and longitude, fetches alert data for those
 * coordinates, and keeps the highest-intensity and highest-accumulation station in intensityAlert
 * and accumulatedAlert. An alert is posted when intensity reaches 15 or accumulation reaches 45
 * for a station not yet flagged. A "rain dissipated" notice follows when that station's value
 * falls back near zero. Per-station flags in SharedPreferences stop repeats between cycles. The
 * cycle then removes location listeners and reposts itself after 300000 ms until onDestroy quits
 * the thread.
 */
package co.gov.oblatro.background_service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.mapactivity.MapActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    /**
     * Fetched lazily at the start of each cycle and set back to null at its end and in onDestroy;
     * findLastLocation gets its own manager and does not use this field.
     */
    private LocationManager locationManager = null;

    /**
     * Set in onCreate; showNotification depends on it.
     */
    NotificationManager notificationManager;

    /**
     * Null until the first fix; a later cycle that finds no location leaves the previous
     * coordinates in place.
     */
    Double latitude;
    Double longitude;

    /**
     * Reused across cycles. processAlerts sets each value to 0 before reading its array, so an
     * empty array keeps the previous cycle's name with the value 0.
     */
    AlertInfo intensityAlert = new AlertInfo();

    /**
     * Same reuse rule as intensityAlert, applied to the accumulation array.
     */
    AlertInfo accumulatedAlert = new AlertInfo();

    Location lastLocation = null;
    LocationManager systemLocationManager = null;

    /**
     * Read once at construction and used by showNotification to pick the notification-building
     * path.
     */
    int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Started in onCreate and quit in onDestroy; its looper runs every poll cycle.
     */
    HandlerThread pollThread = new HandlerThread("RainWatchService");

    /**
     * Both listeners are passed to removeUpdates at the end of every cycle and in onDestroy.
     */
    SingleLocationListener[] locationListeners = new SingleLocationListener[]{
            new SingleLocationListener(LocationManager.GPS_PROVIDER),
            new SingleLocationListener(LocationManager.NETWORK_PROVIDER),
    };


    private void updateCoordinates(){
        // Coordinates change only when a location is found. Permission, provider and any other
        // failures are logged or swallowed so the poll cycle goes on.
        try {
            Location bestLocation = findLastLocation ();
            if(bestLocation != null){
                latitude = bestLocation.getLatitude ();
                longitude = bestLocation.getLongitude ();

            }
        } catch (java.lang.SecurityException ex) {
            Log.i("RainWatchService", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("RainWatchService", "network provider does not exist, " + ex.getMessage());
        } catch (OutOfMemoryError err){

        } catch (Exception e){

        }

    }

    private void initializeLocationManager() {
        Log.e("RainWatchService", "initializeLocationManager");
        // The field is nulled at the end of each cycle, so this fetches the service again every
        // cycle.
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

    }


    public Location findLastLocation() {
        Location last = null;
        SingleLocationListener listener;
        LocationManager manager = (LocationManager) this.getSystemService(
                Context.LOCATION_SERVICE);
        // Low accuracy lets getBestProvider return a coarse provider; passing true restricts it to
        // enabled ones, and null from it ends the lookup.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        // using the criteria, find the provider
        String provider = manager.getBestProvider(criteria, true);
        if (provider == null) {
            return null;
        }
        if (!manager.isProviderEnabled(provider)) {
            return null;
        }
        // The string here only labels the listener's log line and its starting Location; the
        // request goes to provider. requestSingleUpdate with a null looper delivers on the calling
        // thread, which is pollThread during a cycle.
        listener = new SingleLocationListener("network");
        manager.requestSingleUpdate(provider, listener, null);
        // The result always comes from getLastKnownLocation; the listener's own recorded fix is
        // never read here.
        last = manager.getLastKnownLocation(provider);
        // Fallback order is GPS, then network, then passive, each tried only while no location has
        // been found and only if enabled.
        if (last == null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            listener = new SingleLocationListener(LocationManager.GPS_PROVIDER);
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
            last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (last == null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            listener = new SingleLocationListener(LocationManager.NETWORK_PROVIDER);
            manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, null);
            last = manager.getLastKnownLocation (LocationManager.NETWORK_PROVIDER);
        }
        if (last == null && manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            listener = new SingleLocationListener(LocationManager.PASSIVE_PROVIDER);
            manager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, listener, null);
            last = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        if (last == null) {
            try {
                // The sleep holds pollThread, so no listener callback runs during it; the re-read
                // only sees a fix the provider cached meanwhile.
                Thread.sleep(1000);
            } catch (Exception e) {
                // ignore it
            }
            last = manager.getLastKnownLocation(provider);
        }
        if (manager != null) {
            // removeUpdates receives the listener from the last request made above.
            manager.removeUpdates(listener);
        }
        return last;
    }

    /**
     * keys and values are parallel lists, and index i of one pairs with index i of the
     * other. get() blocks until the task finishes. Any failure, including interruption, returns
     * null, which processAlerts ignores.
     */
    public JSONObject fetchAlerts(Double latitude, Double longitude){

        JSONObject myResponse = null;
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        keys.add("latitud");
        keys.add("longitud");
        keys.add("plataforma");

        // String.valueOf writes the Double in decimal form, e.g. 4.6097 becomes "4.6097".
        values.add(String.valueOf(latitude));
        values.add(String.valueOf(longitude));
        values.add("android");

        AlertsFetchTask alertsFetchTask = new AlertsFetchTask(keys, values);
        try {
            // The task receives two arguments, the endpoint and the method, and get() holds
            // pollThread until the response arrives.
            myResponse = alertsFetchTask.execute("https://rainwatch.example/data/rainwatch_app/getAlerts/getAlert.php", "GET").get();
        }catch (Exception e){
            myResponse = null;
        }

        return  myResponse;
    }

    public void showNotification(int idnot, String titulo, String mensaje, Class clase, int icono, AlertInfo alertInfo){

        try {

            Intent notIntent = new Intent().setClass(getBaseContext(), MapActivity.class);
            notIntent.putExtra("NOTIFICACION_MAPA", true);
            notIntent.putExtra("UNIDAD_MAPA", alertInfo.getUnit());
            notIntent.putExtra("NOMBRE_MAPA", alertInfo.getName());
            notIntent.putExtra("VALOR_NOTIFICACION", alertInfo.getValue());
            notIntent.putExtra("TIPO_MAPA", alertInfo.getType());
            notIntent.putExtra("LATITUD_NOTIFICACION", alertInfo.getLatitude());
            notIntent.putExtra("LONGITUD_NOTIFICACION", alertInfo.getLongitude());

            // Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one
            // PendingIntent whose extras are replaced by the latest call.
            PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if(sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                Notification notification = new Notification(icono, mensaje, 0);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
                builder.setContentIntent(pendingIntent)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(titulo)
                        .setContentText(mensaje);
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(idnot, notification);
            } else {
                // From Honeycomb on, the notification sets sound, auto-cancel and a red light on 3
                // s and off 3 s. The vibrate array is a wait of 1 s, then alternating 1 s buzzes
                // and 1 s pauses.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                Uri notSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Notification notification = builder
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(icono)
                        .setTicker("RainWatch - Notificaciones")
                        .setAutoCancel(true)
                        .setContentTitle(titulo)
                        .setLights(Color.RED, 3000, 3000)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(new long[] { 1000L, 1000L, 1000L, 1000L, 1000L })
                        .setSound(notSound)
                        .setContentText(mensaje)
                        .build();
                // A fresh random idnot per call means each notification is posted separately
                // instead of replacing an earlier one.
                notificationManager.notify(idnot, notification );
            }

        }catch (Exception e){

        }

    }

    public void processAlerts(JSONObject myResponce) throws JSONException{

        // On a null response the alert objects keep the previous cycle's values, and the caller
        // evaluates them again; the per-station flags stop duplicates.
        if(myResponce == null)
            return;

        // A missing "int" or "acu" key throws JSONException, which reaches the polling runnable's
        // catch.
        JSONArray arrayInt = myResponce.getJSONArray("int");

        JSONArray arrayAcu = myResponce.getJSONArray("acu");

        double valorInt = 0;
        double valorAcu;
        String unidadInt = "";
        String nombreInt = "";
        String unidadAcu = "", nombreAcu = "";

        double maxInt = Double.NEGATIVE_INFINITY;
        double maxAcu = Double.NEGATIVE_INFINITY;
        intensityAlert.setValue(0);
        accumulatedAlert.setValue(0);
        for(int i = 0; i < arrayInt.length(); i++){

            // Each element is read as a string and parsed again, which works whether it holds an
            // object or JSON text.
            JSONObject c = new JSONObject(arrayInt.getString(i));

            // Strictly greater keeps the first of equal values, and starting at negative infinity
            // makes the first element always win. Example: intensities "3.2", "12.0", "12.0"
            // select the second entry with value 12.0. A non-numeric value throws
            // NumberFormatException, which is not a JSONException.
            if(Double.parseDouble(c.getString("intensidad")) > maxInt){

                intensityAlert.setType("Intensidad");
                intensityAlert.setUnit(c.getString("unidad"));
                intensityAlert.setName(c.getString("nombre"));
                intensityAlert.setValue(Double.parseDouble(c.getString("intensidad")));
                // The stored coordinates are the device's, not the station's.
                intensityAlert.setLatitude(latitude);
                intensityAlert.setLongitude(longitude);

                unidadInt = c.getString("unidad");
                nombreInt = c.getString("nombre");
                valorInt =  Double.parseDouble(c.getString("intensidad"));

                maxInt = Double.parseDouble(c.getString("intensidad"));

            }

        }
        // Zona de codigo para obtener el valor y codigo de la estacion pluviometrica con acumulado mayor
        valorAcu = 0;
        // Same maximum search as the intensity loop, over "acumulado".
        for(int i = 0; i < arrayAcu.length(); i++){

            JSONObject c = new JSONObject(arrayAcu.getString(i));

            if(Double.parseDouble(c.getString("acumulado")) > maxAcu){

                accumulatedAlert.setType("Acumulado");
                accumulatedAlert.setUnit(c.getString("unidad"));
                accumulatedAlert.setName(c.getString("nombre"));
                accumulatedAlert.setValue(Double.parseDouble(c.getString("acumulado")));
                accumulatedAlert.setLatitude(latitude);
                accumulatedAlert.setLongitude(longitude);

                unidadAcu = c.getString("unidad");
                nombreAcu = c.getString("nombre");
                valorAcu =  Double.parseDouble(c.getString("acumulado"));

                maxAcu = Double.parseDouble(c.getString("acumulado"));

            }

        }
        // The local copies feed only these log lines; callers read the AlertInfo fields.
        Log.v ("unidadInt", unidadInt);
        Log.v ("nombreInt", nombreInt);
        Log.v ("valorInt", String.valueOf(valorInt));
        Log.v("unidadAcu", unidadAcu);
        Log.v ("nombreAcu", nombreAcu);
        Log.v ("valorAcu", String.valueOf(valorAcu));

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The thread must be started before getLooper, which otherwise returns null and breaks the
        // Handler constructor.
        pollThread.start();
        final Handler handler = new Handler(pollThread.getLooper());
        // First run is 300000 ms after onCreate. The Handler belongs to pollThread, so all
        // polling runs there, off the main thread.
        handler.postDelayed (new Runnable() {
            @Override
            public void run() {

                String intTitle, accTitle;
                String intText, accText, accIntText;
                int intNotifId, accNotifId, accIntNotifId;

                // Order per cycle: location service, coordinates, fetch, selection of maxima, then
                // notification decisions.
                initializeLocationManager();

                updateCoordinates();

                try {

                    JSONObject alerts = fetchAlerts(latitude, longitude);

                    processAlerts(alerts);

                    Random rand = new Random();

                    // Three ids per cycle, one per kind of notification; they may be negative or
                    // collide, and a dissipation notice never replaces the alert it follows.
                    intNotifId = rand.nextInt();
                    accNotifId = rand.nextInt();
                    accIntNotifId = rand.nextInt();

                    intTitle = "RainWatch - Alerta " + intensityAlert.getType();
                    accTitle = "RainWatch - Alerta " + accumulatedAlert.getType();
                    intText = "Lluvias de intensidad de " + intensityAlert.getValue() + "mm/h en " + intensityAlert.getName();
                    accText = "Lluvias de acumulado alto: " + accumulatedAlert.getValue() + "mm en las \u00faltimas 3 horas en " + accumulatedAlert.getName();
                    accIntText = "Lluvias de acumulado alto: " + accumulatedAlert.getValue() + "mm e intensidad de " + intensityAlert.getValue() + "mm/hr en " +  accumulatedAlert.getName();

                    Log.v("idnot", String.valueOf(intNotifId));
                    Log.v("titulo", intTitle);
                    Log.v("mensaje", intText);
                    Log.v("icono", String.valueOf(R.drawable.app_icon));

                    // Key "Intensidad" or "Acumulado" plus the station name is true while that
                    // station has an active alert, and is removed when it dissipates.
                    SharedPreferences sharedPreferences = getSharedPreferences("userSettingsNotification", Context.MODE_PRIVATE);

                    boolean activateIntensity;
                    // Activation needs intensity at least 15 and no flag. Example: 18.5 at a
                    // station whose flag is absent activates; the same value next cycle does not,
                    // because the flag is then set.
                    if(intensityAlert != null &&(intensityAlert.getValue() >= 15) &&
                            !sharedPreferences.getBoolean("Intensidad" + intensityAlert.getName(), false))
                        activateIntensity = true;
                    else
                        activateIntensity = false;
                    boolean desactivateIntensity;
                    // Deactivation needs a flagged station and a value within 0.1 of zero, which
                    // includes the 0 left by an empty array.
                    if(intensityAlert != null && (-0.1 <= intensityAlert.getValue() && intensityAlert.getValue() <= 0.1) &&
                            sharedPreferences.getBoolean("Intensidad" + intensityAlert.getName(), false))
                        desactivateIntensity = true;
                    else
                        desactivateIntensity = false;
                    boolean activateAcum;
                    // Same rule as intensity, with a threshold of 45.
                    if(accumulatedAlert != null && (accumulatedAlert.getValue() >= 45) &&
                            !sharedPreferences.getBoolean("Acumulado" + accumulatedAlert.getName(), false))
                        activateAcum = true;
                    else
                        activateAcum = false;
                    boolean desactivateAcum;
                    if(accumulatedAlert != null && (-0.1 <= accumulatedAlert.getValue() && accumulatedAlert.getValue() <= 0.1) &&
                            sharedPreferences.getBoolean("Acumulado" + accumulatedAlert.getName(), false))
                        desactivateAcum = true;
                    else
                        desactivateAcum = false;

                    SharedPreferences.Editor editor;
                    // Only one of these three branches runs per cycle. The combined alert uses
                    // intensityAlert for the intent extras but the accumulation station's name in
                    // its text.
                    if(activateIntensity && activateAcum) {
                        showNotification(accIntNotifId, "RainWatch - Alerta Intensidad/Acumulado", accIntText, MapActivity.class, R.drawable.app_icon, intensityAlert);
                        if(sharedPreferences != null) {
                            editor = sharedPreferences.edit();
                            editor.putBoolean("Intensidad" + intensityAlert.getName(), true);
                            editor.putBoolean("Acumulado" + accumulatedAlert.getName(), true);
                            editor.commit();
                        }
                    }else if (activateIntensity) {
                        showNotification(intNotifId, intTitle, intText, MapActivity.class, R.drawable.app_icon, intensityAlert);
                        if(sharedPreferences != null) {
                            editor = sharedPreferences.edit();
                            editor.putBoolean("Intensidad" + intensityAlert.getName(), true);
                            editor.commit();
                        }
                    }else if(activateAcum){
                        showNotification(accNotifId, accTitle, accText, MapActivity.class, R.drawable.app_icon, accumulatedAlert);
                        if(sharedPreferences != null) {
                            editor = sharedPreferences.edit();
                            editor.putBoolean("Acumulado" + accumulatedAlert.getName(), true);
                            editor.commit();
                        }
                    }

                    SharedPreferences.Editor editorDesaparicion;
                    // This chain is independent of the activation chain, so one cycle can post an
                    // intensity alert and an accumulation dissipation together.
                    if(desactivateIntensity && desactivateAcum){
                        String desaTx = "La lluvia se disip\u00f3 en " + intensityAlert.getName();
                        showNotification(accIntNotifId, "RainWatch - Alerta Intensidad/Acumulado", desaTx, MapActivity.class, R.drawable.app_icon, intensityAlert);
                        if(sharedPreferences != null) {
                            editorDesaparicion = sharedPreferences.edit();
                            editorDesaparicion.remove("Intensidad" + intensityAlert.getName());
                            editorDesaparicion.remove("Acumulado" + accumulatedAlert.getName());
                            editorDesaparicion.commit();
                        }
                    }else if (desactivateIntensity){
                        String desaTx = "La lluvia se disip\u00f3 en " + intensityAlert.getName();
                        showNotification(intNotifId, intTitle, desaTx, MapActivity.class, R.drawable.app_icon, intensityAlert);
                        if(sharedPreferences != null) {
                            editorDesaparicion = sharedPreferences.edit();
                            editorDesaparicion.remove("Intensidad" + intensityAlert.getName());
                            editorDesaparicion.commit();
                        }
                    }else if (desactivateAcum){
                        String desaTx = "La lluvia se disip\u00f3 en " + accumulatedAlert.getName();
                        showNotification(accNotifId, accTitle, desaTx, MapActivity.class, R.drawable.app_icon, accumulatedAlert);
                        if(sharedPreferences != null) {
                            editorDesaparicion = sharedPreferences.edit();
                            editorDesaparicion.remove("Acumulado" + accumulatedAlert.getName());
                            editorDesaparicion.commit();
                        }
                    }

                }catch (JSONException e){
                    // Exceptions from the fetch, parsing or notification steps are logged here,
                    // and the cycle still reaches cleanup and rescheduling.
                    Log.v("error alertas", String.valueOf(e.getMessage()));
                }catch (Exception e){
                    Log.v("error alertas", String.valueOf(e.getMessage()));
                }finally {

                    try{
                        if (locationManager != null){

                            if (locationManager != null) {
                                // Each listener is removed on its own, so one failure does not
                                // skip the other.
                                for (int i = 0; i < locationListeners.length; i++) {
                                    try {
                                        locationManager.removeUpdates(locationListeners[i]);
                                    } catch (Exception ex) {
                                        Log.i("RainWatchService", "fail to remove location listners, ignore", ex);
                                    }
                                }
                            }
                            // Nulling forces initializeLocationManager to fetch the service again
                            // next cycle.
                            locationManager = null;
                        }
                    }catch (Exception e){

                    }

                }

                // The next run starts 300000 ms after this one ends, so the period is five minutes
                // plus the cycle's own time. After pollThread quits, the post is dropped.
                handler.postDelayed (this,300000);

            }
        }, 300000);

    }

    @Override
    public void onDestroy() {
        Log.e("RainWatchService", "onDestroy");
        super.onDestroy();
        // Quitting the looper drops the pending poll runnable, so no later cycle runs.
        pollThread.quit();
        try{
            if (locationManager != null){

                if (locationManager != null) {
                    for (int i = 0; i < locationListeners.length; i++) {
                        try {
                            locationManager.removeUpdates(locationListeners[i]);
                        } catch (Exception ex) {
                            Log.i("RainWatchService", "fail to remove location listners, ignore", ex);
                        }
                    }
                }
                locationManager = null;
            }
        }catch (Exception e){

        }
    }


    @Override
    public void onStart(Intent intent, int startid) {
        Log.d("RainWatchService", "onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("RainWatchService", "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then starts a fresh 300000 ms delay.
        return START_STICKY;
    }

    /**
     * Keeps the latest fix in its own Location, created with the provider name and overwritten by
     * set on each update; the status callbacks only log.
     */
    private class SingleLocationListener implements LocationListener {

        Location lastLocation;
        public SingleLocationListener(String provider){
            Log.e("RainWatchService", "LocationListener " + provider);
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Log.e("RainWatchService", "onLocationChanged: " + location);
            // set copies the fields of the new fix into the existing object rather than keeping
            // the passed reference.
            lastLocation.set(location);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e("RainWatchService", "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e("RainWatchService", "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    }

}
