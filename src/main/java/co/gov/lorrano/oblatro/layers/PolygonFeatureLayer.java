/*
 * Downloads GeoJSON-style features in ONLINE mode and draws them as filled polygons. For each
 * feature it reads a name from the nameKey property. It builds parallel label and value lists from
 * the properties listed in displayFields, applying aliases and units, and picks the highlight or
 * default style from the highlightKey property. Every drawn Polygon goes into overlays and the
 * static name, detail and key maps, and a PolygonGroup of its outline goes into polygonModels.
 * remove hides the polygons, and update deletes them and their map entries, so the next addToMap
 * downloads again.
 */
package co.gov.lorrano.oblatro.layers;

import android.content.Context;
import android.widget.Toast;

import co.gov.lorrano.oblatro.map.MarkerInfoWindowAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the features fetched from the URL kept as subtitle as map polygons, one Polygon per
 * feature or per part of a MULTIPOLYGON feature, and records each polygon's name, labels and
 * values in the static maps.
 */
public class PolygonFeatureLayer extends MapOverlay{

    /**
     * Static, so shared by every instance of the layer; entries are keyed by the Polygon returned
     * from addPolygon and removed only by update. The lists in markerDetails and markerKeys run in
     * parallel: the value at index i belongs to the label at index i.
     */
    public static HashMap<Polygon, String> markerNames = new HashMap<Polygon, String>();
    public static HashMap<Polygon, ArrayList<String>> markerDetails = new HashMap<Polygon, ArrayList<String>>();
    public static HashMap<Polygon, ArrayList<String>> markerKeys = new HashMap<Polygon, ArrayList<String>>();

    /**
     * Null before the first load and after update, and empty while a download is pending; pending
     * downloads compare their captured list against it.
     */
    private ArrayList<Polygon> overlays;
    /**
     * One PolygonGroup per drawn Polygon, in the same order as overlays; a new list is made each
     * time a download starts.
     */
    private ArrayList<PolygonGroup> polygonModels;

    private float highlightWidth;
    private int highlightColor;
    private int highlightFillColor;
    private float defaultWidth;
    private int defaultColor;
    private int defaultFillColor;
    /**
     * Property whose string value names each feature. A feature without it throws JSONException,
     * which ends the load for that feature and all later ones.
     */
    private String nameKey;
    /**
     * Property whose integer value 1 selects the highlight style; any other value, a missing key
     * or a non-numeric value gives the default style.
     */
    private String highlightKey;
    /**
     * Decides how the nesting of each feature's coordinates array is read.
     */
    private GeometryType geometryType;

    /**
     * Aliases, units and displayFields are all keyed by the raw property name; an alias replaces
     * the label and a unit is appended to the value.
     */
    private HashMap<String, String> aliases = new HashMap<String, String>();
    private HashMap<String, String> units = new HashMap<String, String>();
    private ArrayList<String> displayFields = new ArrayList<String>();

    private static String FEATURES_KEY = "features";
    private static String GEOMETRY_KEY = "geometry";
    private static String COORDINATES_KEY = "coordinates";
    private static String PROPERTIES_KEY = "properties";

    private Context context;

    /**
     * Starts hidden with no polygons; nothing is downloaded until addToMap.
     */
    public PolygonFeatureLayer(String title, String layerUrl, ConnectionMode mode, GeometryType geometryType, Context context,
                               ArrayList<String> displayFields, HashMap<String, String> aliases, HashMap<String, String> units,
                               float highlightWidth, int highlightColor, int highlightFillColor, float defaultWidth,
                               int defaultColor, int defaultFillColor, String nameKey, String highlightKey){
        this.setTitle(title);
        this.setSubtitle(layerUrl);
        this.setMode(mode);
        this.setGeometryType(geometryType);
        this.setContext(context);
        this.setDisplayFields(displayFields);
        this.setAliases(aliases);
        this.setUnits(units);
        this.setHighlightWidth(highlightWidth);
        this.setHighlightColor(highlightColor);
        this.setHighlightFillColor(highlightFillColor);
        this.setDefaultWidth(defaultWidth);
        this.setDefaultColor(defaultColor);
        this.setDefaultFillColor(defaultFillColor);
        this.setNameKey(nameKey);
        this.setHighlightKey(highlightKey);
        this.setVisible(false);
    }

