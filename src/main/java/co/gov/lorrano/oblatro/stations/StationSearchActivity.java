/*
 * Lets the user search the station database by text and return one chosen result to the activity
 * that started it. A search runs on the Enter key, in onStart, or when a click reaches onClick.
 * Each search queries StationDatabase, binds the cursor's "name" column to a new list adapter, and
 * shows or collapses the not-found label. Tapping a result puts that row's id, name and type into
 * the result intent, sets RESULT_OK and finishes.
 */
package co.gov.lorrano.oblatro.stations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.database.StationDatabase;

public class StationSearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	ListView resultsList;
	EditText searchInput;
	StationDatabase stationDatabase;
	
	TextView notFoundView;
	/**
	 * Match-parent width with wrap-content height; given to the not-found label to show it when a
	 * search returns no rows.
	 */
	LinearLayout.LayoutParams visibleParams;
	/**
	 * Same width but zero height, so the label stays in the layout while taking no space.
	 */
	LinearLayout.LayoutParams hiddenParams;
	
	public void onBack(View view) {

		finish();
	}

	/**
	 * Runs a search with the current input text and ignores the view argument, so callers pass
	 * null or any view. startManagingCursor ties the new cursor to the activity lifecycle. Each
	 * call replaces the list's adapter rather than updating it.
	 */
	public void onClick(View view) {
				
		Cursor cursor = stationDatabase.searchStations(searchInput.getText().toString());
		startManagingCursor(cursor);
		
		String[] from = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };
		
		// R.layout.textview_list must contain a view with id android.R.id.text1, the only target
		// filled from the cursor.
		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.textview_list, cursor, from, to);
		resultsList = (ListView)this.findViewById(R.id.listViewSearch);
		resultsList.setAdapter(cursorAdapter);
		
		// The count is read right after setAdapter, so it reflects the new cursor: zero rows give
		// the label its wrap-content height, and any row collapses it to height zero.
		if (resultsList.getCount() == 0)
		{
			notFoundView.setLayoutParams(visibleParams);
		}
		else
		{
			notFoundView.setLayoutParams(hiddenParams);
		}
		
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		item.getItemId();
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_station_search);
		
		// Gets the database
		stationDatabase = new StationDatabase(this);
		
    	// Gets list view
		resultsList = (ListView)this.findViewById(R.id.listViewSearch);
		// Listens for clicks on the search results
        resultsList.setOnItemClickListener(this);
		
		visibleParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		
		hiddenParams = new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        0);
		
		// Gets the "station not found" label reference
		notFoundView = (TextView)this.findViewById(R.id.textViewStationNotFound);

		// Binds the edit text (search) to the search method
		searchInput = (EditText)this.findViewById(R.id.editTextStationSearchCriteria);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// keyEvent is null when the action comes from an IME action button, so only an
				// Enter key event runs the search; returning false leaves every other action to
				// default handling.
				if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.hideSoftInputFromWindow(textView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					StationSearchActivity.this.onClick(textView);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		if (v == resultsList)
		{
			inflater.inflate(R.menu.station_search_add, menu);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.station_search, menu);
		return true;
	}

	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		SimpleCursorAdapter adapter = (SimpleCursorAdapter)resultsList.getAdapter();
		// The adapter's item at a position is its cursor moved to that row.
		SQLiteCursor c = (SQLiteCursor)adapter.getItem(position);
		
		Intent result = new Intent();
		// Columns are read by index: 0 as the id (sent as a string), 2 as the name and 3 as the
		// type, so these indexes must match the column order of the cursor from searchStations.
		result.putExtra("co.gov.lorrano.oblatro.stationId", "" + c.getInt(0));
		result.putExtra("co.gov.lorrano.oblatro.stationName", c.getString(2));
		result.putExtra("co.gov.lorrano.oblatro.stationType", c.getString(3));
		setResult(RESULT_OK, result);
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Determine if the option was selected from the Options Menu or
		// the Context Menu
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (info == null) {
			return false;
		}

		// handle menu
		switch (item.getItemId()) {
		case android.R.id.home:
			// When the user clicks the "up" icon, navigates up to the parent activity.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs the search each time the activity becomes visible, so the list matches whatever
		// text the input holds at that moment.
		onClick(null);
	}
}
