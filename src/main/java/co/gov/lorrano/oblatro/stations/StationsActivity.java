/*
 * Shows the latest readings of one station chosen from a list the user keeps: weather values for
 * types "M" and "M1", water-level values for any other type. Three parallel arrays hold ids, names
 * and types, and the names array has one extra last entry that opens StationListActivity, whose
 * result replaces the arrays. Slot 0 can be overwritten by the station nearest the device or by an
 * id passed in the intent. Selecting a station runs loadData, which switches the panel and fetches
 * JSON on a background task that feeds showData. onStop saves the arrays and position to
 * preferences and onCreate restores them.
 */
package co.gov.lorrano.oblatro.stations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.database.StationDatabase;
import co.gov.lorrano.oblatro.customcontrols.RainTemperatureControl;
import co.gov.lorrano.oblatro.customcontrols.SelectorControl;
import co.gov.lorrano.oblatro.customcontrols.UpdateControl;

import java.text.NumberFormat;
import java.util.Date;

import org.json.JSONObject;

public class StationsActivity extends Activity  implements LocationListener, GestureDetector.OnGestureListener, View.OnClickListener, AdapterView.OnItemSelectedListener, RainTemperatureControl.OnRainTemperatureListener {

	/**
	 * Id sent to the plots screen for variables other than "P" on type "M" stations; starts as
	 * "201" and is reset by showData from "codigo_meteorologica" or the station's own id.
	 */
	String meteoCode;

	SharedPreferences preferences;

	/**
	 * Parallel arrays where index i describes one station; stationNames has one more element, the
	 * manage-stations entry, than the other two.
	 */
	String[] stationIds, stationNames, stationTypes;

	ArrayAdapter<String> stationAdapter;

	VariableCompound rain10mCompound, rain1hCompound, rain24hCompound, windCompound, humidityCompound, pressureCompound;

	RainTemperatureControl rainTemperatureControl;

	VariableCompound level30mCompound, level1hCompound, level3hCompound, level24hCompound, level3dCompound, level30dCompound;

	TextView levelTitleView, levelLabelView, levelUnitView;

	ImageView levelImageView;

	/**
	 * Index into the three arrays of the station whose data is shown and saved.
	 */
	int currentStationPosition;

	/**
	 * Set only by requestLocation and released with removeUpdates and null after each use.
	 */
	LocationManager locationManager;

	StationDatabase stationDatabase;

	LinearLayout meteoLayout;
	LinearLayout levelLayout;
	LinearLayout.LayoutParams collapsedLayoutParams;
	LinearLayout.LayoutParams expandedLayoutParams;

	UpdateControl updateControl;

	SelectorControl selectorControl;

	private GestureDetectorCompat gestureDetector;

	public StationsActivity() {

		this.meteoCode = "201";
	}

	private int getWindIconId(double wd) {

		// Maps the direction in degrees to one of the eight compass icons

		String imageName;

		// Negative directions give the generic icon. Any value outside the listed bands, such as
		// 10 or 350 degrees, falls to north; 45 gives "wind_direction_ne" and 200 gives
		// "wind_direction_s".
		if (wd < 0) {

			imageName = "wind_direction";
		}
		else if (wd > 22.5 && wd < 67.5) {

			imageName = "wind_direction_ne";
		}
		else if (wd > 67.5 && wd <= 112.5) {

			imageName = "wind_direction_e";
		}
		else if (wd > 112.5 && wd <= 157.5) {

			imageName = "wind_direction_se";
		}
		else if (wd > 157.5 && wd <= 202.5) {

			imageName = "wind_direction_s";
		}
		else if (wd > 202.5 && wd <= 247.5) {

			imageName = "wind_direction_so";
		}
		else if (wd > 247.5 && wd <= 292.5) {

			imageName = "wind_direction_o";
		}
		else if (wd > 292.5 && wd <= 337.5) {

			imageName = "wind_direction_no";
		}
		else {

			imageName = "wind_direction_n";
		}

		// Resolves the drawable by name at run time; getIdentifier returns 0 when no drawable has
		// that name.
		return this.getResources().getIdentifier(imageName, "drawable", this.getPackageName());
	}

