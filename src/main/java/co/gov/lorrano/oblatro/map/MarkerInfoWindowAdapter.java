/*
 * Builds the info-window content for a map marker by looking the marker up in static maps kept by
 * five layer classes. getInfoContents tests membership in a fixed order: basic station, extended
 * station, online station, pollution, then sensor. The first match picks the builder. Each builder
 * inflates marker_infowindow_content_layout, puts the station name or title in its header, and
 * appends one TableRow per label holding the label and its value. getInfoWindow returns null, so
 * Google Maps draws its default window frame around this content.
 */
package co.gov.lorrano.oblatro.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.layers.BasicStationLayer;
import co.gov.lorrano.oblatro.layers.ExtendedStationLayer;
import co.gov.lorrano.oblatro.layers.OnlinePollutionLayer;
import co.gov.lorrano.oblatro.layers.OnlineSensorLayer;
import co.gov.lorrano.oblatro.layers.OnlineStationLayer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
	/**
	 * Used both for the inflater service and to create every row and text view the builders add.
	 */
	private Context context;
	
	public MarkerInfoWindowAdapter(Context context) {
		this.context=context;
	}
	
	/**
	 * Reads the title and values for the marker from OnlineSensorLayer; returns null if either is
	 * missing. The row count follows markerLabels for the marker, so that map must also contain
	 * it, and values needs at least as many entries as labels, or values.get(i) throws
	 * IndexOutOfBoundsException.
	 */
	public View buildSensorInfoView(Marker marker){
    	String title=OnlineSensorLayer.markerTitles.get(marker);
    	ArrayList<String> values=OnlineSensorLayer.markerValues.get(marker);
    	if(title!=null&&values!=null){
    		//Valores dinamicos
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// Inflated with a null parent because the window is not attached to any container
    		// here, so layout params on the XML root are not applied.
    		View infoView=inflater.inflate(R.layout.marker_infowindow_content_layout, null);
    		//Modificando el titulo
    		LinearLayout titleLayout=(LinearLayout)infoView.findViewById(R.id.infowindow_title_layout_id);
    		TextView titleText=(TextView)titleLayout.findViewById(R.id.infowindow_title_text_id);
    		titleText.setText(title);
    		//Modificando los atributos y valores
    		TableLayout contentLayout=(TableLayout)infoView.findViewById(R.id.infowindow_content_layout_id);
    		// One params object is shared by every row, with both dimensions wrapping their
    		// content.
    		TableRow.LayoutParams tableRowlp=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		for(int i=0; i< OnlineSensorLayer.markerLabels.get(marker).size(); i++){
    			TableRow tableRow = new TableRow(context);
    			tableRow.setLayoutParams(tableRowlp);
    			TextView label=new TextView(context);
    			TextView value=new TextView(context);
    			// setTextSize(float) takes scaled pixels, while the left padding of 25 is in raw
    			// pixels and separates each value from its label.
    			label.setTextSize(12);
    			value.setTextSize(12);
    			value.setPadding(25, 0, 0, 0);
        		//Sumando contenido
        		label.setText(OnlineSensorLayer.markerLabels.get(marker).get(i)+":");
        		value.setText(values.get(i));
        		//Agregando label y value a Table Row
        		tableRow.addView(label);
        		tableRow.addView(value);
        		//Agregando Table Row al contenido
        		contentLayout.addView(tableRow);
    		}
    		return infoView;
    	}
    	return null;
	}
	
	/**
	 * Same steps as buildSensorInfoView, but reads OnlinePollutionLayer's maps and reformats one
	 * label's value.
	 */
	public View buildPollutionInfoView(Marker marker){
    	String title=OnlinePollutionLayer.markerTitles.get(marker);
    	ArrayList<String> values=OnlinePollutionLayer.markerValues.get(marker);
    	if(title!=null&&values!=null){
    		//Valores dinamicos
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View infoView=inflater.inflate(R.layout.marker_infowindow_content_layout, null);
    		//Modificando el titulo
    		LinearLayout titleLayout=(LinearLayout)infoView.findViewById(R.id.infowindow_title_layout_id);
    		TextView titleText=(TextView)titleLayout.findViewById(R.id.infowindow_title_text_id);
    		titleText.setText(title);
    		//Modificando los atributos y valores
    		TableLayout contentLayout=(TableLayout)infoView.findViewById(R.id.infowindow_content_layout_id);
    		TableRow.LayoutParams tableRowlp=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		for(int i=0; i< OnlinePollutionLayer.markerLabels.get(marker).size(); i++){
    			TableRow tableRow = new TableRow(context);
    			tableRow.setLayoutParams(tableRowlp);
    			TextView label=new TextView(context);
    			TextView value=new TextView(context);
    			label.setTextSize(12);
    			value.setTextSize(12);
    			value.setPadding(25, 0, 0, 0);
        		//Sumando contenido
        		label.setText(OnlinePollutionLayer.markerLabels.get(marker).get(i)+":");
        		value.setText(values.get(i));
        		//Condicional especial para PM2.5_CC-ICA para formatear flotante
        		if(OnlinePollutionLayer.markerLabels.get(marker).get(i).equalsIgnoreCase("PM2.5_CC-ICA")){
        			try {
        				double doubleIca= Double.parseDouble(values.get(i));
        				value.setText(new DecimalFormat("#.####").format(doubleIca));
        			} catch (NumberFormatException e) {
        				// A value that is no number ("No disponible") stays as it came.
        			}
        		}
        		//Agregando label y value a Table Row
        		tableRow.addView(label);
        		tableRow.addView(value);
        		//Agregando Table Row al contenido
        		contentLayout.addView(tableRow);
    		}
    		return infoView;
    	}
    	return null;
		
	}
	
	/**
	 * Header text comes from markerStations and row labels from markerDetails for the marker;
	 * values must be at least as long as those details.
	 */
	public View buildOnlineStationInfoView(Marker marker){
    	String station=OnlineStationLayer.markerStations.get(marker);
    	ArrayList<String> values=OnlineStationLayer.markerValues.get(marker);
    	if(station!=null&&values!=null){
    		//Valores dinamicos
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View infoView=inflater.inflate(R.layout.marker_infowindow_content_layout, null);
    		//Modificando el titulo
    		LinearLayout titleLayout=(LinearLayout)infoView.findViewById(R.id.infowindow_title_layout_id);
    		TextView titleText=(TextView)titleLayout.findViewById(R.id.infowindow_title_text_id);
    		titleText.setText(station);
    		//Modificando los atributos y valores
    		TableLayout contentLayout=(TableLayout)infoView.findViewById(R.id.infowindow_content_layout_id);
    		TableRow.LayoutParams tableRowlp=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		for(int i=0; i< OnlineStationLayer.markerDetails.get(marker).size(); i++){
    			TableRow tableRow = new TableRow(context);
    			tableRow.setLayoutParams(tableRowlp);
    			TextView label=new TextView(context);
    			TextView value=new TextView(context);
    			label.setTextSize(12);
    			value.setTextSize(12);
    			value.setPadding(25, 0, 0, 0);
        		//Sumando contenido
        		label.setText(OnlineStationLayer.markerDetails.get(marker).get(i)+":");
        		value.setText(values.get(i));
        		//Agregando label y value a Table Row
        		tableRow.addView(label);
        		tableRow.addView(value);
        		//Agregando Table Row al contenido
        		contentLayout.addView(tableRow);
    		}
    		return infoView;
    	}
    	return null;
	}
	
	/**
	 * The labels come from the static columnNames list shared by all markers of this layer, so
	 * every marker's values list must have at least columnNames.size() entries.
	 */
	public View buildBasicStationInfoView(Marker marker){
    	String station=BasicStationLayer.markerNames.get(marker);
    	ArrayList<String> values=BasicStationLayer.markerValues.get(marker);
    	if(station!=null&&values!=null){
    		//Valores dinamicos
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View infoView=inflater.inflate(R.layout.marker_infowindow_content_layout, null);
    		//Modificando el titulo
    		LinearLayout titleLayout=(LinearLayout)infoView.findViewById(R.id.infowindow_title_layout_id);
    		TextView titleText=(TextView)titleLayout.findViewById(R.id.infowindow_title_text_id);
    		titleText.setText(station);
    		//Modificando los atributos y valores
    		TableLayout contentLayout=(TableLayout)infoView.findViewById(R.id.infowindow_content_layout_id);
    		TableRow.LayoutParams tableRowlp=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		// With an empty columnNames, the window shows only the station name.
    		for(int i=0; i< BasicStationLayer.columnNames.size(); i++){
    			TableRow tableRow = new TableRow(context);
    			tableRow.setLayoutParams(tableRowlp);
    			TextView label=new TextView(context);
    			TextView value=new TextView(context);
    			label.setTextSize(12);
    			value.setTextSize(12);
    			value.setPadding(25, 0, 0, 0);
        		//Sumando contenido
        		label.setText(BasicStationLayer.columnNames.get(i)+":");
        		value.setText(values.get(i));
        		//Agregando label y value a Table Row
        		tableRow.addView(label);
        		tableRow.addView(value);
        		//Agregando Table Row al contenido
        		contentLayout.addView(tableRow);
    		}
    		return infoView;
    	}
    	return null;
		
	}

	/**
	 * Same as buildBasicStationInfoView, but reads ExtendedStationLayer's names, values and its
	 * own columnNames.
	 */
	public View buildExtendedStationInfoView(Marker marker){
    	String station=ExtendedStationLayer.markerNames.get(marker);
    	ArrayList<String> values=ExtendedStationLayer.markerValues.get(marker);
    	if(station!=null&&values!=null){
    		//Valores dinamicos
    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View infoView=inflater.inflate(R.layout.marker_infowindow_content_layout, null);
    		//Modificando el titulo
    		LinearLayout titleLayout=(LinearLayout)infoView.findViewById(R.id.infowindow_title_layout_id);
    		TextView titleText=(TextView)titleLayout.findViewById(R.id.infowindow_title_text_id);
    		titleText.setText(station);
    		//Modificando los atributos y valores
    		TableLayout contentLayout=(TableLayout)infoView.findViewById(R.id.infowindow_content_layout_id);
    		TableRow.LayoutParams tableRowlp=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		for(int i=0; i< ExtendedStationLayer.columnNames.size(); i++){
    			TableRow tableRow = new TableRow(context);
    			tableRow.setLayoutParams(tableRowlp);
    			TextView label=new TextView(context);
    			TextView value=new TextView(context);
    			label.setTextSize(12);
    			value.setTextSize(12);
    			value.setPadding(25, 0, 0, 0);
        		//Sumando contenido
        		label.setText(ExtendedStationLayer.columnNames.get(i)+":");
        		value.setText(values.get(i));
        		//Agregando label y value a Table Row
        		tableRow.addView(label);
        		tableRow.addView(value);
        		//Agregando Table Row al contenido
        		contentLayout.addView(tableRow);
    		}
    		return infoView;
    	}
    	return null;
		
	}


	@Override
	public View getInfoContents(Marker marker) {	
		//Buscando si el marker esta en alguno de las siguientes tablas		
		boolean inBasicStation=BasicStationLayer.markerNames.containsKey(marker);
		// Membership is tested only on the name or title maps. If the chosen builder then finds no
		// values, it returns null and no later map is tried.
		boolean inExtendedStation=ExtendedStationLayer.markerNames.containsKey(marker);
		boolean inOnlineStation=OnlineStationLayer.markerStations.containsKey(marker); 
		boolean inPollution=OnlinePollutionLayer.markerTitles.containsKey(marker); 
		boolean inSensor=OnlineSensorLayer.markerTitles.containsKey(marker);		
		// The first match wins, so a marker present in several maps gets the view of the earliest
		// one in this order.
		if(inBasicStation){
			return buildBasicStationInfoView(marker);
		}if(inExtendedStation){
			return buildExtendedStationInfoView(marker);
		}
		if(inOnlineStation){
			return buildOnlineStationInfoView(marker);
		}
		if(inPollution){
			return buildPollutionInfoView(marker);
		}
		if(inSensor){
			return buildSensorInfoView(marker);
		}
		// A marker in none of the maps gets no content, so Google Maps falls back to its default
		// info window.
		return null;
	}

	/**
	 * Returning null makes Google Maps use its default frame and call getInfoContents for the
	 * inner view.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

}
