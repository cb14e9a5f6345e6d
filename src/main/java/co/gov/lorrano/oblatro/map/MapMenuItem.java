package co.gov.lorrano.oblatro.map;

import co.gov.lorrano.oblatro.layers.MapOverlay;

/**
 * A menu row is either a layer entry or a header; source holds "Layer" or "Title" for
 * MapMenuAdapter, and type is the drawable resource id used as its background.
 */
public class MapMenuItem {

	private String title;
	private MapOverlay layer;
	private String subtitle;
	private String source;
	private int type;

	
	public MapMenuItem(){
	}
	public MapMenuItem(
			String title,
			MapOverlay layer,
			String subtitle,
			String source, int type){
		this.title =title;
		this.layer = layer;
		this.subtitle= subtitle;
		this.source  = source;
		this.type = type;
	}
	/**
	 * Constructor para las listas del menu
	 * @param source Layer o Title
	 * @param type recurso R.drawable usado como fondo
	 */
	public MapMenuItem(
			String title,
			String source, int type)
	{
		// layer stays null here. MapMenuAdapter reads it only for "Layer" rows, which need
		// setLayer or the five-argument constructor.
		this.title = title;
		this.source = source; // layer o title
		this.type = type;
	}

	
	public String getTitle() {return title;}
	public void setLayer(MapOverlay layer){this.layer = layer;}
	public MapOverlay getLayer() {return layer;}
	
	public String getSource() {return source;}
	public int getType() {return type;}

}