	private void updateLevel(int level) {

		// Zero or negative levels show the no-data text and hide the unit. Positive levels pick an
		// image by band: under 50, under 70, under 85, and the rest. Only the lowest band has a label.
		levelLabelView.setText("");
		if (level <= 0) {

			levelImageView.setImageResource(R.drawable.level);
			levelTitleView.setText(R.string.LabelND);
			levelUnitView.setVisibility(View.INVISIBLE);
		}
		else {

			levelUnitView.setVisibility(View.VISIBLE);
			levelTitleView.setText("" + level);

			// For example, 30 shows level_0 with the level0 text, 60 shows level_1 with no text,
			// and 90 shows level_3.
			if (level < 50) {

				levelImageView.setImageResource(R.drawable.level_0);
				levelLabelView.setText(R.string.level0);
			}
			else if (level < 70) {

				levelImageView.setImageResource(R.drawable.level_1);
			}
			else if (level < 85) {

				levelImageView.setImageResource(R.drawable.level_2);
			}
			else {

				levelImageView.setImageResource(R.drawable.level_3);
			}
		}

	}

	/**
	 * Callback from the rain and temperature control; its icon opens precipitation plots, like
	 * onClickPrecipitationCompound.
	 */
	@Override
	public void onClickIcon() {

		this.startPlots("P");
	}

	public void onClickSearch(View view) {

	}

	@Override
	public void onClickTemperature() {

		this.startPlots("T");
	}

	public void onClickTemperature(View view) {

		this.startPlots("T");
	}

	public void onClickHumidity(View view) {

		this.startPlots("H");
	}

	public void onClickPressure(View view) {

		this.startPlots("Pr");
	}

	public void onClickLevel(View view) {

		this.startPlots("N");
	}

	public void onClickPrecipitationCompound(View view) {

		this.startPlots("P");
	}

	/**
	 * Opens the same plots screen with time option 1 instead of the 0 that startPlots passes.
	 */
	public void onClickPrecipitation24hCompound(View view) {

		this.startPlotsActivity("P", 1);
	}

	public void onClickWind(View view) {

		this.startPlots("V");
	}

