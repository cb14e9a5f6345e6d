/*
 * Lists two geometry kinds, polygon and multipolygon, as enum constants.
 */
package co.gov.lorrano.oblatro.layers;

public enum GeometryType {
	POLYGON, MULTIPOLYGON;
}
