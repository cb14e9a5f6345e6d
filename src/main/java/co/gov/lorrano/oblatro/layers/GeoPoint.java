package co.gov.lorrano.oblatro.layers;

import com.google.android.gms.maps.model.LatLng;

/**
 * Clase para manejar coordenadas
 * en los poligonos.
 *
 */
public class GeoPoint {

	private LatLng location;

		/**
		 * Constructor: establece la posición.
		 * @param location Coordenadas en latitude y longitude.
		 */
		public GeoPoint(LatLng location) {
			// Holds the given LatLng as is. No copy is made, and null is stored unchanged.
			this.location = location;
	    }
		
		/**
 	     * Extrae la localizacion previamente establecida.
 	     * @return Object con la localizacion.
 	     */
 		public LatLng getLocation() {
 			return this.location;
 		}

}
