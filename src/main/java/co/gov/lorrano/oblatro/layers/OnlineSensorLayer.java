package co.gov.lorrano.oblatro.layers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import co.gov.lorrano.oblatro.map.MarkerInfoWindowAdapter;

/**
 * Cargar capas en linea con informacion de georrefenciacion y valores para los sensores, estaciones de monitoreo.
 *
 */
public class OnlineSensorLayer extends MapOverlay {

	/**
	 * Claves para acceder a la informacion del JSON
	 */
	private static String featuresKey = "features";
	private static String geometryKey = "geometry";
	private static String coordinatesKey = "coordinates";
	/**
	 * No station constant here. The station property key is passed to the constructor.
	 */
	private static String propertiesKey = "properties";

	
	/**
	 * Contiene todas las señales en memoria asociadas con este sensor.
	 */
	private ArrayList<Marker> markers;
	
	/**
	 * Contiene todas las señales en memoria con sus respectivos títulos.
	 */
	public static HashMap<Marker, String> markerTitles = new HashMap<Marker, String>();
	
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
	 * Icono normal que puede ser usado para los marcadores.
	 */ 
	private int normalIcon;
	
	/**
	 * Icono de alerta que puede ser usado para los marcadores en caso de alerta (si aplica).
	 */
	private int alertIcon;
	
	/**
	 * Descripcion usada para los propieades de la etiqueta.
	 */
	private HashMap<String, String> labelNames = new HashMap<String, String>();
		
	/**
	 * Valores usados para los propieades de unidades.
	 */
	private HashMap<String, String> unitNames = new HashMap<String, String>();
	
	
	/**
	 * Clave para el identificador del nombre de estacion.
	 */
	private String stationKey;
 	 
	 
	/**
	 * Clave para indicar las alerta de los sensores. 
	 * Seran usada para indicar que estaciones tienen ocurrencias alertas.
	 */
	 private String flagKey;
	 
	/**
	 * Lista de claves usadas para las etiquetas (descripcion) y valores (de datos).
	 */
	private ArrayList<String> fieldNames = new ArrayList<String>();
	
	
	/**
	 * Constructor: establece el título y la conexión.
	 * @param title Título y descripción de la capa.
	 * @param mode Modo de conexión <b>ONLINE</b> o <b>LOCAL</b>.
	 * @param fieldNames - Claves en el JSON para acceder a nombres de valores.
	 * @param labelNames - Nombres enmascarados para las claves en el JSON con informacion de valores.
	 * @param unitNames - Nombres de unidades de medida que caracterizan los valores.
	 * @param normalIcon - Icono normal por defecto usado para los marcadores en el mapa.
	 * @param alertIcon - Icono especial por defecto usado para los marcadores en el mapa.
	 * @param stationKey - Clave usado para identificar las estaciones en el JSON.
	 * @param flagKey - Clave opcional usado para identificar las alertas en sensores.
	 * 
	 */
	 public OnlineSensorLayer(String title, String path, ConnectionMode mode, Context context,
			 ArrayList<String> fieldNames, HashMap<String, String> labelNames,
			 HashMap<String, String> unitNames, int normalIcon, int alertIcon,
			 String stationKey, String flagKey) {
			// Lists and maps are kept by reference, not copied. The layer starts hidden until
			// addToMap runs.
			setTitle(title);
			setSubtitle(path);
	        setMode(mode);
	        setContext(context);
	        setFieldNames(fieldNames);
	        setLabelNames(labelNames);
	        setUnitNames(unitNames);
	        setNormalIcon(normalIcon);
	        setAlertIcon(alertIcon);
	        setStationKey(stationKey);
	        setFlagKey(flagKey);
	        
	        // Hacer invisible por defecto
	        setVisible(false);
	        
	}

	
	/**
	 * Only properties whose key is in this list appear in the info lists. Their order follows the
	 * JSON's key order, not this list.
	 */
	public ArrayList<String> getFieldNames() {
		return fieldNames;
	}
	
	
	public ArrayList<Marker> getMarkers() {
		return markers;
	}

	
	public void setNormalIcon(int sensorIcon) {
		this.normalIcon = sensorIcon;
	}
	