    @Override
    public void addToMap(GoogleMap map){
        this.setVisible(true);
        // Polygons already built are shown again without a download.
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (Polygon overlay : this.getOverlays()){
                overlay.setVisible(true);
            }
        } else {
            // In any other mode nothing is drawn, though the layer is marked visible.
            if (this.getMode() == ConnectionMode.ONLINE){
                this.setOverlays(new ArrayList<Polygon>());
                this.polygonModels = new ArrayList<PolygonGroup>();
                final ArrayList<Polygon> loading = this.getOverlays();
                String[] keys = new String[0];
                String[] values = new String[0];
                // The JSON is downloaded off the UI thread. The polygons are built once it is in,
                // unless the layer was hidden or reloaded meanwhile. A null result adds nothing.
                JsonLoadTask jsonTask = new JsonLoadTask(keys, values){
                    @Override
                    protected void onPostExecute(JSONObject json){
                        if (!isVisible() || getOverlays() != loading){
                            return;
                        }
                        try {
                            if (json != null){
                                // A GoogleMap holds one info window adapter, so each load replaces
                                // whichever adapter was set before.
                                if (context != null){
                                    map.setInfoWindowAdapter(new MarkerInfoWindowAdapter(context));
                                }
                                // A missing features key, or a feature without geometry,
                                // properties or coordinates, throws JSONException. Polygons added
                                // before that stay on the map and the remaining features are
                                // skipped.
                                JSONArray features = json.getJSONArray(FEATURES_KEY);
                                for (int i = 0; i < features.length(); i += 1){
                                    JSONObject feature = features.getJSONObject(i);
                                    JSONObject geometry = feature.getJSONObject(GEOMETRY_KEY);
                                    JSONObject properties = feature.getJSONObject(PROPERTIES_KEY);
                                    JSONArray coordinates = geometry.getJSONArray(COORDINATES_KEY);
                                    DecimalFormat myformat = new DecimalFormat ("#0.00000");
                                    String name = properties.getString(getNameKey());
                                    ArrayList<String> keyList = new ArrayList<String>();
                                    ArrayList<String> details = new ArrayList<String>();
                                    // Labels follow the order of properties.keys(), not the order
                                    // of displayFields. Example: property temp = 21 with alias
                                    // Temperature and unit C gives the label Temperature and the
                                    // detail "21 C". A field with no alias or unit keeps its raw
                                    // name and bare value.
                                    Iterator<String> iter = properties.keys();
                                    while (iter.hasNext()){
                                        String key = iter.next();
                                        // A null displayFields, aliases or units throws
                                        // NullPointerException here, which is caught below as a
                                        // general error.
                                        if (getDisplayFields().contains(key)){
                                            if (getAliases().containsKey(key)){
                                                keyList.add(getAliases().get(key));
                                            } else {
                                                keyList.add(key);
                                            }
                                            if (getUnits().containsKey(key)){
                                                details.add(properties.getString(key) + " " + getUnits().get(key));
                                            } else {
                                                details.add(properties.getString(key));
                                            }
                                        }
                                    }
                                    ArrayList<ArrayList<LatLng>> points = new ArrayList<ArrayList<LatLng>>();
                                    ArrayList<GeoPoint> polygonCoordinates = new ArrayList<GeoPoint>();
                                    ArrayList<HashMap<String, Float>> arr = new ArrayList<HashMap<String, Float>>();
                                    PolygonOptions po = new PolygonOptions();
                                    // The rings of a POLYGON make one Polygon. Each part of a MULTIPOLYGON
                                    // makes a Polygon of its own, with the feature's name and details.
                                    for (int j = 0; j < coordinates.length(); j++) {
                                        JSONArray coor = coordinates.getJSONArray(j);
                                        if (getGeometryType() == GeometryType.MULTIPOLYGON){
                                            // In GeoJSON, ring 0 of each part is the exterior. Only that
                                            // ring is copied into polygonCoordinates, which is rebuilt for
                                            // every part, so each part's PolygonGroup receives its
                                            // exterior ring.
                                            JSONArray outerRing = coor.getJSONArray(0);
                                            ArrayList<LatLng> ringPoints = new ArrayList<LatLng>();
                                            polygonCoordinates = new ArrayList<GeoPoint>();
                                            for (int k = 0; k < outerRing.length(); k++){
                                                // GeoJSON positions are [longitude, latitude], so
                                                // index 1 becomes the LatLng latitude.
                                                JSONArray coords = outerRing.getJSONArray(k);
                                                double lon = coords.getDouble(0);
                                                double lat = coords.getDouble(1);
                                                LatLng coord = new LatLng(lat, lon);
                                                GeoPoint geoCoord = new GeoPoint(coord);
                                                ringPoints.add(coord);
                                                polygonCoordinates.add(geoCoord);
                                            }
                                            // po starts empty for each part, because it is
                                            // replaced after every drawn polygon, so this part's
                                            // outline is not mixed with an earlier part's.
                                            po.addAll(ringPoints);
                                            // The remaining rings of the part, the interior rings in
                                            // GeoJSON, go through po.addHole.
                                            if (coor.length() > 1) {
                                                for (int k = 1; k < coor.length(); k++) {
                                                    ArrayList<LatLng> holePoints = new ArrayList<LatLng>();
                                                    JSONArray holeRing = coor.getJSONArray(k);
                                                    for (int l = 0; l < holeRing.length(); l++) {
                                                        JSONArray coords = holeRing.getJSONArray(l);
                                                        double lon = coords.getDouble(0);
                                                        double lat = coords.getDouble(1);
                                                        LatLng coord = new LatLng(lat, lon);
                                                        holePoints.add(coord);
                                                    }
                                                    po.addHole(holePoints);
                                                }
                                            }
                                        } else if (getGeometryType() == GeometryType.POLYGON){
                                            // Ring 0 is the outline, and the model's points; the later
                                            // rings are holes.
                                            ArrayList<LatLng> ringPoints = new ArrayList<LatLng>();
                                            ArrayList<GeoPoint> ring = new ArrayList<GeoPoint>();
                                            for (int k = 0; k < coor.length(); k++) {
                                                JSONArray coords = coor.getJSONArray(k);
                                                double lon = coords.getDouble(0);
                                                double lat = coords.getDouble(1);
                                                LatLng coord = new LatLng(lat, lon);
                                                GeoPoint geoCoord = new GeoPoint(coord);
                                                ringPoints.add(coord);
                                                ring.add(geoCoord);
                                            }
                                            // Only ring 0 fills polygonCoordinates, so the
                                            // PolygonGroup gets the outline without any hole
                                            // points.
                                            if (j == 0){
                                                po.addAll(ringPoints);
                                                polygonCoordinates = ring;
                                            } else {
                                                po.addHole(ringPoints);
                                            }
                                        } else {
                                            ArrayList<LatLng> ringPoints = new ArrayList<LatLng>();
                                            polygonCoordinates = new ArrayList<GeoPoint>();
                                            JSONArray outerRing = coor.getJSONArray(0);
                                            for (int k = 0; k < outerRing.length(); k++){
                                                JSONArray coords = outerRing.getJSONArray(k);
                                                double lon = coords.getDouble(0);
                                                double lat = coords.getDouble(1);
                                                LatLng coord = new LatLng(lat, lon);
                                                GeoPoint geoCoord = new GeoPoint(coord);
                                                ringPoints.add(coord);
                                                polygonCoordinates.add(geoCoord);
                                            }
                                            po.addAll(ringPoints);
                                            if (coor.length() > 1) {
                                                for (int k = 1; k < coor.length(); k++) {
                                                    ArrayList<LatLng> holePoints = new ArrayList<LatLng>();
                                                    JSONArray holeRing = coor.getJSONArray(k);
                                                    for (int l = 0; l < holeRing.length(); l++) {
                                                        JSONArray coords = holeRing.getJSONArray(l);
                                                        double lon = coords.getDouble(0);
                                                        double lat = coords.getDouble(1);
                                                        LatLng coord = new LatLng(lat, lon);
                                                        holePoints.add(coord);
                                                    }
                                                    po.addHole(holePoints);
                                                }
                                            }
                                        }
                                        // For POLYGON, drawing waits for the last ring so the
                                        // outline and holes share one PolygonOptions. With three
                                        // rings, j=0 sets the outline, j=1 and j=2 add holes, and
                                        // the Polygon is added only at j=2.
                                        if (getGeometryType() == GeometryType.POLYGON && j < coordinates.length() - 1){
                                            continue;
                                        }
                                        // default style
                                        float defWidth = defaultWidth;
                                        int defColor = defaultColor;
                                        int defFillColor = defaultFillColor;
                                        // getInt on a non-numeric value throws, and the catch
                                        // falls back to the default style, so a bad highlight
                                        // value never stops the load.
                                        try {
                                            if (properties.has(getHighlightKey())) {
                                                if (properties.getInt(getHighlightKey()) == 1) {
                                                    defWidth = highlightWidth;
                                                    defColor = highlightColor;
                                                    defFillColor = highlightFillColor;
                                                } else {
                                                    defWidth = defaultWidth;
                                                    defColor = defaultColor;
                                                    defFillColor = defaultFillColor;
                                                }
                                            } else {
                                                defWidth = defaultWidth;
                                                defColor = defaultColor;
                                                defFillColor = defaultFillColor;
                                            }
                                        } catch (Exception ex) {
                                            defWidth = defaultWidth;
                                            defColor = defaultColor;
                                            defFillColor = defaultFillColor;
                                        }
                                        po.strokeWidth(defWidth);
                                        po.strokeColor(defColor);
                                        po.fillColor(defFillColor);
                                        // addPolygon draws at once. The returned Polygon is the
                                        // key for the static maps and is what remove and update
                                        // act on.
                                        Polygon polygon = map.addPolygon(po);
                                        getOverlays().add(polygon);
                                        // For MULTIPOLYGON each part gets its own PolygonGroup
                                        // with that part's exterior ring, and the parts share the
                                        // feature's name.
                                        PolygonGroup pModel = new PolygonGroup(polygonCoordinates, name);
                                        polygonModels.add(pModel);
                                        markerNames.put(polygon, name);
                                        // All parts of one feature share the same details and
                                        // keyList instances.
                                        markerDetails.put(polygon, details);
                                        markerKeys.put(polygon, keyList);
                                        setVisible(true);
                                        // A fresh PolygonOptions, so the next part or feature
                                        // inherits none of these points, holes or styles.
                                        po = new PolygonOptions();
                                    }
                                }
                            }
                        } catch (JSONException jEx){
                            // Each failure shows a short toast naming its kind, and the JSON error
                            // adds its message in a second toast.
                            Toast.makeText(context, "Json", Toast.LENGTH_LONG).show();
                            Toast.makeText(context, String.valueOf(jEx.getMessage()), Toast.LENGTH_LONG).show();
                        } catch (OutOfMemoryError mEx){
                            Toast.makeText(context, "Memoria", Toast.LENGTH_LONG).show();
                        } catch (Exception ex){
                            Toast.makeText(context, "General", Toast.LENGTH_LONG).show();
                        }
                    }
                };
                jsonTask.execute(this.getSubtitle());
            }
        }
    }

    @Override
    public void remove(){
        // Only hides the polygons; they and their static map entries stay in place for the next
        // addToMap.
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (Polygon overlay : this.getOverlays()){
                overlay.setVisible(false);
            }
        }
        this.setVisible(false);
    }

    @Override
    public void update(){
        // The static map entries are removed before their Polygon. A download still pending then
        // finds overlays changed and adds nothing.
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (Polygon overlay : this.getOverlays()){
                markerNames.remove(overlay);
                markerDetails.remove(overlay);
                markerKeys.remove(overlay);
                overlay.remove();
            }
        }
        this.setOverlays(null);
        this.setVisible(false);
    }

    public ArrayList<Polygon> getOverlays() {
        return overlays;
    }

    public void setOverlays(ArrayList<Polygon> overlays) {
        this.overlays = overlays;
    }

    public HashMap<String, String> getUnits() {
        return units;
    }

    public void setUnits(HashMap<String, String> uni) {
        this.units = uni;
    }

    public ArrayList<String> getDisplayFields() {
        return displayFields;
    }

    /**
     * The list is stored as given, not copied, and is read for every feature, so later changes by
     * the caller affect the next load.
     */
    public void setDisplayFields(ArrayList<String> disp) {
        this.displayFields = disp;
    }

    public void setHighlightWidth(float width) {
        this.highlightWidth = width;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setHighlightFillColor(int fillColor) {
        this.highlightFillColor = fillColor;
    }

    public void setDefaultWidth(float width) {
        this.defaultWidth = width;
    }

    public void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    public void setDefaultFillColor(int fillColor) {
        this.defaultFillColor = fillColor;
    }

    public void setNameKey(String nameK) {
        this.nameKey = nameK;
    }

    public String getNameKey(){
        return this.nameKey;
    }

    public void setHighlightKey(String highlightKey) {
        this.highlightKey = highlightKey;
    }

    public String getHighlightKey() {
        return this.highlightKey;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    public HashMap<String, String> getAliases() {
        return aliases;
    }

    public void setAliases(HashMap<String, String> al) {
        this.aliases = al;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
