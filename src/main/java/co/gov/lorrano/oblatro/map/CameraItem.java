/*
 * Holds one camera's title and the image route that CameraAdapter downloads its preview from.
 */
package co.gov.lorrano.oblatro.map;

public class CameraItem {
	
	private String title;
	private String route;
	public CameraItem(String title, String route) {
		this.title=title;
		this.route=route;
	}
	public String getTitle() {
		return title;
	}
	public String getRoute() {
		return route;
	}


}
