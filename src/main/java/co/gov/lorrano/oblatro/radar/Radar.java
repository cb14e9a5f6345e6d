/*
 * Shows the radar image for the area picked in a selector inside a zoomable WebView, as a jpeg
 * still or, when the animation box is checked, as a gif. The address is basePath plus the
 * radarFiles entry at the selector position plus the extension, and showFrame and saveCurrentFrame
 * build it the same way. A long press on the web view or the options menu starts SaveImageTask.
 * That task downloads the same address to the app's external pictures directory off the UI thread
 * and reports the outcome in a toast.
 */
package co.gov.lorrano.oblatro.radar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Picture;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.customcontrols.SelectorControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

public class Radar extends Activity
        implements WebView.PictureListener, AdapterView.OnItemSelectedListener {

    private int frameIndex = 0;
    /**
     * doInBackground runs the download on a worker thread, and onPostExecute shows the returned
     * message on the UI thread.
     */
    private class SaveImageTask extends AsyncTask {
        protected String saveInBackground ( String ... params ) {
            return saveCurrentFrame ();
        }
        protected void onSaved ( String result ) {
            showToast ( result );
        }
        @Override
        protected Object doInBackground ( Object[] arg ) {
            return saveInBackground ( ( String[] ) arg );
        }
        @Override
        protected void onPostExecute ( Object result ) {
            onSaved ((String) result);
        }
    }

    String basePath;
    /**
     * Indexed by the selector position, so it must follow the order of the opcionesRadar options.
     */
    String[] radarFiles;

    CheckBox animationCheck;
    SelectorControl areaSelector;

    private String saveCurrentFrame () {
        // Runs on the worker thread and reads the selector and checkbox at that moment, not when
        // the menu item was chosen.
        String path = radarFiles[areaSelector.getSelectedItemPosition ()];
        String extension = "jpeg";
        if(animationCheck.isChecked() ) {
            extension = "gif";
        }
        // The file name is the current time as yyyyMMdd_kkmmss, with kk giving hours 1 to 24. Two
        // saves in the same second get the same name, and the later one overwrites the file.
        Calendar myCal = Calendar.getInstance();
        String dateFormat = "yyyyMMdd_kkmmss";
        String timeStamp = DateFormat.format(dateFormat, myCal.getTime()).toString();
        File targetFile = new File (
                getExternalFilesDir ( Environment.DIRECTORY_PICTURES ),
                timeStamp + "." + extension
        );

        return downloadToFile( basePath+ path + "." + extension, targetFile );
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1. It returns the success text
     * followed by the file path, or the error text if opening, reading or writing throws
     * IOException.
     */
    private String downloadToFile ( String path, File toFile )
    {
        try ( InputStream is = new URL( path ).openStream ();
              FileOutputStream file = new FileOutputStream( toFile ) ) {

            byte[] buffer = new byte[8192];

            int readedCount;

            while ( ( readedCount = is.read ( buffer ) ) != -1 ) {
                file.write( buffer, 0, readedCount );
            }

            file.flush ();
            file.close ();

            return getResources ().getString ( R.string.save_image_message ) + toFile.toString ();

        } catch ( IOException e ) {
            return getResources ().getString ( R.string.save_image_error );
        }
    }

    private void showFrame ( int index ) {
        String framePath = radarFiles[index];

        String extension = "jpeg";
        if ( animationCheck.isChecked () ) {
            extension = "gif";
        }
        // For entry X, a checked box gives basePath followed by "X.gif", otherwise "X.jpeg".
        String content = basePath + framePath + "." + extension;

        WebView webView = (WebView) findViewById ( R.id.webViewRadar );
        // With a null base URL the src must already be a full address; width 100% scales the image
        // to the page width.
        webView.loadDataWithBaseURL ( null,
                "<!DOCTYPE html><html><head> <meta name=\"viewport\" " +
                        "content=\"width=device-width, initial-scale=1.0\">" +
                        "</head><body style = \"text-align:center\"><img src=\"" +
                        content + "\" alt=\"pageNo\" width=\"100%\"></body></html>",
                "text/html", "UTF-8", null );

        frameIndex = 0;
    }

    private void showToast ( String content ) {
        Toast.makeText ( this, content, Toast.LENGTH_LONG ).show ();
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );

        requestWindowFeature ( Window.FEATURE_NO_TITLE );

        setContentView ( R.layout.activity_radar );

        radarFiles = getResources ().getStringArray ( R.array.valoresRadar );
        basePath = getResources ().getString ( R.string.PathRadar );

        animationCheck = (CheckBox) findViewById ( R.id.checkBoxAnimation );

        WebView webView = (WebView) findViewById ( R.id.webViewRadar );
        webView.setBackgroundColor ( Color.TRANSPARENT );
        WebSettings settings = webView.getSettings ();
        // Overview mode with a wide viewport starts the page zoomed out to fit the screen, and the
        // built-in controls let the user zoom in.
        settings.setLoadWithOverviewMode ( true );
        settings.setBuiltInZoomControls ( true );
        settings.setUseWideViewPort     ( true );

        areaSelector = (SelectorControl) findViewById ( R.id.selectorControlRadar );
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter
                .createFromResource ( this, R.array.opcionesRadar, R.layout.textview_spinner );
        spinnerAdapter.setDropDownViewResource ( R.layout.dropdownview_spinner );
        areaSelector.setAdapter               ( spinnerAdapter             );
        areaSelector.setOnItemSelectedListener( this                       );

        // Toggling the box reloads the current area, so the page switches between the still and
        // the animated image.
        animationCheck.setOnCheckedChangeListener ( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showFrame( areaSelector.getSelectedItemPosition());
            }
        });

        // A long press on the radar view opens the same radar menu that the options menu inflates.
        registerForContextMenu ( webView );

    }

    public void onRadioButtonClicked(View view) {
    }

    public void onBack ( View view ) {
        finish();
    }

    //region ContextMenu

    @Override
    public void onCreateContextMenu ( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater ();
        inflater.inflate ( R.menu.radar , menu );
    }

    @Override
    public boolean onContextItemSelected ( MenuItem item ) {
        switch ( item.getItemId () ) {
            case R.id.radar_save:
                new SaveImageTask ().execute ( new String[] { "" } );
                return true;
            default:
                return false;
        }
    }

    //endregion

    //region OptionsMenu

    @Override
    public boolean onCreateOptionsMenu ( Menu menu ) {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate ( R.menu.radar , menu );

        return true;
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item ) {
        switch ( item.getItemId () ) {
            case R.id.radar_save:
                new SaveImageTask ().execute ( new String[] { "" } );
                return true;
            case android.R.id.home:
                // Up navigation returns to the parent activity declared for this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected ( item );
        }


    }

    //endregion

    //region AdapterView.OnItemSelectedListener

    @Override
    public void onItemSelected ( AdapterView<?> parent, View view, int position, long id ) {
        showFrame ( position );
    }

    @Override
    public void onNothingSelected (AdapterView<?> parent) {

    }

    //endregion

    //region PictureListener

    @Override
    public void onNewPicture ( WebView view, Picture picture ) {

    }

    //endregion

    @Override
    public void onStart () {
        super.onStart ();
        // Shows the current selection each time the activity becomes visible, so the image is
        // fetched again after returning to the screen.
        showFrame ( areaSelector.getSelectedItemPosition () );
    }

}
