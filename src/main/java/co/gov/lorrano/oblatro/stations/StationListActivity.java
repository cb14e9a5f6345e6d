/*
 * Lets the user review the chosen stations, move them up or down, delete them, and add new ones
 * from StationSearchActivity. Stations are held in three index-aligned lists of ids, names and
 * types, taken from string-array extras and handed back as the result when the user goes back. The
 * adapter is built over stationNames, so edits to that list show after notifyDataSetChanged. The
 * incoming names array carries one extra trailing entry, which onCreate removes and onBackPressed
 * adds back as the LabelManageStations text.
 */
package co.gov.lorrano.oblatro.stations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.gov.lorrano.oblatro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StationListActivity extends Activity {

    // Declaraciones generales
    ArrayAdapter<String> stationAdapter;
    /**
     * Entry i of each list describes the same station, so every add, move or delete must change
     * all three lists at the same index.
     */
    List<String> stationIds, stationNames, stationTypes;
    ListView stationListView;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case 1:
                if (resultCode == Activity.RESULT_OK){
                    // A station picked in StationSearchActivity (request code 1) is appended to
                    // the end of all three lists.
                    stationIds.add(data.getStringExtra("co.gov.lorrano.oblatro.stationId"));
                    stationNames.add(data.getStringExtra("co.gov.lorrano.oblatro.stationName"));
                    stationTypes.add(data.getStringExtra("co.gov.lorrano.oblatro.stationType"));
                    stationAdapter.notifyDataSetChanged();
                }
                break;
        }

    }


    // Vuelve a la pantalla anterior
    public void onBack(View v){
        onBackPressed();
    }


    @Override
    public void onBackPressed(){
        Intent returnIntent = new Intent();

        // The label is appended only for the returned names array and removed right after. For
        // example, names [A, B] are returned as [A, B, label], while the list keeps [A, B].
        stationNames.add(getResources().getString(R.string.LabelManageStations));
        returnIntent.putExtra("co.gov.lorrano.oblatro.stationId", stationIds.toArray(new String[0]));
        returnIntent.putExtra("co.gov.lorrano.oblatro.stationName", stationNames.toArray(new String[0]));
        returnIntent.putExtra("co.gov.lorrano.oblatro.stationType", stationTypes.toArray(new String[0]));
        stationNames.remove(stationNames.size() - 1);
        setResult(Activity.RESULT_OK, returnIntent);
        super.finish();
    }


    public void onClickAddStation(View v){
        Intent nextIntent = new Intent(this, StationSearchActivity.class);
        startActivityForResult(nextIntent, 1);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Obtener info del item seleccionado de la lista
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int pos = info.position;

        ArrayAdapter<String> adapter;
        String stationName;
        switch (item.getItemId()) {
            case R.id.stationSearchActualUp:
                // Subir una posición
                if (pos > 0){
                    adapter = (ArrayAdapter<String>) stationListView.getAdapter();
                    stationName = adapter.getItem(pos);
                    // Because the adapter wraps stationNames, removing the name and then calling
                    // insert moves it within that same list. For example, [A, B, C] at pos 2
                    // becomes [A, B] and then [A, C, B], and ids and types get the matching swap.
                    stationNames.remove(pos);
                    adapter.insert(stationName, pos - 1);
                    Collections.swap(stationIds, pos, pos - 1);
                    Collections.swap(stationTypes, pos, pos - 1);
                    adapter.notifyDataSetChanged();
                    return true;
                }
                else{
                    return false;
                }

            case R.id.stationSearchActualDown:
                // Bajar una posición
                if (pos < stationIds.size() - 1){
                    adapter = (ArrayAdapter<String>) stationListView.getAdapter();
                    stationName = adapter.getItem(pos);
                    stationNames.remove(pos);
                    adapter.insert(stationName, pos + 1);
                    Collections.swap(stationIds, pos, pos + 1);
                    Collections.swap(stationTypes, pos, pos + 1);
                    adapter.notifyDataSetChanged();
                    return true;
                }
                else{
                    return false;
                }

            case R.id.stationSearchActualDelete:
                // Eliminar
                if (pos > 0){
                    adapter = (ArrayAdapter<String>) stationListView.getAdapter();
                    stationNames.remove(pos);
                    stationIds.remove(pos);
                    stationTypes.remove(pos);
                    adapter.notifyDataSetChanged();
                    return true;
                }
                else{
                    return false;
                }

            default:
                return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_station_list);

        Intent previousIntent = getIntent();
        stationIds = new ArrayList<>();
        stationNames = new ArrayList<>();
        stationTypes = new ArrayList<>();
        Collections.addAll(stationIds, previousIntent.
                getStringArrayExtra("co.gov.lorrano.oblatro.stationId"));
        Collections.addAll(stationNames, previousIntent.
                getStringArrayExtra("co.gov.lorrano.oblatro.stationName"));
        Collections.addAll(stationTypes, previousIntent.
                getStringArrayExtra("co.gov.lorrano.oblatro.stationType"));

        // Drops the trailing extra entry of the incoming names array, which onBackPressed adds
        // back when returning.
        stationNames.remove(stationNames.size() - 1);
        // Only the shown name of the first entry is replaced; its id and type stay as received.
        stationNames.set(0, getResources().getString(R.string.closerStationLabel));
        stationAdapter = new ArrayAdapter<>(this, R.layout.textview_list, stationNames);

        stationListView = (ListView) findViewById(R.id.listViewActualStations);
        stationListView.setAdapter(stationAdapter);

        // A long press opens the R.menu.station_search menu, whose items onContextItemSelected
        // handles.
        registerForContextMenu(stationListView);

    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.station_search, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Obtener info del item seleccionado
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return false;
        }

    }

}
