package co.gov.lorrano.oblatro.layers;

//Enumeration used in order to get the connection mode
 public enum ConnectionMode {
	/**
	 * MapOverlay keeps no default mode, so getMode returns null until setMode is called.
	 */
	ONLINE,
	LOCAL
 }