	/**
	 * Puts the nearest station into slot 0, reloads the shown station, then releases the location
	 * manager, which requestLocation can leave set when it finds no location.
	 */
	public void onClickUpdate(View view) {

		requestLocation();
		loadData();

		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	public void startPlots(String variable) {

		this.startPlotsActivity(variable, 0);
	}

	public void startPlotsActivity(String variable, int timeOption) {

		Intent intent = new Intent(this, StationPlotsActivity.class);

		// Type "M" stations send meteoCode for every variable except precipitation; all other
		// cases send the id at the selector's current position.
		if (this.stationTypes[this.currentStationPosition].equals("M") && variable != "P") {

			intent.putExtra("co.gov.lorrano.oblatro.stationId", this.meteoCode);
		}
		else {

			intent.putExtra("co.gov.lorrano.oblatro.stationId", this.stationIds[this.selectorControl.getSelectedItemPosition()]);
		}

		intent.putExtra("co.gov.lorrano.oblatro.timeOption", timeOption);
		intent.putExtra("co.gov.lorrano.oblatro.variable", variable);
		this.startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 is the one onClick uses to open the station list; the returned arrays
		// replace the current ones entirely.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			this.stationIds = data.getStringArrayExtra("co.gov.lorrano.oblatro.stationId");
			this.stationNames = data.getStringArrayExtra("co.gov.lorrano.oblatro.stationName");
			this.stationTypes = data.getStringArrayExtra("co.gov.lorrano.oblatro.stationType");

			stationAdapter = new ArrayAdapter<String>(this, R.layout.textview_spinner, this.stationNames);
			stationAdapter.setDropDownViewResource(R.layout.dropdownview_spinner);

			// Saved before and restored after setAdapterWithCount, so the index in use stays the
			// one held before the adapter swap.
			int stationPosition = this.currentStationPosition;
			// The count passed is one less than the number of names, leaving out the trailing
			// manage-stations entry.
			this.selectorControl.setAdapterWithCount(stationAdapter, stationAdapter.getCount() - 1);
			this.currentStationPosition = stationPosition;

			this.selectorControl.setSelection(this.currentStationPosition);
			requestLocation();
		}

		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	public void onBack(View view) {

		finish();
	}

	@Override
	public void onClick(View view) {

		// Passes all three arrays, with the manage entry still in the names, to the station list;
		// the result comes back through onActivityResult with request code 1.
		Intent intent = new Intent(this, StationListActivity.class);

		intent.putExtra("co.gov.lorrano.oblatro.stationId", this.stationIds);
		intent.putExtra("co.gov.lorrano.oblatro.stationName", this.stationNames);
		intent.putExtra("co.gov.lorrano.oblatro.stationType", this.stationTypes);

		this.startActivityForResult(intent, 1);
	}

	/**
	 * Fetches one station's JSON in doInBackground and passes it to showData in onPostExecute on
	 * the UI thread; only the first path given to execute is used.
	 */
	private class LoadStationDataTask extends AsyncTask<String, Void, JSONObject> {

		protected JSONObject fetchData(String... path) {

			return StationLoader.fetchJson(path[0]);

		}

		protected void onDataLoaded(JSONObject data) {

			showData(data);
		}

		// Put this into the background thread
		@Override
		protected JSONObject doInBackground(String... params) {

			return fetchData(params);
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			onDataLoaded(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// If inflating the layout throws, runs garbage collection and finalization once and
		// retries; a second failure is not caught.
		try {

			this.setContentView(R.layout.activity_stations);
		}
		catch (Exception e) {

			System.gc();
			System.runFinalization();
			System.gc();

			this.setContentView(R.layout.activity_stations);
		}

		// Gets the database
		stationDatabase = new StationDatabase(this);

		meteoLayout = (LinearLayout)findViewById(R.id.LinearLayoutMeteo);
		levelLayout = (LinearLayout)findViewById(R.id.LinearLayoutLevel);
		collapsedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0);
		expandedLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8);

		this.preferences = this.getPreferences(Context.MODE_PRIVATE);

		// Lists are stored as ";"-joined strings. The manage-stations label is appended to the
		// names so it becomes the last selector entry, and a name containing ";" would split into
		// extra entries.
		String manageStationsString = this.getResources().getString(R.string.LabelManageStations);
		this.stationIds = this.preferences.getString("stationId", "201").split(";");
		this.stationNames = (this.preferences.getString("stationsName", "Medellín - Estadio\nTorre LORRANO") + ";" + manageStationsString).split(";");
		this.stationTypes = this.preferences.getString("stationType", "M").split(";");
		this.currentStationPosition = this.preferences.getInt("actualStationPosition", 0);

		// Any length mismatch resets all three arrays to the single default station. For example,
		// ids "201;305", names "A;B" and types "M;N" give 2 ids, 3 names and 2 types, which
		// passes.
		if (this.stationIds.length != this.stationNames.length - 1 || this.stationIds.length != this.stationTypes.length) {

			this.stationIds = new String[] { "201" };
			this.stationNames = new String[] { "Medellín - Estadio\nTorre LORRANO", manageStationsString };
			this.stationTypes = new String[] { "M" };
		}

		// A saved position past the last station falls back to the first one.
		if (this.currentStationPosition >= this.stationIds.length) {

			this.currentStationPosition = 0;
		}

		// Gets the controls
		this.rain10mCompound = (VariableCompound)this.findViewById(R.id.variableCompoundRain10m);
		this.rain1hCompound = (VariableCompound)this.findViewById(R.id.variableCompoundRain1h);
		this.rain24hCompound = (VariableCompound)this.findViewById(R.id.variableCompoundRain24h);
		this.windCompound = (VariableCompound)this.findViewById(R.id.variableCompoundWind);
		this.humidityCompound = (VariableCompound)this.findViewById(R.id.variableCompoundHumidity);
		this.pressureCompound = (VariableCompound)this.findViewById(R.id.variableCompoundPresure);
		this.rainTemperatureControl = (RainTemperatureControl)this.findViewById(R.id.rainTemperatureControlStations);
		this.rainTemperatureControl.setOnRainTemperatureListener(this);
		this.rainTemperatureControl.setHeaderHighlighted(false);

		this.level30mCompound = (VariableCompound)this.findViewById(R.id.variableCompoundLevel30m);
		this.level1hCompound = (VariableCompound)this.findViewById(R.id.variableCompoundLevel1h);
		this.level3hCompound = (VariableCompound)this.findViewById(R.id.variableCompoundLevel3h);
		this.level24hCompound = (VariableCompound)this.findViewById(R.id.variableCompoundLevel24h);
		this.level3dCompound = (VariableCompound)this.findViewById(R.id.variableCompoundLevel3d);
		this.level30dCompound = (VariableCompound)this.findViewById(R.id.variableCompoundLevel30d);

		this.levelTitleView = (TextView)this.findViewById(R.id.textViewLevelTitle);
		this.levelLabelView = (TextView)this.findViewById(R.id.textViewLevelLabel);
		this.levelUnitView = (TextView)this.findViewById(R.id.textViewLevelUnit);
		this.levelUnitView.setVisibility(View.INVISIBLE);

		this.levelImageView = (ImageView)this.findViewById(R.id.imageViewLevel);

		this.updateControl = (UpdateControl)this.findViewById(R.id.updateControlStations);

		this.selectorControl = (SelectorControl)this.findViewById(R.id.selectorControlStations);

		this.stationAdapter = new ArrayAdapter<String>(this, R.layout.textview_spinner, this.stationNames);
		this.stationAdapter.setDropDownViewResource(R.layout.dropdownview_spinner);
		this.selectorControl.setAdapterWithCount(this.stationAdapter, this.stationAdapter.getCount() - 1);
		this.selectorControl.setSelection(this.currentStationPosition);
		this.selectorControl.setOnItemSelectedListener(this);

		this.gestureDetector = new GestureDetectorCompat(this, this);

		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stations, menu);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		// Returning true lets GestureDetector keep delivering the rest of the gesture, including
		// onFling.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent e, float velocityX, float velocityY) {

		// A horizontal speed above 300 pixels per second in either direction moves the selector;
		// slower horizontal speeds do nothing.
		if (velocityX < -300) {

			this.selectorControl.selectPrevious();
		}
		else if (velocityX > 300) {

			this.selectorControl.selectNext();
		}
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

		// The last entry opens the station management screen
		if (position > this.stationNames.length - 2) {

			this.onClick(null);
			this.selectorControl.setSelection(0);
			return;
		}

		this.currentStationPosition = position;

		loadData();

	}

