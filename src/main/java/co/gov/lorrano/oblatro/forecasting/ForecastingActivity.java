/*
 * Shows a two-day weather forecast for an area chosen in a selector. Each load builds a JSON URL
 * from the selected position and fetches it on a background AsyncTask. Back on the UI thread,
 * showForecast fills two DayForecastView pages held by a ViewPager with a circle indicator. The
 * area position is saved to activity preferences on stop and restored on create, and loading
 * happens on start, on a new selection and on the update button.
 */
package co.gov.lorrano.oblatro.forecasting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.customcontrols.SelectorControl;
import co.gov.lorrano.oblatro.customcontrols.UpdateControl;
import co.gov.lorrano.oblatro.stations.StationLoader;

import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity para desplegar información de pronostico del clima
 *
 */
public class ForecastingActivity extends Activity implements AdapterView.OnItemSelectedListener
{

    // Ruta base de donde se descargan los json
    String dataPath;

    //Lista con los nombre de cada json
    String[] jsonFiles;

    //0 -> hoy, 1-> mañana
    DayForecastView[] dayViews;

    //Labels de los views para temperatura y fecha
    // Ej: [Hoy, Mañana]
    String[] dayLabels;

    /**
     * Blank labels used before data arrives and when the forecast is older than a day; the order
     * matches dayViews.
     */
    String[] emptyDayLabels;

    SelectorControl areaSelector;

    UpdateControl updateControl;

    SharedPreferences preferences;

    private ViewPager viewPager;
    private ForecastPagerAdapter pagerAdapter;

    @Override
    protected void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        requestWindowFeature ( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.activity_forecasting );

        Resources res = getResources ();

        dayLabels = new String[] {
                res.getString ( R.string.LabelToday ),
                res.getString( R.string.LabelTomorrow )
        };
        emptyDayLabels = new String[] { "", "" };
        areaSelector = (SelectorControl) findViewById ( R.id.selectorControlForecasting );

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource ( this, R.array.ForecastingAreas, R.layout.textview_spinner );
        spinnerAdapter.setDropDownViewResource ( R.layout.dropdownview_spinner );
        areaSelector.setAdapter ( spinnerAdapter );

        // Indexed by the selector position, so its entries must line up with the ForecastingAreas
        // array shown in the selector.
        jsonFiles = res.getStringArray ( R.array.ForecastingJSONS );
        dataPath = getResources().getString ( R.string.StationsDataPath );

        // These two instances are built in code with null attributes; the adapter adds and removes
        // these same views as pages rather than creating new ones.
        dayViews = new DayForecastView[] { new DayForecastView( this, null), new DayForecastView( this, null)};
        pagerAdapter = new ForecastPagerAdapter( this, dayViews, emptyDayLabels );

        viewPager = (ViewPager) findViewById ( R.id.viewPagerTutorial);
        viewPager.setAdapter( pagerAdapter );

        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById( R.id.circlePageIndicatorTutorial );
        circleIndicator.setViewPager( viewPager );

        updateControl = (UpdateControl) findViewById ( R.id.updateControlForecasting );

        preferences = getPreferences( Context.MODE_PRIVATE );
        // The last area is selected before this activity becomes the listener; the first download
        // starts from onStart.
        int lastIndex = preferences.getInt ( "forecastingPosition", 0 );
        areaSelector.setSelection ( lastIndex );

