/*
 * Draws the polygons of a GeoJSON FeatureCollection, stored as a raw Android resource, onto a
 * GoogleMap. For each drawn Polygon it also keeps a PolygonGroup built from the outer ring and the
 * feature's Name. addToMap and drawHighlighted both read and parse the resource and fill the
 * overlays and regions lists in step; drawHighlighted first clears earlier polygons through update
 * and shows only the feature matching a name. remove hides the polygons but keeps them, so a later
 * addToMap only makes them visible again. update takes them off the map and sets overlays to null,
 * so the next addToMap reads the file again.
 */
package co.gov.lorrano.oblatro.layers;

import android.content.Context;

import co.gov.lorrano.oblatro.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalGeoJsonLayer extends MapOverlay {

    /**
     * Opens the raw resource and resolves the stroke color, so both loading methods need it
     * non-null.
     */
    private Context context;
    /**
     * Map polygons from the last load, null before any load and after update; an empty list means
     * the last file gave no polygons, and addToMap then reads the file again.
     */
    private ArrayList<Polygon> overlays;
    /**
     * Outline points and Name for each drawn polygon, at the same index as overlays; update does
     * not clear it, so it keeps the last load's entries.
     */
    private ArrayList<PolygonGroup> regions;

    /**
     * Member names read from the GeoJSON; getJSONObject and getJSONArray throw when one is absent,
     * which ends the whole parse at that feature.
     */
    private static String featuresKey = "features";
    private static String geometryKey = "geometry";
    private static String coordinatesKey = "coordinates";
    private static String propertiesKey = "properties";

    /**
     * The key is matched exactly, and a feature without it ends the parse with a JSONException.
     */
    private static String nameKey = "Name";

    /**
     * The raw resource id is kept through setZIndex and read back with getZIndex as the resource
     * to open.
     */
    public LocalGeoJsonLayer(String title, int layerResourceId, ConnectionMode connectionMode, Context context){
        setTitle(title);
        setZIndex(layerResourceId);
        setMode(connectionMode);
        this.context = context;
        overlays = null;
    }

    /**
     * Returns the live list, not a copy; null before the first load and after update.
     */
    public ArrayList<Polygon> getOverlays(){
        return overlays;
    }
    @Override
    public void addToMap(GoogleMap map){

        // Polygons already built are only shown again and nothing is re-read, so a change in the
        // resource is picked up only after update.
        if(getOverlays() != null && getOverlays().size() > 0){
            for(Polygon overlay : getOverlays()){
                overlay.setVisible(true);
            }
        }
        else if(getMode() == ConnectionMode.LOCAL){

            // Both lists are replaced. Each polygon of a feature adds one Polygon and then one
            // PolygonGroup, so the two lists grow in the same order.
            overlays= new ArrayList<Polygon>();
            regions = new ArrayList<PolygonGroup>();
            // This runs before the try, so a missing resource is not caught here and reaches the
            // caller.
            InputStream inputStream =  this.context.getResources().openRawResource(getZIndex());
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuffer stringBuffer = new StringBuffer("");

            try {

                // readLine drops the line breaks; JSON uses them only as whitespace between
                // tokens, so the joined text parses the same.
                while((receiveString = bufferedReader.readLine()) != null){
                    stringBuffer.append(receiveString);
                }
                bufferedReader.close();

                JSONObject object = new JSONObject(stringBuffer.toString());
                JSONArray features = object.getJSONArray(featuresKey);
                for (int i = 0; i < features.length(); i++) {
                    ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

                    JSONObject feature = features.getJSONObject(i);
                    JSONObject properties = feature.getJSONObject(propertiesKey);
                    JSONObject geometry = feature.getJSONObject(geometryKey);
                    String locationName= properties.getString(nameKey);
                    // Coordinates are read in the MultiPolygon layout: a list of polygons, each a
                    // list of rings, each a list of positions, with ring 0 as the outline.
                    JSONArray polygons = geometry.getJSONArray(coordinatesKey);
                    for (int k = 0; k < polygons.length(); k++){
                        JSONArray rings = polygons.getJSONArray(k);
                        PolygonOptions polygonOptions = new PolygonOptions();
                        JSONArray outerRing = rings.getJSONArray(0);
                        ArrayList<com.google.android.gms.maps.model.LatLng> polygonPoints = new ArrayList<com.google.android.gms.maps.model.LatLng>();
                        // points is reset for every polygon, so each polygon's PolygonGroup
                        // receives its outer ring.
                        points = new ArrayList<GeoPoint>();

                        // GeoJSON stores each point as [longitude, latitude]
                        for(int j = 0; j< outerRing.length(); j++){
                            JSONArray position = outerRing.getJSONArray(j);
                            double lng = position.getDouble(0);
                            double lat = position.getDouble(1);
                            LatLng latLng = new LatLng(lat, lng);
                            GeoPoint gp = new GeoPoint(latLng);
                            polygonPoints.add(latLng);
                            points.add(gp);
                        }

                        // Each polygon of the feature is a map Polygon of its own.
                        polygonOptions.addAll(polygonPoints);
                        // further rings of the polygon are holes
                        if(rings.length() > 1){
                            for(int j = 1; j < rings.length(); j++){
                                ArrayList<com.google.android.gms.maps.model.LatLng> holePoints = new ArrayList<com.google.android.gms.maps.model.LatLng>();
                                JSONArray holeRing = rings.getJSONArray(j);
                                for(int d = 0; d< holeRing.length(); d++){
                                    JSONArray holePosition = holeRing.getJSONArray(d);
                                    double lng = holePosition.getDouble(0);
                                    double lat = holePosition.getDouble(1);
                                    LatLng latLng = new LatLng(lat, lng);
                                    holePoints.add(latLng);
                                }

                                polygonOptions.addHole(holePoints);
                            }
                        }

                        // The fill 0x33FFFFFF is ARGB white with alpha 0x33, about 20 percent
                        // opaque.
                        polygonOptions.strokeWidth(4.0f);
                        polygonOptions.strokeColor(this.context.getResources().getColor(R.color.black));
                        polygonOptions.fillColor(0x33FFFFFF);
                        // An error stops the loop where it occurs; polygons added before it stay
                        // on the map and in both lists.
                        Polygon polygon = map.addPolygon(polygonOptions);
                        overlays.add(polygon);
                        // Receives the outer ring's points and the feature's Name; hole points are
                        // not passed on.
                        PolygonGroup newGroup = new PolygonGroup(points, locationName);
                        regions.add(newGroup);
                        // The flag is set once per polygon, so a file with no features leaves
                        // visibility unchanged.
                        setVisible(true);
                    }
                }
            }
            catch (OutOfMemoryError ex){
            }
            catch (Exception e){}
        }
    }
    /**
     * Always re-reads the resource and rebuilds both lists; unlike addToMap, it never reuses
     * existing polygons, and it takes those drawn before off the map. The feature whose Name
     * equals selector, ignoring case, gets true in the boolean option. A null selector gives
     * false for every feature.
     */
    public void drawHighlighted(GoogleMap map, String selector)
    {
        if (getMode() == ConnectionMode.LOCAL) {

            // update removes the previous polygons from the map and sets overlays to null before
            // the lists are rebuilt, so repeated calls do not stack copies.
            update();
            overlays= new ArrayList<Polygon>();
            regions = new ArrayList<PolygonGroup>();
            // Same reading and parsing as addToMap; openRawResource is again outside the try.
            InputStream inputStream =  this.context.getResources().openRawResource(getZIndex());
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString = "";
            StringBuffer stringBuffer = new StringBuffer("");

            // Only I/O and JSON errors are caught in this method; any other exception reaches the
            // caller.
            try {

                while((receiveString = bufferedReader.readLine()) != null){
                    stringBuffer.append(receiveString);
                }
                bufferedReader.close();

                JSONObject object = new JSONObject(stringBuffer.toString());
                JSONArray features = object.getJSONArray(featuresKey);
                for (int i = 0; i < features.length(); i++) {
                    ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();

                    JSONObject feature = features.getJSONObject(i);
                    JSONObject properties = feature.getJSONObject(propertiesKey);
                    JSONObject geometry = feature.getJSONObject(geometryKey);
                    String locationName= properties.getString(nameKey);
                    JSONArray polygons = geometry.getJSONArray(coordinatesKey);
                    for (int k = 0; k < polygons.length(); k++){
                        JSONArray rings = polygons.getJSONArray(k);
                        PolygonOptions polygonOptions = new PolygonOptions();
                        JSONArray outerRing = rings.getJSONArray(0);
                        ArrayList<com.google.android.gms.maps.model.LatLng> polygonPoints = new ArrayList<com.google.android.gms.maps.model.LatLng>();
                        points = new ArrayList<GeoPoint>();

                        for(int j = 0; j< outerRing.length(); j++){
                            JSONArray position = outerRing.getJSONArray(j);
                            double lng = position.getDouble(0);
                            double lat = position.getDouble(1);
                            LatLng latLng = new LatLng(lat, lng);
                            GeoPoint gp = new GeoPoint(latLng);
                            polygonPoints.add(latLng);
                            points.add(gp);
                        }

                        polygonOptions.addAll(polygonPoints);
                        if(rings.length() > 1){
                            for(int j = 1; j < rings.length(); j++){
                                ArrayList<com.google.android.gms.maps.model.LatLng> holePoints = new ArrayList<com.google.android.gms.maps.model.LatLng>();
                                JSONArray holeRing = rings.getJSONArray(j);
                                for(int d = 0; d< holeRing.length(); d++){
                                    JSONArray holePosition = holeRing.getJSONArray(d);
                                    double lng = holePosition.getDouble(0);
                                    double lat = holePosition.getDouble(1);
                                    LatLng latLng = new LatLng(lat, lng);
                                    holePoints.add(latLng);
                                }

                                polygonOptions.addHole(holePoints);
                            }
                        }

                        polygonOptions.strokeWidth(4.0f);
                        polygonOptions.strokeColor(this.context.getResources().getColor(R.color.black));
                        polygonOptions.fillColor(0x33FFFFFF);
                        // Non-matching polygons are still created, hidden, and kept in overlays,
                        // so remove and update reach them, and a later addToMap would show every
                        // feature.
                        polygonOptions.visible(selector != null && selector.equalsIgnoreCase(locationName));
                        Polygon polygon = map.addPolygon(polygonOptions);
                        overlays.add(polygon);
                        PolygonGroup newGroup = new PolygonGroup(points, locationName);
                        regions.add(newGroup);
                        // The layer flag ends false even when the matching polygon is shown.
                        setVisible(false);
                    }
                }
            }
            catch(IOException ex){
            }
            catch(JSONException ex){
            }
        }
    }

    /**
     * Replaces the list without touching the map; polygons in the old list stay drawn.
     */
    public void setOverlays(ArrayList<Polygon> overlays){
        this.overlays = overlays;
    }

    /**
     * Returns the live list; null until a load has run, and kept across update.
     */
    public ArrayList<PolygonGroup>getRegions(){
        return regions;
    }

    @Override
    public void remove(){
        // Only hides the polygons; they stay in overlays, so addToMap can show them without
        // reading the file.
        if(getOverlays() != null && getOverlays().size() > 0){
            for(Polygon overlay: getOverlays()){
                overlay.setVisible(false);
            }
        }
        setVisible(false);
    }
    @Override
    public void update(){

        // Takes the polygons off the map for good; with overlays null the next addToMap parses the
        // resource again, while regions is left as it was.
        if(getOverlays() != null && getOverlays().size() > 0){
            for(Polygon overlay : getOverlays()){
                overlay.remove();
            }
        }
        setVisible(false);
        setOverlays(null);

    }
}
