/*
 * Extends a station with its location fields and coordinates, and the text setters store an empty
 * string in place of the text "null" in any letter case.
 */
package co.gov.lorrano.oblatro.layers;

public class StationDetail extends Station {

	private String city, comuna, district, neighborhood, subBasin, stationCode;
	/**
	 * Both default to 0.0 until their setters are called, and neither value is checked against any
	 * range.
	 */
	private double latitude, longitude;
	
	public void setLatitude(double lat){
		this.latitude = lat;
	}
	
	public void setLongitude(double lon){
		this.longitude = lon;
	}
	
	public String getCity(){
		return this.city;
	}
	
	public void setCity(String value){
		// The check ignores case, so "NULL" or "Null" also becomes "", while a null argument
		// throws NullPointerException from toLowerCase.
		this.city = value.toLowerCase().equals("null") ? "" : value;
	}
	
	public String getComuna(){
		return this.comuna;
	}
	
	public void setComuna(String value){
		this.comuna = value.toLowerCase().equals("null") ? "" : value;
	}
	
	public String getNeighborhood(){
		return this.neighborhood;
	}
	
	public void setNeighborhood(String value){
		this.neighborhood = value.toLowerCase().equals("null") ? "" : value;
	}
	
	public String getSubBasin(){
		return this.subBasin;
	}
	
	public void setSubBasin(String value){
		this.subBasin = value.toLowerCase().equals("null") ? "" : value;
	}
	
	public String getDistrict(){
		return this.district;
	}
	
	public double getLatitude(){
		return this.latitude;
	}
	
	public double getLongitude(){
		return this.longitude;
	}
}
