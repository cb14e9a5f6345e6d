/*
 * Downloads station data as GeoJSON from the URL held in the subtitle and places one marker per
 * station on a GoogleMap, with an icon chosen by value bands and a number drawn on it. For each
 * marker, shared static maps keep the station name and two parallel lists of labels and display
 * values. addToMap starts the download when no markers exist and otherwise shows the existing
 * ones; remove only hides markers, and update deletes them and their map entries so the next
 * addToMap downloads again. A marker list is created before each download, and the reply builds
 * markers only while that same list is still current and the layer is visible.
 */
package co.gov.lorrano.oblatro.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.map.MarkerInfoWindowAdapter;
import co.gov.lorrano.oblatro.mapactivity.MapActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineStationLayer extends MapOverlay{

	private Context context;

	/**
	 * Shared by every instance and keyed by Marker; update deletes only the entries of its own
	 * layer's markers.
	 */
	public static HashMap<Marker, String> markerStations = new HashMap<Marker, String>();

    public static HashMap<Marker, String> markerTitles = new HashMap<Marker, String>();
	
	/**
	 * Matches markerDetails by index: for one marker, details.get(i) is the label and
	 * values.get(i) the shown value of the same property.
	 */
	public static HashMap<Marker, ArrayList<String>> markerValues = new HashMap<Marker, ArrayList<String>>();
	
	public static HashMap<Marker, ArrayList<String>> markerDetails = new HashMap<Marker, ArrayList<String>>();
	
	
	
	/**
	 * Keys are the upper bounds of value bands, mapped to icon resources. A station's Tipo can
	 * replace the whole table for that station.
	 */
	private HashMap<Double, Integer> iconThresholds;
	/**
	 * Icon used when no band matches the value.
	 */
	private int defaultIconRes;
	
	/**
	 * Icon for a station whose value is -500.
	 */
	private int noDataIconRes;
	
	/**
	 * valueKey names the property banded for the icon, numberKey the one drawn on it, and
	 * filterKey a substring a property key must contain to be listed; filterKey must be non-null,
	 * since key.contains would throw and end the load.
	 */
	private String valueKey, numberKey, filterKey;
	
	/**
	 * Lower bound of the first band; values below it keep defaultIconRes.
	 */
	private double minThreshold; 
	
	/**
	 * Markers of the last load; null before the first load and after update. Its identity marks
	 * which download is current.
	 */
	private ArrayList<Marker> markers;

    private static String featuresKey = "features";
    private static String coordinatesKey = "coordinates";
    private static String propertiesKey = "properties";
    private static String geometryKey = "geometry";
    private static String stationKey = "Estacion";

	
	private static HashMap<String, String> pollutantLabels = new HashMap<String, String>();

	private static HashMap<String, String> pollutantUnits = new HashMap<String, String>();
	
	/**
	 * Keys whose values are pollutant codes, shown through pollutantNames instead of as numbers.
	 */
	private static ArrayList<String> textPollutants = new ArrayList<String>();
	
	/**
	 * Maps pollutant codes to display names, e.g. NO2 to Dióxido de Nitrógeno.
	 */
	private static HashMap<String, String> pollutantNames = new HashMap<String, String>();

    public OnlineStationLayer(String title, String subtitle, ConnectionMode connectionMode, Context context,
                              double minThreshold, HashMap<Double, Integer> iconThresholds, int defaultIconRes, int noDataIconRes,
                              String valueKey, String numberKey, String filterKey){
        setTitle(title);
        // The subtitle doubles as the download URL read in addToMap.
        setSubtitle(subtitle);
        setMode(connectionMode);
        this.context = context;
        this.minThreshold = minThreshold;
        this.iconThresholds = iconThresholds;
        this.defaultIconRes = defaultIconRes;
        this.noDataIconRes = noDataIconRes;

        this.valueKey = valueKey;
        this.numberKey = numberKey;
        this.filterKey = filterKey;
        setVisible(false);

        // Assigning new tables here replaces the static ones for all instances; their content is
        // the same each time.
        pollutantLabels = new HashMap<String, String>();
        pollutantUnits = new HashMap<String, String>();
        textPollutants = new ArrayList<String>();

        pollutantLabels.put("PM2.5_24H-prom", "Concentración Promedio");
        pollutantLabels.put("PM10_24H-prom", "Concentración Promedio");
        pollutantLabels.put("CO_8H-prom", "Concentración Promedio");
        pollutantLabels.put("NO2_1H-prom", "Concentración Promedio");
        pollutantLabels.put("OZONO_1H-prom", "Concentración Promedio");
        pollutantLabels.put("OZONO_8H-prom", "Concentración Promedio");
        pollutantLabels.put("Prom. Max. Operador", "Concentración Promedio");

		pollutantLabels.put("PM2.5_24H-ICA", "Valor ICA");
		pollutantLabels.put("PM10_24H-ICA", "Valor ICA");
		pollutantLabels.put("CO_8H-ICA", "Valor ICA");
		pollutantLabels.put("NO2_1H-ICA", "Valor ICA");
		pollutantLabels.put("OZONO_1H-ICA", "Valor ICA");
		pollutantLabels.put("OZONO_8H-ICA", "Valor ICA");
		pollutantLabels.put("ICA Max. Operador", "Valor ICA");

        pollutantLabels.put("Maximo Operador", "Máximo Operador");

        pollutantUnits.put("PM2.5_24H-prom", "µg/m³");
        pollutantUnits.put("PM10_24H-prom", "µg/m³");
        pollutantUnits.put("CO_8H-prom", "µg/m³");
        pollutantUnits.put("NO2_1H-prom", "µg/m³");
        pollutantUnits.put("OZONO_1H-prom", "µg/m³");
        pollutantUnits.put("OZONO_8H-prom", "µg/m³");
        pollutantUnits.put("Prom. Max. Operador", "µg/m³");

		// Index keys carry an empty unit, so the shown value ends in a space, e.g. 45 becomes "45
		// ".
		pollutantUnits.put("PM2.5_24H-ICA", "");
		pollutantUnits.put("PM10_24H-ICA", "");
		pollutantUnits.put("CO_8H-ICA", "");
		pollutantUnits.put("NO2_1H-ICA", "");
		pollutantUnits.put("OZONO_1H-ICA", "");
		pollutantUnits.put("OZONO_8H-ICA", "");
		pollutantUnits.put("ICA Max. Operador", "");

        pollutantUnits.put("Maximo Operador", "");


        pollutantNames = new HashMap<String, String>();

        pollutantNames.put("NO2", "Dióxido de Nitrógeno");
        pollutantNames.put("O31H", "Ozono (Promedio 1 Hora)");
        pollutantNames.put("O38H", "Ozono (Promedio 8 Horas)");
        pollutantNames.put("PM2.5", "Material Particulado PM2.5");
        pollutantNames.put("CO", "Monóxido de Carbono");
        pollutantNames.put("PM10", "Material Particulado PM10");
        pollutantNames.put("SO2", "Dióxido de Azufre");
        pollutantNames.put("NOx", "Óxidos de Nitrógeno");
		pollutantNames.put("NO", "Monóxido de Nitrógeno");

        textPollutants = new ArrayList<String>();

        textPollutants.add("Maximo Operador");

    }

    public Context getContext(){return context;}

    @Override
    public void addToMap(GoogleMap map) {
        // The flag is set before loading so the reply's isVisible check passes; remove or update
        // before the reply clears it, and the reply is then dropped.
        setVisible(true);
        // An empty list also falls to the else branch, so a load that gave no markers, or one
        // still running, is started again and the older reply is dropped.
        if(getMarkers() != null && getMarkers().size() > 0){
			for(Marker marker : getMarkers()){
				marker.setVisible(true);
			}
		}
		else if(getMode() == ConnectionMode.ONLINE){

		    String url = getSubtitle();
			markers = new ArrayList<Marker>();
			final ArrayList<Marker> loading = markers;
			String[] attributeNames = new String[0];
			String[] attributeValues = new String[0];
			// The JSON is downloaded off the UI thread. The markers are built once it is in, unless
			// the layer was hidden or reloaded meanwhile.
			JsonLoadTask jlt = new JsonLoadTask(attributeNames, attributeValues){
				@Override
				protected void onPostExecute(JSONObject object){
					if(!isVisible() || getMarkers() != loading)
						return;
					try{
						if(object != null){
		                    if(context != null)
						    map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(context));
							// An error ends the loop at that feature; markers built before it stay
							// in markers and in the shared maps.
							JSONArray features = object.getJSONArray(featuresKey);
							for (int i = 0; i < features.length(); i++) {
								JSONObject feature = features.getJSONObject(i);
								JSONObject geometry = feature.getJSONObject(geometryKey);
								JSONObject properties = feature.getJSONObject(propertiesKey);
								JSONArray coordinates = geometry.getJSONArray(coordinatesKey);
		                        DecimalFormat formatCords = new DecimalFormat("#0.00000");
								String stationName = properties.getString(stationKey);
								ArrayList<String> allValues = new ArrayList<String>();
								ArrayList<String> allDetails = new ArrayList<String>();
								// Each station starts from the layer's icon set, so a Tipo changes
								// the set of its own station only.
								HashMap<Double, Integer> iconThresholds = OnlineStationLayer.this.iconThresholds;
								int defaultIconRes = OnlineStationLayer.this.defaultIconRes;
								int noDataIconRes = OnlineStationLayer.this.noDataIconRes;
								// Each listed property adds one label and one value together, so
								// the two lists always have the same length.
								Iterator<String> propNames = properties.keys();
								while(propNames.hasNext()){
		                            String key = propNames.next();
									// Code, station, type and date keys are never listed, whatever
									// the filter; the filter match is case-sensitive.
									if(!key.equalsIgnoreCase("Codigo") && !key.equalsIgnoreCase("Estacion") && !key.equalsIgnoreCase("Tipo") &&
											!key.equalsIgnoreCase("FechaInicio") && !key.equalsIgnoreCase("FechaFin") && key.contains(getFilter())){
										if(pollutantLabels.containsKey(key))
											allDetails.add(pollutantLabels.get(key));
										else
											allDetails.add(key);
								
										// Example: PM10_24H-prom with 37 becomes "37 µg/m³", and
										// with -999 it becomes No disponible.
										if(pollutantUnits.containsKey(key)){
											if(!textPollutants.contains(key)){
		                                        // A negative or non-numeric value is shown as "No
		                                        // disponible".
		                                        if(properties.optDouble(key) >= 0.0)
		                                            allValues.add(properties.getString(key) + " " + pollutantUnits.get(key));
		                                        else
		                                            allValues.add("No disponible");
		                                    }
											else{
		                                        // Example: a Maximo Operador value of O38H is shown
		                                        // as Ozono (Promedio 8 Horas); an unknown code is
		                                        // shown as sent.
		                                        if(!pollutantNames.containsKey(properties.getString(key)))
											        allValues.add(properties.getString(key));
		                                        else
		                                            allValues.add(pollutantNames.get(properties.getString(key)));
		                                    }
										}
										else{

		                                    // Keys without a unit: a value of 12 is shown as 12,
		                                    // and -3 as No disponible.
		                                    if(!textPollutants.contains(key)){
		                                        // a non-numeric value is shown as it is
		                                        if(!(properties.optDouble(key) < 0.0))
		                                            allValues.add(properties.getString(key));
		                                        else
		                                            allValues.add("No disponible");
		                                    }
		                                    else{
		                                        if(!pollutantNames.containsKey(properties.getString(key)))
		                                            allValues.add(properties.getString(key));
		                                        else
		                                            allValues.add(pollutantNames.get(properties.getString(key)));
		                                    }
		                                }


									}
							
									// the station type selects the icon set
									if(key.equalsIgnoreCase("Tipo")){
										// These assignments set the icon set of this station only.
										String type = properties.getString(key);
										int nodata;
										// Any type other than cuadro and triangulo, ignoring case,
										// gets the circle set.
										if(type.equalsIgnoreCase("cuadro")){
											iconThresholds = MapActivity.getSquareIconMap();
											defaultIconRes = MapActivity.getGraySquareIcon();
											nodata = MapActivity.getWhiteSquareIcon();
										}
										else if(type.equalsIgnoreCase("triangulo")){
											iconThresholds = MapActivity.getTriangleIconMap();
											defaultIconRes = MapActivity.getGrayTriangleIcon();
											nodata = MapActivity.getWhiteTriangleIcon();
										}
										else{
											iconThresholds = MapActivity.getCircleIconMap();
											defaultIconRes = MapActivity.getGrayIcon();
											nodata = MapActivity.getWhiteIcon();
										}
								
										noDataIconRes = nodata;
									}
								}
						
								MarkerOptions markerOpt = new MarkerOptions();
								// GeoJSON point coordinates are [longitude, latitude], so index 1
								// is passed first.
								markerOpt = markerOpt.position(new LatLng(coordinates.getDouble(1), coordinates.getDouble(0)));

								int icId = defaultIconRes;
								double value;
								String number;
								// A station lacking a numeric value or number is skipped entirely:
								// it gets no marker and no map entries.
								try{
									value = properties.getDouble(getValueKey());
									double markerNumber = properties.getDouble(numberKey);
									DecimalFormat numberFormat = new DecimalFormat("#00");
									// Pattern #00 pads to two digits with DecimalFormat's default
									// half-even rounding: 7 gives 07, 7.6 gives 08, and 123 stays
									// 123.
									number = numberFormat.format(markerNumber);
								}
								catch(Exception ex){continue;}

								// Without a threshold table the marker keeps the map's default pin
								// and no number is drawn.
								if(iconThresholds != null){

									// -999 marks a missing value, -500 a station without data
									if (value == -999){
										icId = defaultIconRes;
										number = "";
									}
							
									double previousT = minThreshold;
									if(value != -500){
										TreeSet<Double> tree = new TreeSet<Double>(iconThresholds.keySet());
										// Keys are visited in ascending order, and each band is
										// [previous key, key). Example with minThreshold 0 and
										// keys 50 and 100: 30 gets the icon of 50 and 70 that of
										// 100, while 150 or -5 match no band and keep
										// defaultIconRes.
										for(double threshold : tree){
											if(value >= previousT && value < threshold){
												icId = iconThresholds.get(threshold);
												break;
											}
											previousT = threshold;
										}
									}
									else{
										// A -500 station gets the no-data icon but still shows its
										// number.
										icId = noDataIconRes;
									}
							
									Bitmap.Config conf = Bitmap.Config.ARGB_8888;
									// The bitmap is dim32 square, and the icon is drawn at its
									// decoded size from the top-left corner.
									Bitmap bmp = Bitmap.createBitmap((int) getContext().getResources().getDimension(R.dimen.dim32), (int) getContext().getResources().getDimension(R.dimen.dim32), conf);
									Canvas canvas = new Canvas(bmp);

									Paint paint = new Paint();
									paint.setTextSize(getContext().getResources().getDimension(R.dimen.text16));
									paint.setColor(Color.BLACK);
									paint.setTextAlign(Paint.Align.CENTER);
									paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

									Bitmap iconImage = BitmapFactory.decodeResource(getContext().getResources(),
											icId);

									canvas.drawBitmap(iconImage, 0, 0, paint);
									// ascent is negative, so subtracting half of descent plus
									// ascent moves the baseline down to center the text
									// vertically.
									canvas.drawText(number, canvas.getWidth() / 2, canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2, paint);

									markerOpt = markerOpt.icon(BitmapDescriptorFactory.fromBitmap(bmp));
								}
								// Entries are added only after the marker exists; update removes
								// them by the same key.
								Marker marker = map.addMarker(markerOpt);
								markers.add(marker);
		                        markerStations.put(marker, stationName);
		                        markerValues.put(marker, allValues);
		                        markerDetails.put(marker, allDetails);
								// The flag is already true here, since the reply returns early
								// otherwise.
								setVisible(true);
							}
						}
					}
					catch (OutOfMemoryError ex) { }
					catch (Exception e) { }
				}
			};
			String[] urls = { url };
			jlt.execute(urls);

		}
    }
    
    /**
     * Replacing the list changes its identity, so a download still running discards its result.
     */
    public void setMarkers(ArrayList<Marker> markers){
		this.markers = markers;
	}
	public ArrayList<Marker> getMarkers(){
		return markers;
	}

    @Override
    public void remove(){
        // Only hides markers; they and their map entries remain, so addToMap shows them without
        // downloading.
        if(getMarkers() != null && getMarkers().size() > 0){
			for(Marker marker: getMarkers()){
				marker.setVisible(false);
			}
		}
        setVisible(false);
    }

    @Override
    public void update(){

        // Removes this layer's markers from the shared maps and from the map; with markers null
        // and the flag false, a pending reply is dropped and the next addToMap downloads again.
        if(getMarkers() != null && getMarkers().size() > 0){
            for(Marker marker : getMarkers()){
                if(markerStations.containsKey(marker))
                    markerStations.remove(marker);
                if(markerValues.containsKey(marker))
                    markerValues.remove(marker);
                if(markerDetails.containsKey(marker))
                    markerDetails.remove(marker);
                marker.remove();
            }
        }
        setMarkers(null);
        setVisible(false);
    }

	public String getValueKey() {
		return valueKey;
	}
	
	public String getFilter() {
		return filterKey;
	}
}
