package co.gov.lorrano.oblatro.layers;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cargar capas locales con informacion de georreferenciación.
 *
 */
public class LocalGeoLayer extends MapOverlay {

	/**
	 * Claves para acceder a la informacion del GeoJSON
	 */
	private static String featuresKey = "features";
	private static String geometryKey = "geometry";
	private static String coordinatesKey = "coordinates";
	private static String propertiesKey = "properties";
	/**
	 * Every feature needs a Name property. If it is missing, an exception ends the load.
	 */
	private static String nameKey = "Name";
	
	/**
	 * Contiene todas los overlay que han sido cargados.
	 */
	private ArrayList<Polygon> overlays;
	
	/**
	 * One PolygonGroup per polygon of a feature, in the same order as overlays.
	 */
	private ArrayList<PolygonGroup> regions;
	
	
	/**
	 * Contexto de ejecución de la aplicación Android.
	 * Es la referencia a memoria para el proceso de inicialización.
	 */
	private Context context;
	
	
	private int strokeColor;
	
	
	private float strokeWidth;
	
	
	/**
	 * The fill colour of the polygons. The inherited z-index holds the raw resource id.
	 */
	private int fillColor;
	

	/**
	 * Constructor: establece el título y la conexión.
	 * @param title Título y descripción de la capa.
	 * @param resourceFile identificador del recurso
	 * @param mode Modo de conexión <b>ONLINE</b> o <b>LOCAL</b>.
	 * 
	 */
	public LocalGeoLayer(String title,
			int resourceFile, ConnectionMode mode, Context context,
			int strokeColor, float strokeWidth, int fillColor) {
        this.setTitle(title);
        // The resource id is stored through setZIndex and read back with getZIndex in addToMap.
        setZIndex(resourceFile);
        setMode(mode);
        this.context = context;
        // Overlays start null, so the first addToMap reads the file.
        setOverlays(null);
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
        
    }
	
	public ArrayList<Polygon> getOverlays() {
		return overlays;
	}