	@Override
	public void onLocationChanged(Location location) {

		updateLocation(location);
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			// When the user clicks the "up" icon, navigates up to the parent activity.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_updateLocation:

			requestLocation();
			// requestLocation may put the nearest station in slot 0, which is then selected.
			this.currentStationPosition = 0;
			this.selectorControl.setSelection(this.currentStationPosition);

			return true;
		default:

			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onResume() {

		super.onResume();

		// A station id passed in the intent takes slot 0 instead of the nearest station.
		// updateLocation sets this extra back to -1 once it places a station, so later resumes
		// locate again.
		int stationIdMap = getIntent().getIntExtra("co.gov.lorrano.oblatro.stationIdMap", -1);

		if (stationIdMap != -1) {

			this.selectStationById("" + stationIdMap);
		}
		else {

			requestLocation();
		}

		// Reloads even when neither lookup changed slot 0; the manager is then released because
		// requestLocation can return with it still set.
		loadData();
		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}

	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {

		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {

		return true;
	}

	@Override
	protected void onStart() {

		super.onStart();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	protected void onStop() {

		super.onStop();
		// Drops the trailing manage-stations entry before saving, so the stored name count matches
		// the id count and onCreate can append it again; names A, B and the manage label are saved
		// as "A;B".
		String joinedNames = TextUtils.join(";", this.stationNames);
		String result = joinedNames.substring(0, joinedNames.lastIndexOf(";"));

		// Saves the current state of the stations when closing the app
		SharedPreferences.Editor editor = this.preferences.edit();

		editor.putString("stationId", TextUtils.join(";", this.stationIds));
		editor.putString("stationsName", result);
		editor.putString("stationType", TextUtils.join(";", this.stationTypes));
		editor.putInt("actualStationPosition", this.currentStationPosition);

		// Applies the changes
		editor.commit();

		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {

		// The detector sees every touch first; the default handling still runs and its result is
		// returned.
		this.gestureDetector.onTouchEvent(e);
		return super.onTouchEvent(e);
	}

	private void showData(JSONObject jsonObject) {

		// A missing key, a parse error or a null result stops the update where it fails; views set
		// before that keep their new values and the rest keep the old ones.
		try {

			String stationType = this.stationTypes[this.currentStationPosition];

			// Types "M" and "M1" fill the same weather views in the same way.
			if (stationType.equals("M")) { // Meteo

				NumberFormat numberFormat = NumberFormat.getInstance();
				// Exactly one decimal in the default locale, so 3 becomes "3.0mm"; humidity and
				// pressure are shown as the raw JSON strings.
				numberFormat.setMinimumFractionDigits(1);
				numberFormat.setMaximumFractionDigits(1);

				this.rain10mCompound.setValue(numberFormat.format(jsonObject.getDouble("p10m")) + "mm");
				this.rain1hCompound.setValue(numberFormat.format(jsonObject.getDouble("p1h")) + "mm");
				this.rain24hCompound.setValue(numberFormat.format(jsonObject.getDouble("p24h")) + "mm");
				this.humidityCompound.setValue(jsonObject.getString("h") + "%");
				this.pressureCompound.setValue(jsonObject.getString("p") + "hPa");

				this.windCompound.setValue(getWindLabel(jsonObject.getDouble("ws")));
				this.windCompound.setIconResurce(this.getWindIconId(jsonObject.getDouble("wd")));

				this.rainTemperatureControl.setData(jsonObject);

				this.meteoCode = (jsonObject.has("codigo_meteorologica")) ? jsonObject.getString("codigo_meteorologica") : this.stationIds[this.currentStationPosition];
			}
			else if (stationType.equals("M1")) {

				NumberFormat numberFormat = NumberFormat.getInstance();
				numberFormat.setMinimumFractionDigits(1);
				numberFormat.setMaximumFractionDigits(1);

				this.rain10mCompound.setValue(numberFormat.format(jsonObject.getDouble("p10m")) + "mm");
				this.rain1hCompound.setValue(numberFormat.format(jsonObject.getDouble("p1h")) + "mm");
				this.rain24hCompound.setValue(numberFormat.format(jsonObject.getDouble("p24h")) + "mm");
				this.humidityCompound.setValue(jsonObject.getString("h") + "%");
				this.pressureCompound.setValue(jsonObject.getString("p") + "hPa");

				this.windCompound.setValue(getWindLabel(jsonObject.getDouble("ws")));
				this.windCompound.setIconResurce(this.getWindIconId(jsonObject.getDouble("wd")));

				this.rainTemperatureControl.setData(jsonObject);

				this.meteoCode = (jsonObject.has("codigo_meteorologica")) ? jsonObject.getString("codigo_meteorologica") : this.stationIds[this.currentStationPosition];
			}
			else { // Level

				NumberFormat numberFormat = NumberFormat.getInstance();
				numberFormat.setMinimumFractionDigits(0);
				numberFormat.setMaximumFractionDigits(0);

				// Level values are rounded to whole numbers before display, so 12.6 shows as 13.
				this.level30mCompound.setValue((int)Math.round(jsonObject.getDouble("30m")));
				this.level1hCompound.setValue((int)Math.round(jsonObject.getDouble("1h")));
				this.level3hCompound.setValue((int)Math.round(jsonObject.getDouble("3h")));
				this.level24hCompound.setValue((int)Math.round(jsonObject.getDouble("24h")));
				this.level3dCompound.setValue((int)Math.round(jsonObject.getDouble("3d")));
				this.level30dCompound.setValue((int)Math.round(jsonObject.getDouble("30d")));

				// The "5m" value sets the level picture and title through updateLevel.
				updateLevel((int)Math.round(jsonObject.getDouble("5m")));
			}

			// Treats "date" as Unix seconds, adds 18000 seconds (five hours) and converts to
			// milliseconds for Date.
			long date = jsonObject.getLong("date") + 18000;
			this.updateControl.setDate(new Date(date * 1000));

		}
		catch (Exception e) {

		}
	}

	private String getWindLabel(double ws) {

		int textId;

		// Negative speeds show the no-data label; for example, 5 falls in the second band and
		// shows WindLabel1.
		if (ws < 0) {

			textId = R.string.LabelND;
		}
		else if (ws < 0.2777777777777778) {

			textId = R.string.WindLabel0;
		}
		else if (ws < 9.722222222222221) {

			textId = R.string.WindLabel1;
		}
		else if (ws < 16.666666666666668) {

			textId = R.string.WindLabel2;
		}
		else {

			textId = R.string.WindLabel3;
		}

		return this.getResources().getString(textId);
	}

	private void requestLocation() {

		Criteria criteria = new Criteria();
		String bestProvider;

		locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);

		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// With enabledOnly true, getBestProvider returns null when no enabled provider meets the
		// criteria; the check below also rejects a provider named "null".
		bestProvider = locationManager.getBestProvider(criteria, true);

		if (bestProvider != null && !bestProvider.equalsIgnoreCase("null") && locationManager.isProviderEnabled(bestProvider)) {

			locationManager.requestSingleUpdate(bestProvider, this, null);

			// Uses the last known location while the single update request is pending
			Location location = locationManager.getLastKnownLocation(bestProvider);

			if (location == null) {

				// Waits one second
				try {

					this.wait(1000);
				}
				catch (Exception e) {

				}

				// Try again
				location = locationManager.getLastKnownLocation(bestProvider);

				// Still no location, stop.
				if (location == null) {

					// Returning here skips the release below and leaves locationManager set;
					// onResume, onClickUpdate and onActivityResult release it afterwards.
					return;
				}
			}

			updateLocation(location);
		}

		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	private void selectStationById(String stationIdString) {

		String[] station = stationDatabase.getStationById(stationIdString);

		// Expects id, name and type at indexes 0 to 2; a shorter result leaves every array
		// unchanged.
		if (station.length > 2) {

			this.stationIds[0] = station[0];
			// The name gets a "*" suffix; slot 0 is the only slot this method and updateLocation
			// overwrite.
			this.stationNames[0] = station[1] + "*";
			this.stationTypes[0] = station[2];

			this.currentStationPosition = 0;
			this.selectorControl.setSelection(this.currentStationPosition);

			// The adapter was built from this array, so edits made in place need this notification
			// to be redrawn.
			this.stationAdapter.notifyDataSetChanged();
		}
	}

	private void loadData() {

		// Clamps a position that is too large to the last station; with 3 ids, a position of 5
		// becomes 2.
		if (this.currentStationPosition >= this.stationIds.length - 1) {

			this.currentStationPosition = this.stationIds.length - 1;
		}

		String url;

		// Weather types use StationsDataPath and all others use LevelStationsDataPath; for id
		// "201", "201.json" is appended to the chosen path.
		url = (this.stationTypes[this.currentStationPosition].equals("M") || this.stationTypes[this.currentStationPosition].equals("M1")) ? this.getResources().getString(R.string.StationsDataPath) : this
				.getResources().getString(R.string.LevelStationsDataPath);

		url += this.stationIds[this.currentStationPosition] + ".json";

		// The matching panel is switched before the fetch starts, so it shows while the data
		// loads.
		this.updateLayoutVisibility();
		new LoadStationDataTask().execute(url);
	}

	/**
	 * collapsedLayoutParams (height 0, weight 0) collapses a layout and expandedLayoutParams
	 * (height 0, weight 8) expands it. The layout that matches the station type gets the weight-8
	 * params.
	 */
	private void updateLayoutVisibility() {

		if (this.stationTypes[this.currentStationPosition].equals("M") || this.stationTypes[this.currentStationPosition].equals("M1")) {

			this.meteoLayout.setLayoutParams(expandedLayoutParams);
			this.levelLayout.setLayoutParams(collapsedLayoutParams);
		}
		else {

			this.meteoLayout.setLayoutParams(collapsedLayoutParams);
			this.levelLayout.setLayoutParams(expandedLayoutParams);
		}

	}

	private void updateLocation(Location location) {

		double lat = location.getLatitude();
		double lng = location.getLongitude();
		// Expects id, name and type at indexes 0 to 2; with fewer, slot 0 and the intent extra
		// stay as they were.
		String[] station = stationDatabase.findNearest(lat, lng);

		if (station.length > 2) {

			this.stationIds[0] = station[0];
			this.stationNames[0] = station[1] + "*";
			this.stationTypes[0] = station[2];

			this.stationAdapter.notifyDataSetChanged();

			// Clears the station id that onResume would otherwise reselect, so the located station
			// holds on later resumes.
			this.getIntent().putExtra("co.gov.lorrano.oblatro.stationIdMap", -1);
		}

		if (locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}
}