        areaSelector.setOnItemSelectedListener ( this );
    }

    private void loadSelectedForecast ()
    {
        int selected = areaSelector.getSelectedItemPosition();
        // For a jsonFiles entry X the request goes to dataPath followed by "wrfX.json".
        String url = dataPath + "wrf" + jsonFiles[selected] + ".json";
        // The URL is wrapped in a String array, so the raw AsyncTask receives that same array as
        // its params and the cast in doInBackground succeeds.
        new ForecastLoadTask().execute( new String[] { url } );
    }

    /**
     * Expects a "pronostico" array with at least two day objects and a "date" string in yyyy-MM-dd
     * kk:mm form. Any exception, including one from a null jObj, ends the method and leaves the
     * rest of the screen as it was.
     */
    private void showForecast ( JSONObject jObj )
    {

        try {
            JSONArray forecast = jObj.getJSONArray("pronostico");
            String dateString = jObj.getString("date");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm");
            Date date = df.parse(dateString);

            Calendar now = Calendar.getInstance();

            long currentDateTimestamp = now.getTimeInMillis();
            long forecastDateTimestamp = date.getTime();

            long timeDiff = currentDateTimestamp - forecastDateTimestamp;

            // A forecast stamped 25 hours ago gives 90,000,000 ms, which is above DAY_IN_MILLIS of
            // 86,400,000, so the labels are blanked and the control is marked not updated. A
            // forecast stamped 3 hours ago keeps the today and tomorrow labels.
            if (timeDiff > DateUtils.DAY_IN_MILLIS ) {
                setDayLabels ( emptyDayLabels );
                updateControl.setStatusUpdated( false );
            } else {
                setDayLabels( dayLabels );
                updateControl.setStatusUpdated( true );
            }

            dayViews[0].setData(forecast.getJSONObject(0));
            dayViews[1].setData(forecast.getJSONObject(1));
            updateControl.setDate ( date );

        } catch ( Exception e) {
            return;
        }
    }

    private void setDayLabels( String[] dayLabels ) {
        // Both the adapter titles and the visible day text change, because instantiateItem copies
        // the title into a page each time that page is added again.
        pagerAdapter.dayTitles = dayLabels;
        dayViews[0].setDay( dayLabels[0] );
        dayViews[1].setDay( dayLabels[1] );
    }

    // Metodos de UI
    public void onBack ( View v )
    {
        finish ();
    }
    public void onClickUpdate ( View v ) {
        loadSelectedForecast ();
    }
    public void onClickTemperatureCompound ( View v ) {
    }

    public void onClickPrecipitationCompound ( View v ) {
    }

    @Override
    protected void onStart ()
    {
        super.onStart ();
        loadSelectedForecast();
    }

    @Override
    protected void onStop ()
    {
        super.onStop ();

        SharedPreferences.Editor editor = preferences.edit ();
        // Uses the same key that onCreate reads; commit writes synchronously.
        editor.putInt ( "forecastingPosition", areaSelector.getSelectedItemPosition () );
        editor.commit ();
    }

    @Override
    public void onItemSelected ( AdapterView<?> parent, View view, int position, long id )
    {
        loadSelectedForecast ();
    }

    @Override
    public void onNothingSelected ( AdapterView<?> parent )
    {

    }

    private class ForecastLoadTask extends AsyncTask
    {

        protected JSONObject fetchJson ( String ... params )
        {
            return StationLoader.fetchJsonObject( params[0] );
        }

        /**
         * Runs on the UI thread after the download, so showForecast may touch views.
         */
        protected void applyResult ( JSONObject result )
        {
            showForecast( result );
        }

        @Override
        protected Object doInBackground ( Object[] params )
        {
            return fetchJson ( ( String[] ) params );
        }

        @Override
        protected void onPostExecute ( Object obj )
        {
            applyResult ( ( JSONObject ) obj );
        }
    }

    /**
     * Serves a fixed array of prebuilt page views. The view instance is itself the page key, so
     * isViewFromObject compares by identity.
     */
    public class ForecastPagerAdapter extends PagerAdapter {

        private final DayForecastView[] dayViews;
        private String[] dayTitles;

        public ForecastPagerAdapter( Context context, DayForecastView[] dayViews, String[] dayTitles ) {
            this.dayViews = dayViews;
            this.dayTitles = dayTitles;
        }

        @Override
        public int getCount() {
            return dayViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle( int position ) {
            return dayTitles[position];
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(dayViews[position], 0);
            // The text comes from the current title array, so a page recreated after setDayLabels
            // shows the newer labels.
            dayViews[position].setDay( getPageTitle(position) );

            return dayViews[position];
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((RelativeLayout) object);
        }

        @Override public void startUpdate(View container) {}

        @Override public void finishUpdate(View container) {}

        @Override public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override public Parcelable saveState() { return null; }
    }

}
