/*
 * Shows the splash screen for at least five seconds while a background task refreshes the station
 * database at most once per 24 hours and waits for the location permission, then opens
 * MainActivity. The threads share the volatile fields: StationLoadTask sets dataReady and
 * splashMessage, and the dialogs and onRequestPermissionsResult set permissionStatus and
 * locationGranted. The one-shot timer task polls dataReady every 500 ms before starting
 * nextIntent. The rationale dialogs are posted to the main looper, and their OK buttons request
 * permissions with code 3 for storage and 4 for location, which onRequestPermissionsResult maps
 * back onto the flags.
 */
package co.gov.lorrano.oblatro.splash_screen;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.MainActivity;
import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.database.StationDatabase;
import co.gov.lorrano.oblatro.stations.StationLoader;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity {

    // Declaraciones generales
    private static final String[] blankLabels = { "", "", "", "" };
    Intent nextIntent;
    Context context;
    Timer timer;
    /**
     * dataReady is written by the loader's worker thread and read by the timer thread, and
     * volatile makes that write visible across the two threads. locationGranted decides when the
     * loader's final wait loop may end.
     */
    volatile boolean dataReady = false, locationGranted = false;
    /**
     * permissionStatus is 0 while the storage answer is pending, 1 when it is granted and 2 when
     * it is refused or the dialog is cancelled. splashMessage is -1 for no message; otherwise it
     * holds a string resource id that is passed on to the next screen.
     */
    volatile int permissionStatus = 0, splashMessage = -1;

    // Declaración de permisos
    private final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * storagePermissions takes entries 0 and 3 of permissions, and locationPermissions takes
     * entries 1 and 2, so reordering the permissions array changes both of these groups.
     */
    private final String[] storagePermissions = new String[]{permissions[0], permissions[3]},
            locationPermissions = new String[]{permissions[1], permissions[2]};


    // Función para asignar el flag de datos listos
    public void setDataReady(){
        dataReady = true;
    }

    // Asigna un mensaje que se mostrará en la siguiente pantalla
    public void setSplashMessage(int messageId){
        splashMessage = messageId;
    }

    // Se piden al usuario los permisos requeridos
    public void askPermissions(String[] requiredPermissions, final int REQUEST_CODE){
        // The user's answer arrives later in onRequestPermissionsResult with the same code: 3 from
        // the storage dialog and 4 from the location dialog.
        ActivityCompat.requestPermissions(this, requiredPermissions, REQUEST_CODE);
    }

    // Iniciar mensaje con justificación de permiso de localización
    public void showLocationRationale() {
        // Posting to the main looper builds the dialog on the UI thread whichever thread calls
        // this, and when it is called from onCreate the dialog is shown only after onCreate
        // returns.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable(){
            public void run(){
                // Crear dialogo
                final Dialog dialog = new Dialog(SplashScreenActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Because the dialog is not cancelable, the back key cannot close it, so the user
                // must pick OK or cancel and one of the flags always gets settled.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_error_info);

                // Coger tamaño de la ventana
                Window window = dialog.getWindow();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels, height = metrics.heightPixels;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                // The dialog spans the full screen width and half its height; for example, a
                // 1080×1920 display gives a 1080×960 dialog.
                lp.width = (int)(width * 1.0f);
                lp.height = (int)(height * 0.5f);
                window.setAttributes(lp);

                // Asignar mensaje
                TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_error_info_titulo_textview);
                TextView descriptionTextView = (TextView) dialog.findViewById(R.id.dialog_error_info_descripcion_textview);
                titleTextView.setText("Permisos Ubicación");
                descriptionTextView.setText("Se requiere tu ubicación para visualizar las estaciones " +
                        "más cercanas");

                // Asignar eventos a botones
                Button okButton = (Button) dialog.findViewById(R.id.dialog_error_info_boton_boton_ok);
                Button cancelButton = (Button) dialog.findViewById(R.id.dialog_error_info_boton_boton_cancelar);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Request code 4 routes the answer to the location branch of
                        // onRequestPermissionsResult.
                        askPermissions(locationPermissions, 4);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Finishing here stops both waits: the timer task starts nothing once
                        // isFinishing is true, and the loader's wait loops exit.
                        finish();
                    }
                });

                // Mostrar información
                dialog.show();
            }
        });
    }


    // Iniciar mensaje con justificación de permiso de memoria
    public void showStorageRationale(){
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable(){
            public void run(){
                // Crear dialogo
                final Dialog dialog = new Dialog(SplashScreenActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_error_info);

                // Coger tamaño de la ventana
                Window window = dialog.getWindow();
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels, height = metrics.heightPixels;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                lp.width = (int)(width * 1.0f);
                lp.height = (int)(height * 0.5f);
                window.setAttributes(lp);

                // Asignar mensaje
                TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_error_info_titulo_textview);
                TextView descriptionTextView = (TextView) dialog.findViewById(R.id.dialog_error_info_descripcion_textview);
                titleTextView.setText("Permisos Memoria");
                descriptionTextView.setText("Se requiere escribir datos en la memoria de tu celular " +
                        "para las funcionalidades de compartir el contenido de LORRANO");

                // Asignar eventos a botones
                Button okButton = (Button) dialog.findViewById(R.id.dialog_error_info_boton_boton_ok);
                Button cancelButton = (Button) dialog.findViewById(R.id.dialog_error_info_boton_boton_cancelar);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Request code 3 routes the answer to the storage branch of
                        // onRequestPermissionsResult.
                        askPermissions(storagePermissions, 3);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Status 2 releases the loader's inner wait loop, and the app continues
                        // without storage access.
                        permissionStatus = 2;
                    }
                });

                // Mostrar información
                dialog.show();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, the code runs garbage collection and finalization and
        // tries once more; a second failure propagates out of onCreate.
        try{
            setContentView(R.layout.activity_splash_screen);
        }
        catch(Exception e){
            System.gc();
            System.runFinalization();
            System.gc();
            setContentView(R.layout.activity_splash_screen);
        }

        RelativeLayout splashLayout = (RelativeLayout) findViewById(R.id.splash_screen_layout_id);

        // Verificar permisos
        context = this;
        // Only WRITE_EXTERNAL_STORAGE is checked for storage here; permissions[3] is requested
        // with it but is never checked on its own.
        int storagePermissionStatus = ContextCompat.checkSelfPermission(context, permissions[0]),
                locationPermission1Status = ContextCompat.checkSelfPermission(context, permissions[1]),
                locationPermission2Status = ContextCompat.checkSelfPermission(context, permissions[2]);

        // Verificación de permisos requeridos
        if (storagePermissionStatus != PackageManager.PERMISSION_GRANTED){
            // When both storage and location are missing, both dialogs are posted to the main
            // looper, storage first.
            showStorageRationale();
        }
        else{
            // The permission is already granted, so the loader's inner wait on status 0 is
            // skipped.
            permissionStatus = 1;
        }
        if (locationPermission1Status != PackageManager.PERMISSION_GRANTED ||
                locationPermission2Status != PackageManager.PERMISSION_GRANTED){
            showLocationRationale();
        }
        else{
            locationGranted = true;
        }

        // Timer de 5 segundos
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer thread blocks here after the five seconds until the loader sets
                // dataReady, so the splash lasts the longer of five seconds and the
                // load-plus-permission time.
                while(!dataReady){
                    try{
                        Thread.sleep(500);
                    }
                    catch(Exception e){}
                }
                // The message id travels as an int extra for the next activity to read.
                if (splashMessage != -1){
                    nextIntent.putExtra("co.gov.lorrano.oblatro.splash_screen.SPLASH_MESSAGE", splashMessage);
                }
                // nextIntent is assigned after the timer is scheduled. This works only because the
                // task fires 5 s later. A splash closed meanwhile opens nothing.
                if (!isFinishing())
                    startActivity(nextIntent);
                // The splash finishes even when it starts no activity.
                finish();
            }
        };
        timer = new Timer();
        int TIME_ON_SPLASH = 5000;
        // Timer runs the task once, on its own background thread, 5000 ms after scheduling.
        timer.schedule(task, TIME_ON_SPLASH);

        // Intent para iniciar la siguiente actividad
        nextIntent = new Intent().setClass(this, MainActivity.class);

        // Cargar datos de estaciones en segundo plano
        new StationLoadTask().execute(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timer task not yet started never runs once the splash is gone, and its thread ends.
        timer.cancel();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash_screen, menu);
        return true;
    }


    // Actualiza todos los elementos necesarios al cambiar la configuración de permisos
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 4) {
            // Only the first result is checked: for code 4 that is ACCESS_COARSE_LOCATION, and for
            // code 3 it is WRITE_EXTERNAL_STORAGE.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true;
            } else {
                // Refusing location closes the splash screen, as the rationale's cancel button does.
                locationGranted = false;
                finish();
            }
        }
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionStatus = 1;
            } else {
                // A refusal still sets a non-zero status, which lets the loader leave its inner
                // wait.
                permissionStatus = 2;
            }
        }
    }

    // Tarea para cargar e importar las estaciones en la base de datos, si es necesario
    private class StationLoadTask extends AsyncTask<SplashScreenActivity, Void, Void> implements LocationListener{
        @Override
        protected Void doInBackground(SplashScreenActivity... actys) {

            final SplashScreenActivity activity = actys[0];
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.setDataReady();
                }
            };

            StationDatabase db = null;

            // Creación de base de datos si es necesario y descarga de las estaciones
            try{
                try{
                    // requestSingleUpdate with a null looper delivers callbacks on the calling
                    // thread's looper, so this worker thread needs one. Looper.prepare throws if
                    // the pooled thread already has a looper, and that case is swallowed.
                    Looper.prepare();
                }
                catch(Exception e){}

                LocationManager locationManager = null;
                // Obtención de ubicación; sin permisos se omite
                try{
                    // getSystemService is called on the enclosing activity.
                    locationManager = (LocationManager) getSystemService(context.LOCATION_SERVICE);

                    // Iniciar GPS, network provider y passive provider
                    if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
                    }
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                    }
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                    }
                }
                catch(SecurityException e){
                    locationManager = null;
                }

                if (locationManager != null){
                    locationManager.removeUpdates(this);
                }

                // Verificar fecha de la última actualización
                long MILLIS_24HOURS = 24*60*60*1000;
                SharedPreferences settings = getPreferences(MODE_PRIVATE);
                long dateLastUpdate = settings.getLong("dateLastUpdate", 0);
                long currentDate = new Date().getTime();

                // With no stored date the default 0 gives 0 + 86,400,000 < now, so the import
                // runs. With an update 10 hours ago, last + 24 h is still in the future, so the
                // import is skipped.
                if (dateLastUpdate + MILLIS_24HOURS < currentDate){
                    db = new StationDatabase(actys[0]);
                    String[] stationsUrl = new String[]{
                            getResources().getString(R.string.MeteoOnlyStationsPath),
                            getResources().getString(R.string.MeteoStationsPath),
                            getResources().getString(R.string.LevelStationsPath)};
                    // Types line up with the URLs by index: MeteoOnlyStationsPath goes with "M",
                    // MeteoStationsPath with "M1" and LevelStationsPath with "N".
                    String[] stationsType = new String[]{"M", "M1", "N"};
                    boolean importStatus = StationLoader.importAll(db, stationsUrl, stationsType);
                    // En caso de realizarse correctamente, actualizar fecha de descarga
                    if (importStatus){
                        SharedPreferences.Editor editor = settings.edit();
                        // The date is stored only after a successful import, so a failed import is
                        // tried again on the next launch.
                        editor.putLong("dateLastUpdate", new Date().getTime());
                        editor.commit();
                    }
                    else{
                        // The timer task later passes this message id to MainActivity.
                        activity.setSplashMessage(R.string.MessageNoStations);
                    }

                    db.close();
                }
            }
            catch(Exception e){
                // Los errores de carga se ignoran
            }
            catch(OutOfMemoryError e){
                // Running out of memory does not end the task; it still reaches the permission
                // wait and sets dataReady.
                activity.setSplashMessage(R.string.MessageNoMemory);
            }
            finally{
                // Closes the database when an exception skipped the close inside the try.
                if (db != null)
                    db.close();
            }


            // Blocks until location is granted or the splash closes. While the storage answer is
            // still pending (status 0), the inner loop waits too. Both loops poll every 500 ms.
            while(!locationGranted && !isFinishing()){

                // Esperar por defecto mientras no se autoricen los permisos de localización
                while(permissionStatus == 0 && !isFinishing()){
                    try{
                        Thread.sleep(500);
                    }
                    catch(Exception e){}
                }
                try{
                    Thread.sleep(500);
                }
                catch(Exception e){}

            }
            // Setting this lets the timer task go on to open MainActivity.
            actys[0].setDataReady();
            try{
                // Quits the looper prepared above; any exception, such as myLooper returning null,
                // is swallowed.
                Looper.myLooper().quit();
            }
            catch(Exception e){}
            return null;
        }

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }
}