	/**
	 * Añade todos los spots del sensor al mapa interactivo.
	 * @param map Mapa interactivo para inyectar los spots.
	 */
	@Override
	public void addToMap(GoogleMap map) {
				
		//checa si ya fueron cargados
		if (getOverlays()!=null && getOverlays().size()>0) {
			
			// iterar todas las superficies y volverlas visibles de nuevo
			for (Polygon marker : getOverlays()) {
                // Already-built overlays are reused. The resource is read again only after update.
                marker.setVisible(true);
            }
			
		} else if (this.getMode() == ConnectionMode.LOCAL) {

			// nueva coleccion
			this.overlays = new ArrayList<Polygon>();
	        this.regions = new ArrayList<PolygonGroup>();
	        
	        // ID de Recurso Local
	        int resourceFile = this.getZIndex();
	        // This call is outside the try, so an unknown resource id throws out of addToMap
	        // instead of being ignored.
	        InputStream inputStream = context.getResources().openRawResource(resourceFile);

	        // Lector de Archivo de Entrada
	        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
	        // Lines are joined without separators. This is harmless for JSON, where line breaks
	        // are only whitespace.
	        StringBuffer result = new StringBuffer("");
	        String line = "";
	        
	        try	{
					
	            // obtiene resultados
	            while ((line = rd.readLine()) != null) {
	                    result.append(line);
	            }
	            rd.close();
	            
	            // parse resultados en JSON
	            JSONObject json = new JSONObject(result.toString());
				JSONArray jsonFeatures = json.getJSONArray(featuresKey);
				 
				// itera sobre todos los elementos en la coleccion
				for (int i=0; i<jsonFeatures.length(); i++) {
					
                    // Reset for every polygon below, so each polygon's region keeps its first ring.
                    ArrayList<GeoPoint> geoPoints = new ArrayList<GeoPoint>();

                    // extrae todas las subsecciones (nombre y coordenadas)
					JSONObject feature = jsonFeatures.getJSONObject(i);
					JSONObject jsonProperties = feature.getJSONObject(propertiesKey);
					JSONObject jsonGeometry = feature.getJSONObject(geometryKey);
					String name = jsonProperties.getString(nameKey );
					
					// obtiene las coordenadas
					JSONArray jsonCoordinates = jsonGeometry.getJSONArray(coordinatesKey);

					// itera sobre todos los pares de coordenadas
					for (int j=0; j<jsonCoordinates.length(); j++) {
                           
                            // Coordinates must be nested as in a MultiPolygon: polygons, then
                            // rings, then [lon, lat] pairs. A flatter nesting throws and ends the
                            // load.
                            JSONArray coords = jsonCoordinates.getJSONArray(j);
                            JSONArray coordsArray = coords.getJSONArray(0);

							// instancia: one map Polygon per polygon of the feature
                            com.google.android.gms.maps.model.PolygonOptions options = new com.google.android.gms.maps.model.PolygonOptions();

							ArrayList<LatLng> coordenadas = new ArrayList<LatLng>();
							geoPoints = new ArrayList<GeoPoint>();

							// itera sobre todas las coordenadas en la region
							for (int k=0; k<coordsArray.length(); k++) {
								JSONArray latLng = coordsArray.getJSONArray(k);
								double longitude = latLng.getDouble(0);
								double latitude = latLng.getDouble(1);
								LatLng point = new LatLng(latitude, longitude);
								GeoPoint geoPoint = new GeoPoint(point);
								coordenadas.add(point);
								geoPoints.add(geoPoint);
		                    }

							// anade el conjunto de coordenadas como opcion
							options.addAll(coordenadas);

							// Rings after the first are read the same way and passed through
							// options.addHole, separately from the first ring.
							if(coords.length()>1){
								for (int l=1; l<coords.length(); l++) {
									ArrayList<LatLng> holePoints = new ArrayList<LatLng>();
									JSONArray holeRing = coords.getJSONArray(l);
									for (int m=0; m<holeRing.length(); m++) {
										JSONArray latLng = holeRing.getJSONArray(m);
										double longitude = latLng.getDouble(0);
										double latitude = latLng.getDouble(1);
										holePoints.add(new LatLng(latitude, longitude));

									}
									options.addHole(holePoints);
								}
							}

					
							// anadir estilos a las opciones
							options.strokeWidth(this.strokeWidth);
							options.strokeColor(this.strokeColor);
							options.fillColor(this.fillColor);
					
							// anadir opcion al mapa
							Polygon overlay = map.addPolygon(options);
							// overlays and regions are appended together, so index i in both lists refers
							// to the same polygon.
							this.overlays.add(overlay);
							PolygonGroup region = new PolygonGroup(geoPoints, name);
							this.regions.add(region);
					
							// marcar la capa como visible
							setVisible(true);
		            }
		            				
	            }
	            
			} catch (OutOfMemoryError e) {
				// ignorar el error por ahora
			} catch (Exception e) {
				// ignora la falla de JSON
			}

	        
		}

	}
	
	
	
	public void setOverlays(ArrayList<Polygon> overlays) {
		this.overlays = overlays;
	}

	
	/**
	 * Null until the first LOCAL load. update leaves it as it is, and the next load rebuilds it.
	 */
	public ArrayList<PolygonGroup> getRegions() {
		return regions;
	}
	
	@Override
	public void remove() {
		// Only hides the overlays. The list is kept so addToMap can show them again without
		// reading the file.
		if (getOverlays()!=null && getOverlays().size()>0){
			
			// itera sobre todas las superficies para cambiarlos a invisibles
			for (Polygon marker : getOverlays()) {
                marker.setVisible(false);
            }
			
		}
		
		// set visible flag to false
		setVisible(false);
	}

	
	@Override
	public void update() {
		
		// remove overlays
		if (getOverlays()!=null && getOverlays().size()>0){
			
			// itera sobre todas las superficies para eliminarlas del mapa
			for (Polygon marker : getOverlays()) {
                marker.remove();
            }
			
		}
		setVisible(false);
		// Clearing the list makes the next addToMap read the resource and rebuild overlays and
		// regions.
		setOverlays(null);
		
		
	}

}