	/**
	 * Establecer el contexto de ejecución.
	 * El contexto representa un referencia a memoria para el proceso de inicialización.
	 * @param context Contexto donde se ejecuta la aplicación.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Añade todos los spots del sensor al mapa interactivo.
	 * @param map Mapa interactivo para inyectar los spots.
	 */
	@Override
	public void addToMap(GoogleMap map) {
		
		// asegurar de que sea visible
		setVisible(true);
		
		// checa si ya fueron cargados
		if (getMarkers()!=null&&getMarkers().size()>0){
			
			// iterar todas las superficies y volverlas visibles de nuevo
			for (Marker marker : getMarkers()) {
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
					// Any failure ends the load silently. Markers added before it stay, and an empty
					// list is fetched again on the next call.
					try {
			            if (json!=null) {
	            	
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
                           
		                           // If the feature has no station property, an exception ends the whole
		                           // load.
		                           String title = jsonProperties.getString(getStationKey());
                                
		                           ArrayList<String> markerLabelsArray = new ArrayList<String>();
		                           ArrayList<String> markerValuesArray = new ArrayList<String>();
                               
		                               Iterator<String> fieldNamesIterator = jsonProperties.keys();
		                               while (fieldNamesIterator.hasNext()) {
		                               	String key = fieldNamesIterator.next();
		                               	// A null fieldNames list throws here and ends the load.
		                               	if (getFieldNames().contains(key)) {

		                               		// obtener las descripciones de objetos
											if(getLabelNames().containsKey(key)) {
												markerLabelsArray.add(getLabelNames().get(key));
											}
											else {
												markerLabelsArray.add(key);
											}

											if(getUnitNames().containsKey(key)) {
												// The raw text is shown with no numeric parsing. For
												// example, "23.5" with unit "mm" shows "23.5 mm".
												markerValuesArray.add(jsonProperties.getString(key) + " " + getUnitNames().get(key));
											}
											else {
												markerValuesArray.add(jsonProperties.getString(key));
											}

		                               	}
		                               }
                               
								// GeoJSON stores [longitude, latitude], so index 1 is the latitude and
								// index 0 the longitude.
								com.google.android.gms.maps.model.MarkerOptions m = new com.google.android.gms.maps.model.MarkerOptions().position(new LatLng(jsonCoordinates.getDouble(1), jsonCoordinates
								    .getDouble(0)));
						
								int currentIcon = normalIcon;
								int alertValue = 0;
								// Only a flag of exactly 1 selects alertIcon. A missing flag, a null
								// flagKey or a non-integer value keeps normalIcon, and the feature still
								// gets a marker.
								try {
									alertValue = jsonProperties.getInt(getFlagKey());
									if(alertValue==1)
										currentIcon = alertIcon;
								} catch (Exception e) {
									currentIcon = normalIcon;
								}
								com.google.android.gms.maps.model.BitmapDescriptor icono = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(currentIcon) ;
						
								m.icon(icono);
						
						
								Marker myMarker = map.addMarker(m);
				                markers.add(myMarker);

				                // These static maps belong to this class, separate from those of
				                // OnlinePollutionLayer, and are shared by all its instances.
				                markerTitles.put(myMarker, title);
		                        markerValues.put(myMarker, markerValuesArray);
		                        markerLabels.put(myMarker, markerLabelsArray);
                       
				                // aseguarse de que sea visible
								setVisible(true);
						
							}
			            }
	            
	            	
					} catch (OutOfMemoryError e) {
						// omitir mientras tanto
					} catch (Exception e) {
						// fallo en la carga del json
					}
				}
			};
			
			// obtener el objeto json
			jsonTask.execute(getSubtitle());
		
		}

		
	}
	
	public void setStationKey(String stationKey) {
		this.stationKey = stationKey;
	}


	public void setLabelNames(HashMap<String, String> labels) {
		this.labelNames = labels;
	}
	 
	public HashMap<String, String> getLabelNames() {
		return labelNames;
	}
	
	public void setFlagKey(String flagKey) {
		this.flagKey = flagKey;
	}
	public void setAlertIcon(int alertIcon) {
		this.alertIcon = alertIcon;
	}
	/**
	 * Only replaces the reference. Markers on the map and entries in the static maps are
	 * untouched.
	 */
	public void setMarkers(ArrayList<Marker> markers) {
		this.markers = markers;
	}
	
	
	public void setFieldNames(ArrayList<String> fieldNames) {
		this.fieldNames = fieldNames;
	}


	public void setUnitNames(HashMap<String, String> units) {
		this.unitNames = units;
	}


	public HashMap<String, String> getUnitNames() {
		return unitNames;
	}
	
	
	public String getStationKey() {
		return stationKey;
	}
 
	public String getFlagKey() {
		return flagKey;
	}
	
	@Override
	public void remove() {
		// Only hides the markers. The list is kept so addToMap can show them again without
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
