/*
 * Handles taps on the map layer menu. Each tap toggles the tapped item's overlay and records the
 * new state in "userSettings" when saved map settings are enabled. It then closes the popup and
 * writes the item back into both lists and the list view. The map, popup, adapter, list and list
 * view come from the constructor and are used only inside onItemClick.
 */
package co.gov.lorrano.oblatro.mapactivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import co.gov.lorrano.oblatro.layers.MapOverlay;
import co.gov.lorrano.oblatro.map.MapMenuAdapter;
import co.gov.lorrano.oblatro.map.MapMenuItem;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public class LayerItemClickListener implements AdapterView.OnItemClickListener
{

    //region Fields

    private Context context;
    private GoogleMap map;
    private PopupWindow popup;
    private MapMenuAdapter adapter;
    private List<MapMenuItem> items;
    private ListView listView;

    //endregion

    //region Constructor

    public LayerItemClickListener ( Context context, GoogleMap map, PopupWindow popup, MapMenuAdapter adapter, List<MapMenuItem> items, ListView listView )
    {
        this.context = context;
        this.map = map;
        this.popup = popup;
        this.adapter = adapter;
        this.items = items;
        this.listView = listView;
    }

    //endregion

    //region Properties

    public Context getContext ()
    {
        return context;
    }

    //endregion

    //region Listener Methods

    @Override
    public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
    {
        //Obtenemos la lista de items.
        List<MapMenuItem> itemsList = adapter.getItems();

        //Obtenemos el item seleccionado.
        MapMenuItem mapMenuItem = itemsList.get ( position );

        // An entry with no item or no layer is ignored, and the popup stays open.
        if( mapMenuItem == null ) return;
        MapOverlay currentLayer = mapMenuItem.getLayer ();

        if( currentLayer == null ) return;

        SharedPreferences userPreferences;

        //Dependiendo del estado de la capa se realiza la acción.
        if ( currentLayer.isVisible() )
        {
            // A visible layer is sent update() and stored as false; a hidden one is added to the
            // map below and stored as true.
            currentLayer.update();

            userPreferences = getContext ().getSharedPreferences ( "userSettings", Context.MODE_PRIVATE );

            if ( userPreferences.getBoolean ( "enableUserMapSettings", false ) )
            {
                SharedPreferences.Editor editor = userPreferences.edit ();
                // The key is "Layer" followed by the layer title, so two layers with the same
                // title share one stored flag.
                editor.putBoolean ( "Layer" + currentLayer.getTitle(), false );
                editor.commit ();
            }
        }
        else
        {
            //Si la capa no es visible se agrega al mapa.
            currentLayer.addToMap( map );

            userPreferences = getContext ().getSharedPreferences ( "userSettings", Context.MODE_PRIVATE );

            if ( userPreferences.getBoolean ( "enableUserMapSettings", false ) )
            {
                SharedPreferences.Editor editor = userPreferences.edit ();
                editor.putBoolean ( "Layer" + currentLayer.getTitle(), true );
                editor.commit ();
            }
        }

        //Se oculta el popup
        popup.dismiss ();
        mapMenuItem.setLayer ( currentLayer );
        // The item is written back at the same position in the adapter's list and in the
        // constructor's list; both writes need position to be in range.
        itemsList.set(position, mapMenuItem);
        items.set(position, mapMenuItem);
        adapter.setItems( itemsList );

        // Setting the adapter again and notifying redraws every row with the new layer state.
        listView.setAdapter ( adapter );
        adapter.notifyDataSetChanged ();
    }

    //endregion
}
