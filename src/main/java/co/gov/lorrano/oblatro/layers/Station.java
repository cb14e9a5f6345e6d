/*
 * Base for a station, holding its code and name with plain getters and setters.
 */
package co.gov.lorrano.oblatro.layers;

public abstract class Station {
	private String code, name;
	
	public String getCode(){
		return this.code;
	}
	
	public void setCode(String value){
		this.code = value;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setName(String value){
		this.name = value;
	}
}
