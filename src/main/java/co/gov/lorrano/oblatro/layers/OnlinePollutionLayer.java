package co.gov.lorrano.oblatro.layers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import co.gov.lorrano.oblatro.map.MarkerInfoWindowAdapter;

/**
 * Cargar capas en linea con informacion de georrefenciacion y valores para los sensores, estaciones de monitoreo.
 *
 */
public class OnlinePollutionLayer extends MapOverlay {

	/**
	 * Claves para acceder a la informacion del JSON
	 */
	private static String featuresKey = "features";
	private static String geometryKey = "geometry";
	private static String coordinatesKey = "coordinates";
	private static String propertiesKey = "properties";
	/**
	 * The station property is fixed here. It becomes the marker title and, together with Codigo,
	 * is left out of the value lists.
	 */
	private static String stationKey = "Estacion";


	/**
	 * Contiene todas las señales en memoria asociadas con este sensor.
	 */
	private ArrayList<Marker> markers;
		
	/**
	 * Contiene todas las señales en memoria con sus respectivos títulos.
	 */
	public static HashMap<Marker, String> markerTitles = new HashMap<Marker, String>();
	
	/**
	 * Contiene todas las señales en memoria con sus respectivos detalles en mensajes informativos.
	 */
	public static HashMap<Marker, String> markerDetails = new HashMap<Marker, String>();
	
	/**
	 * Contiene todas las señales en memoria con sus correspondientes listas de valores.
	 */
	public static HashMap<Marker, ArrayList<String>> markerValues = new HashMap<Marker, ArrayList<String>>();
	
	/**
	 * Contiene todas las señales en memoria con sus correspondientes listas de descripciones.
	 */
	public static HashMap<Marker, ArrayList<String>> markerLabels = new HashMap<Marker, ArrayList<String>>();
	
	
	/**
	 * Contexto de ejecución de la aplicación Android.
	 * Es la referencia a memoria para el proceso de inicialización.
	 */
	private Context context;
	
	 /**
	  * Static, so it is shared by every instance and replaced each time a layer is constructed. It
	  * maps JSON property names to display labels.
	  */
	 private static HashMap<String, String> labelNames = new HashMap<String, String>();
	    
	 /**
	  * Unit suffix per property. An empty suffix still appends a trailing space to the value.
	  */
	 private static HashMap<String, String> unitNames = new HashMap<String, String>();
	 
	 /**
	  * Lista de niveles usados para definir los rangos de color de los markes.
	  */
	 private HashMap<Double,Integer> levelColors;
	 
	 /**
	  * Nivel mínimo inferior para asignar los colores iniciales.
	  */
	 private double minLevel;
	 
	 /**
	  * Color por defecto si el valor no cae en ningún rango.
	  */
	 private int defaultColor;
	 
	 /**
	  * Color de valores no disponibles.
	 */
	 private int noDataColor;
	 
	 /**
	  * Clave del valor.
	  */
	  private String valueKey;
	  
	
	/**
	 * Constructor: establece el título y la conexión.
	 * @param title Título y descripción de la capa.
	 * @param mode Modo de conexión <b>ONLINE</b> o <b>LOCAL</b>.
	 * 
	 */
	
