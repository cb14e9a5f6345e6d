package co.gov.lorrano.oblatro.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.layers.MapOverlay;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador para controlar la sección titulos/layers del menu del mapa
 * 
 */
public class MapMenuAdapter extends BaseAdapter{

	private List<MapMenuItem> items;
	/**
	 * Entry i is the toggle last built for item i (null for a title), which the radar handlers read.
	 */
	private List<ToggleButton> toggleButtons = new ArrayList<ToggleButton>();
	private Context context;
	private GoogleMap map;

	public MapMenuAdapter(Context context, List<MapMenuItem> items, GoogleMap map){
		this.context = context;
		this.map = map;
		this.items = items;
	}

	public Context getContext() {return context;}

	public void setItems(List<MapMenuItem> items){this.items = items;}
	public List<MapMenuItem> getItems(){return items;}

	@Override
	public int getCount() {return getItems().size();}

	@Override
	public Object getItem(int position) {return getItems().get(position);}

	@Override
	public long getItemId(int position) {return position;}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		/** Codigo para conocer su procedencia Layer o Title
		 */
		String source =  getItems().get(position).getSource();
		// type is a drawable resource id, applied as the row background.
		final int type = getItems().get(position).getType();
		while (toggleButtons.size() <= position) toggleButtons.add(null);

		// sección layers
		if(source.equalsIgnoreCase("Layer"))
		{
			/** Seleccion del layout a cargar */
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new view is inflated on every call. Each call therefore replaces the toggle of
			// this position in toggleButtons and registers a new listener.
			convertView = inflater.inflate(R.layout.layout_map_menu_listitem, parent, false);


			/**Colorear el fondo */
			convertView.setBackgroundDrawable(context.getResources().getDrawable(type));

			/**
			 * Obteniendo e indicando cual es el layer a modificar
			 */
			final LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.map_menu_listitem_layout);
			final MapOverlay layer = getItems().get(position).getLayer();
			ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.toggleButton1);
			toggleButtons.set(position, toggleButton);
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Layer state is saved under "Layer"+title only when "enableUserMapSettings"
					// is true in "userSettings".
					if (isChecked) {
						getItems().get(position).getLayer().addToMap(map);
						//Guardar en las preferencias
						SharedPreferences settings = getContext().getSharedPreferences("userSettings",Context.MODE_PRIVATE);
						boolean userSettings = settings.getBoolean("enableUserMapSettings", false);
						//Guardar si la capa esta activada
						if(userSettings){
							SharedPreferences.Editor editor=settings.edit();
							editor.putBoolean("Layer"+getItems().get(position).getLayer().getTitle(), true);
							editor.commit();
						}
						//Radar y Radar Animacion no pueden estar activadas a la vez
						if(getItems().get(position).getLayer().getTitle().equalsIgnoreCase("Radar Animacion")){
							// This runs only if the layer reports itself visible after addToMap.
							if (getItems().get(position).getLayer().isVisible()){
								for (int i = 0; i < getItems().size(); i++){
									// Header rows have no layer, so they are skipped.
									if (getItems().get(i).getLayer()!=null){									
										if(getItems().get(i).getLayer().getTitle().equalsIgnoreCase("Radar")){
											getItems().get(i).getLayer().remove();
											//Guardar en las preferencias
											if(userSettings){
												SharedPreferences.Editor editor=settings.edit();
												editor.putBoolean("Layer"+getItems().get(i).getLayer().getTitle(), false);
												editor.commit();
											}
											// toggleButtons can be shorter than items when row i
											// has not been built yet.
											if(i < toggleButtons.size() && toggleButtons.get(i) != null){
												toggleButtons.get(i).setChecked(false);
												notifyDataSetChanged();
											}
										}
									}
								}
							}
						}
						else if(getItems().get(position).getLayer().getTitle().equalsIgnoreCase("Radar")){
							if (getItems().get(position).getLayer().isVisible()){
								for (int i = 0; i < getItems().size(); i++){
									if (getItems().get(i).getLayer()!=null){									
										if(getItems().get(i).getLayer().getTitle().equalsIgnoreCase("Radar Animacion")){
											getItems().get(i).getLayer().remove();
											//Guardar en las preferencias
											if(userSettings){
												SharedPreferences.Editor editor=settings.edit();
												editor.putBoolean("Layer"+getItems().get(i).getLayer().getTitle(), false);
												editor.commit();
											}
											if(i < toggleButtons.size() && toggleButtons.get(i) != null){
												toggleButtons.get(i).setChecked(false);
												notifyDataSetChanged();
											}
										}
									}
								}
							}
						}
					} else {
						getItems().get(position).getLayer().remove();
						SharedPreferences settings = getContext().getSharedPreferences("userSettings",Context.MODE_PRIVATE);
						boolean userSettings = settings.getBoolean("enableUserMapSettings", false);
						//Guardar si la capa esta desactivada
						if(userSettings){
							SharedPreferences.Editor editor=settings.edit();
							editor.putBoolean("Layer"+getItems().get(position).getLayer().getTitle(), false);
							editor.commit();
						}
					}
				}
			});
			// The listener is already attached, so checking here for a visible layer runs the
			// checked branch: addToMap is called again and the preference is saved.
			if (layer.isVisible()) toggleButton.setChecked(true);


			/**COLOCAR textos*/
			TextView textTitle = (TextView)layout.findViewById(R.id.map_menu_listitem_id);
			textTitle.setText(getItems().get(position).getTitle());

			TextView textSubtitle = (TextView)layout.findViewById(R.id.map_menu_listitem_id_src);
			textSubtitle.setText("");
			
			return convertView;

		}
		if(source.equalsIgnoreCase("Title"))
		{
			
			// no toggle in this case
			toggleButtons.set(position, null);
			
			
			/** Seleccion del layout a cargar */
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.layout_map_menu_listtitle, parent, false);

			TextView textView = (TextView) convertView.findViewById(R.id.map_menu_listtitle_id);
			textView.setText(getItems().get(position).getTitle());

			/**Colorear el fondo */
			textView.setTextColor(context.getResources().getColor(R.color.white));
			textView.setTextColor(context.getResources().getColor(R.color.texto_header));
			textView.setBackgroundDrawable(context.getResources().getDrawable(type));

			return convertView;
		}
		// Any source other than "Layer" or "Title" (compared ignoring case) yields null.
		return null;
	}
}
