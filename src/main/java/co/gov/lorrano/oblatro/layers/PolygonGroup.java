package co.gov.lorrano.oblatro.layers;

import java.util.ArrayList;

/**
 * Clase con propiedades de los datos
 * de las áreas.
 *
 */
public class PolygonGroup {

	/**
	 * Lista de coordenadas definiendo los vertices.
	 */
	private ArrayList<GeoPoint> points;
	
	/**
	 * Nombre del poligono
	 */
	private String name;

	// Constructor
	public PolygonGroup(ArrayList<GeoPoint> points, String name) {
		// The caller's list is kept by reference, so later changes to it show through getPoints.
		this.points = points;
		this.name = name;
	}

	public ArrayList<GeoPoint> getPoints() {
		return points;
	}

	public String getName() {
		return name;
	}
	
}