	 public OnlinePollutionLayer(String title,
			String path, ConnectionMode mode, Context context,
			double minLevel, HashMap<Double,Integer> levelColors,
			int defaultColor,int noDataColor, String valueKey) {
		
		 		// path is stored as the subtitle and later used as the address of the JSON
		 		// request. The layer starts hidden.
		 		this.setTitle(title);
				setSubtitle(path);
		        setMode(mode);
		        this.minLevel = minLevel;
		        // Each key is the exclusive upper bound of a range. Its lower bound is the
		        // previous key, or minLevel for the lowest key.
		        this.levelColors = levelColors;
		        this.context = context;
		        this.defaultColor = defaultColor;
		        this.noDataColor = noDataColor;
		        this.valueKey = valueKey;
		          // Hacer invisible por defecto
		          setVisible(false);
		        
		        // Replaced on every construction, so all instances end up using the maps filled by
		        // the last constructor call.
		        labelNames = new HashMap<String, String>();
		        unitNames = new HashMap<String, String>();
		        
		        labelNames.put("PM2.5_CC-prom", "Promedio 24h");
		        labelNames.put("PM2.5_CC-ICA", "ICA PM2.5");
		        
		        unitNames.put("PM2.5_CC-prom", "µg/m³");
		        unitNames.put("PM2.5_CC-ICA", "");
			
	}
			
	
	/**
	 * Null until an ONLINE load in addToMap, and null again after update.
	 */
	public ArrayList<Marker> getMarkers() {
		return markers;
	}

	
	/**
	 * Añade todos los spots del sensor al mapa interactivo.
	 * @param map Mapa interactivo para inyectar los spots.
	 */
	@Override
	public void addToMap(GoogleMap map) {
		
		// Asegurarse de que sea visible
		setVisible(true);
		
		// checa si ya fueron cargados
		if (getMarkers()!=null&&getMarkers().size()>0){
			
			// iterar todas las superficies y volverlas visibles de nuevo
			for (Marker marker : getMarkers()) {
                // Markers already loaded are reused. Nothing is fetched again until update clears
                // the list.
                marker.setVisible(true);
            }
			
		} else if (this.getMode() == ConnectionMode.ONLINE) {
			
			// nueva coleccion
			markers = new ArrayList<Marker>();
			final ArrayList<Marker> loading = markers;
	        
            // handler largo para cargas de hilo
			String[] nameKeys = {};
			String[] nameValues = {};
			
			// The JSON is downloaded off the UI thread. The markers are built once it is in,
			// unless the layer was hidden or reloaded meanwhile.
			JsonLoadTask jsonTask = new JsonLoadTask(nameKeys, nameValues){
				@Override
				protected void onPostExecute(JSONObject json){
					if (!isVisible() || getMarkers() != loading)
						return;
					// Any failure ends the load silently. Markers added before it stay in the list,
					// so a partial load is kept until update. An empty list is fetched again on the
					// next call.
					try {
			            // A null result leaves the list empty, so the next addToMap tries again.
			            if (json!=null) {
	            	
			            	// InfoWindowAdapter is only built when a context was given.
			            	if (context!=null)
			            		map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(context));
							JSONArray jsonFeatures = json.getJSONArray(featuresKey);
					 
							// ciclo sobre todos los elementos contenidos en el diccionario
							for (int i=0; i<jsonFeatures.length(); i++) {
		                           JSONObject feature = jsonFeatures.getJSONObject(i);
		                           JSONObject jsonGeometry = feature.getJSONObject(geometryKey);
		                           JSONObject jsonProperties = feature.getJSONObject(propertiesKey);
		                           JSONArray jsonCoordinates = jsonGeometry.getJSONArray(coordinatesKey);
		                           DecimalFormat df = new DecimalFormat("#0.00000");
		                           String title = jsonProperties.getString(stationKey);
		                           ArrayList<String> markerLabelsArray = new ArrayList<String>();
		                               ArrayList<String> markerValuesArray = new ArrayList<String>();
                               
		                               Iterator<String> fieldNamesIterator = jsonProperties.keys();
		                               while (fieldNamesIterator.hasNext()) {
		                               	String key = fieldNamesIterator.next();
		                               	// Every other property adds one label and one value at the same
		                               	// index, in the JSON's key order.
		                               	if (!key.equalsIgnoreCase("Codigo") && !key.equalsIgnoreCase("Estacion")) {

		                               		// obtener las descripciones de objetos
											if(labelNames.containsKey(key)) {
												markerLabelsArray.add(labelNames.get(key));
											}
											else {
												markerLabelsArray.add(key);
											}

		                               		String valueText;
											if(unitNames.containsKey(key)) {
												// The raw text is shown: 12.3 shows "12.3 µg/m³", and a
												// negative or non-numeric value shows "No disponible".
												Double value = jsonProperties.optDouble(key);
												 if(value>=0)
													 valueText = jsonProperties.getString(key) + " " + unitNames.get(key);
												 else
													 valueText = "No disponible";
											}
											else {
												// a non-numeric value is shown as it is
												Double value = jsonProperties.optDouble(key);
												 if(value.isNaN() || value>=0)
													 valueText = jsonProperties.getString(key);
												 else
													 valueText = "No disponible";
											}
									
									
											markerValuesArray.add(valueText);

		                               	}
		                               }
                               
								// GeoJSON stores [longitude, latitude], so index 1 is the latitude and
								// index 0 the longitude.
								com.google.android.gms.maps.model.MarkerOptions m = new com.google.android.gms.maps.model.MarkerOptions().position(new LatLng(jsonCoordinates.getDouble(1), jsonCoordinates
								    .getDouble(0)));
						
								// extraer valor de color
								Double value = -1.0;
								// If the valueKey property is missing or not numeric, continue skips the
								// feature. It gets no marker, and its labels and values are dropped.
								try {
									value = jsonProperties.getDouble(getValueKey());
								} catch (Exception e) {
									value = -1.0;
									continue;
								}
						
								// asignar color del marcador 
								if (levelColors!=null) {
							
									int selectedColor;
									com.google.android.gms.maps.model.BitmapDescriptor selectedIcon;
							
									// extraer del valor el color de marcador basado en diccionario de configuracion
									Double lastLevel = minLevel;
							
									if (value==-999) // sin dato
										selectedIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(defaultColor);
							
									// -500 takes noDataColor. Every other value goes through the level
									// ranges.
									if (value!=-500) {
										selectedColor = defaultColor;
							    
										// TreeSet sorts the keys in ascending order, which the range walk
										// below needs, because HashMap order is arbitrary.
										Set<Double> sortedLevels = new TreeSet<Double>(levelColors.keySet());
							
										for (Double nLevel : sortedLevels) {
											// With minLevel 0 and keys 12, 35.4, 55.4, a value of 20 fails
											// [0,12) and matches [12,35.4), taking the color of 35.4.
											// Values below minLevel or at or above 55.4 keep defaultColor.
											if (value>=lastLevel && value<nLevel) {
												selectedColor = levelColors.get(nLevel);
												break;
											} else
												lastLevel = nLevel;
										}
								
										selectedIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(selectedColor);
								
									} else // no dato
										selectedIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(noDataColor);
							
									// asignar icono custom basado en el color
									m.icon(selectedIcon);
						
								}
						
								// The marker object is the key in the shared static maps, which update
								// clears again.
								Marker myMarker = map.addMarker(m);
				                markers.add(myMarker);

				                markerTitles.put(myMarker, title);
		                        markerValues.put(myMarker, markerValuesArray);
		                        markerLabels.put(myMarker, markerLabelsArray);
                       
				                // aseguarse de que sea visible
								setVisible(true);
						
							}
			            }
	            
	            	
					} catch (OutOfMemoryError e) {
				
						// ignorar el error por el momento...
				
					} catch (Exception e) {
						// fallo en la obtencion del json
					}
				}
			};
			
			// obtener el objeto json
			jsonTask.execute(getSubtitle());
		
		}

		
	}

	/**
	 * Only replaces the reference. Markers on the map and entries in the static maps are
	 * untouched.
	 */
	public void setMarkers(ArrayList<Marker> markers) {
		this.markers = markers;
	}

	
	
	public String getValueKey() {
		return valueKey;
	}
	
	
	@Override
	public void remove() {
		// Only hides the markers. The list is kept so the next addToMap shows them again without
		// fetching.
		if (getMarkers()!=null&&getMarkers().size()>0){
			
			// iterar sobre todas las marcas para hacerlas invisibles
			for (Marker marker : getMarkers()) {
                marker.setVisible(false);
            }
			
		}
		
		 // hacerlo invisible
		setVisible(false);
	}
	
	@Override
	public void update() {
		
		// elimina todos los marcadores y se limpia para forzar la recarga.
		if (getMarkers()!=null&&getMarkers().size()>0){
			
			// iterar sobre todos los marcadores
			for (Marker marker : getMarkers()) {
				// Entries leave the shared maps together with their marker, so the static maps do
				// not keep markers that are gone.
				markerTitles.remove(marker);
                markerValues.remove(marker);
                markerLabels.remove(marker);
                marker.remove();
            }
			
		}
		// A null list makes the next addToMap fetch the JSON again.
		setMarkers(null);
		
		// eliminar
		setVisible(false);
		
	}
	
}
