/*
 * Holds the display settings that a map layer shares: visibility, title, subtitle, connection mode
 * and drawing order. Subclasses decide how the layer is refreshed, added to a GoogleMap and
 * removed from it, while the setters here only store values.
 */
package co.gov.lorrano.oblatro.layers;

import com.google.android.gms.maps.GoogleMap;

public abstract class MapOverlay {
	
	private boolean visible;
	private String title, subtitle;
	/**
	 * Either ONLINE or LOCAL, or null until setMode is called.
	 */
	private ConnectionMode mode;
	private int zIndex;
	
	public void setMode(ConnectionMode value){
		this.mode = value;
	}
	
	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	public void setTitle(String value){
		this.title = value;
	}
	
	public void setSubtitle(String value){
		this.subtitle = value;
	}
	
	public void setZIndex(int value){
		this.zIndex = value;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getSubtitle(){
		return this.subtitle;
	}
	
	public int getZIndex(){
		return this.zIndex;
	}
	
	public ConnectionMode getMode(){
		return this.mode;
	}
	
	public boolean isVisible(){
		return this.visible;
	}
	
	public abstract void update();
		
	public abstract void addToMap(GoogleMap gmap);
	
	public abstract void remove();
	
}
