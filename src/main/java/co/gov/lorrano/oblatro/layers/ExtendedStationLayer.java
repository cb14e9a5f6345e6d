/*
 * Shows a station network as Google Maps markers, like the basic layer, but each station also
 * carries area, urbanized share and concentration time. addToMap downloads the JSON at the
 * subtitle address once; its callback adds one marker per station with a value, picks an icon by
 * threshold band, and fills static maps keyed by Marker with name, code and ten detail values.
 * remove only hides markers for reuse, while update deletes them so the next addToMap reloads. The
 * detail values line up by position with columnNames.
 */
package co.gov.lorrano.oblatro.layers;

import android.content.Context;

import co.gov.lorrano.oblatro.map.MarkerInfoWindowAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedStationLayer extends MapOverlay {

    private String network;

    /**
     * Maps each band's upper limit to an icon resource id; when it is null, markers keep the
     * default Maps icon.
     */
    private HashMap<Double, Integer> thresholdColors;

    /**
     * Ten labels in the order of markerValues entries: latitude, longitude, city, commune,
     * neighbourhood, subbasin, area, urbanized share, concentration time, value.
     */
    public static ArrayList<String> columnNames = new ArrayList<String>();

    /**
     * These maps are static, so all ExtendedStationLayer instances share them; they are separate
     * from BasicStationLayer's because each class declares its own. Entries leave them only in
     * update.
     */
    public static HashMap<Marker, String> markerNames = new HashMap<Marker, String>();

    public static HashMap<Marker, String> markerCodes = new HashMap<Marker, String>();

    public static HashMap<Marker, ArrayList<String>>  markerValues = new HashMap<Marker, ArrayList<String>>();

    /**
     * Null until the first online addToMap and again after update. It is an empty list while a
     * download is pending or when no station was added.
     */
    private ArrayList<Marker> markers;

    private static String SUBBASIN_LABEL = "Subcuenca";

    /**
     * These labels also serve as JSON keys: station objects must carry fields named exactly "Area
     * [km2]", "Porc. Urbanizado [%]" and "Tiempo conc. p50. [min]".
     */
    private static String AREA_LABEL = "Area [km2]",
            URBANIZED_LABEL = "Porc. Urbanizado [%]",
            CONCENTRATION_TIME_LABEL = "Tiempo conc. p50. [min]";

    private static String NETWORK_KEY = "red",
            STATIONS_KEY = "estaciones",
            LATITUDE_KEY = "latitud",
            LONGITUDE_KEY = "longitud",
            CODE_KEY = "codigo",
            NAME_KEY = "nombre",
            CITY_KEY = "ciudad",
            NEIGHBORHOOD_KEY = "barrio",
            COMMUNE_KEY = "comuna",
            SUBBASIN_KEY = "subcuenca",
            VALUE_KEY = "valor";

    private static String LATITUDE_LABEL = "Latitud",
            LONGITUDE_LABEL = "Longitud",
            CITY_LABEL = "Ciudad",
            NEIGHBORHOOD_LABEL = "Barrio",
            COMMUNE_LABEL = "Comuna";

    static{
        columnNames.add(LATITUDE_LABEL);
        columnNames.add(LONGITUDE_LABEL);
        columnNames.add(CITY_LABEL);
        columnNames.add(COMMUNE_LABEL);
        columnNames.add(NEIGHBORHOOD_LABEL);
        columnNames.add(SUBBASIN_LABEL);
        columnNames.add(AREA_LABEL);
        columnNames.add(URBANIZED_LABEL);
        columnNames.add(CONCENTRATION_TIME_LABEL);
        columnNames.add("Valor");
    }

    /**
     * Lower bound of the first colour band; values below it keep defaultIconId.
     */
    private double minValue;

    private Context context;

    private int defaultIconId;


    /**
     * The layer starts hidden with no markers; url becomes the subtitle, which is the download
     * address.
     */
    public ExtendedStationLayer(String title, String url, ConnectionMode mode, Context context, double minValue, HashMap<Double, Integer> thresholdColors, int defaultIconId){

        setTitle(title);
        setSubtitle(url);
        setMode(mode);

        this.context = context;

        this.minValue = minValue;
        this.thresholdColors = thresholdColors;
        this.defaultIconId = defaultIconId;

        setVisible(false);
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    @Override
    public void addToMap(GoogleMap mMap) {

        // Visibility is set before the download, so that its callback passes the isVisible check.
        setVisible(true);

        // Markers that were already built are only shown again, with no new download.
        if(getMarkers() != null && getMarkers().size() > 0){
            for(Marker m : getMarkers()){
                m.setVisible(true);
            }
        }
        else if(getMode() == ConnectionMode.ONLINE){

            // The new list's identity marks this load, and the callback compares it with
            // getMarkers(). Outside ONLINE mode with no markers, nothing is loaded, although the
            // layer is still flagged visible.
            markers = new ArrayList<Marker>();
            final ArrayList<Marker> loading = markers;

            // The JSON is downloaded off the UI thread. The markers are built once it is in, unless
            // the layer was hidden or reloaded meanwhile.
            new JsonLoadTask(new String[0], new String[0]){
                @Override
                protected void onPostExecute(JSONObject jsonObject){
                    // update sets markers to null, and a later addToMap on an empty list makes a
                    // new list; either way this identity check fails and the result is dropped.
                    if (!isVisible() || getMarkers() != loading) {
                        return;
                    }
                    try {
                        if (jsonObject != null) {
                            if (context != null) {
                                // Each completed load replaces the map's single info window
                                // adapter.
                                mMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter(context));
                            }
                            setNetwork(jsonObject.getString(NETWORK_KEY));
                            JSONArray ja = jsonObject.getJSONArray(STATIONS_KEY);
                            // A missing key or wrong type in any station, including the three
                            // extra fields, throws and ends the loop there; earlier stations keep
                            // their markers.
                            for(int i = 0; i < ja.length(); i++){
                                JSONObject stationJsonObject = ja.getJSONObject(i);
                                // Five decimals, so 6.2442 becomes "6.24420"; the decimal
                                // separator follows the default locale.
                                DecimalFormat df = new DecimalFormat("#0.00000");
                                String stationName = "Estacion " + stationJsonObject.getString(CODE_KEY) + ": " + stationJsonObject.getString(NAME_KEY);
                                final String stationCode = stationJsonObject.getString(CODE_KEY);
                                final ArrayList<String> stationValues = new ArrayList<String>();
                                stationValues.add(df.format(stationJsonObject.getDouble(LATITUDE_KEY)));
                                stationValues.add(df.format(stationJsonObject.getDouble(LONGITUDE_KEY)));

                                stationValues.add(stationJsonObject.getString(CITY_KEY));
                                stationValues.add(stationJsonObject.getString(COMMUNE_KEY));
                                stationValues.add(stationJsonObject.getString(NEIGHBORHOOD_KEY));
                                stationValues.add(stationJsonObject.getString(SUBBASIN_KEY));
                                // Read with the label text as the JSON key and formatted to five
                                // decimals, like the coordinates, so 35.5 becomes "35.50000".
                                stationValues.add(df.format(stationJsonObject.getDouble(AREA_LABEL)));
                                stationValues.add(df.format(stationJsonObject.getDouble(URBANIZED_LABEL)));
                                stationValues.add(df.format(stationJsonObject.getDouble(CONCENTRATION_TIME_LABEL)));

                                MarkerOptions m = new MarkerOptions().position(new LatLng(stationJsonObject.getDouble(LATITUDE_KEY), stationJsonObject.getDouble(LONGITUDE_KEY)));

                                // add the value
                                double value = stationJsonObject.getDouble(VALUE_KEY);
                                // The value is stored the way Java prints a double, so 12 becomes
                                // "12.0", and it fills the last slot, labelled Valor.
                                stationValues.add(String.valueOf(value));

                                if(thresholdColors != null){
                                    BitmapDescriptor icon;
                                    // -999 marks a station without data
                                    if(value != -999.0) {
                                        double prevThreshold = minValue;
                                        int iconId = defaultIconId;

                                        // Limits are walked in ascending order, and the icon comes
                                        // from the first band [previous limit, limit) that holds
                                        // the value. With minValue 0 and limits 5 and 10, a value
                                        // of 7 lands in [5,10) and takes the icon of 10. Values
                                        // below 0 or at least 10 keep defaultIconId.
                                        SortedSet<Double> thresholds = new TreeSet<Double>(thresholdColors.keySet());
                                        for (double threshold : thresholds) {
                                            if (value >= prevThreshold && value < threshold) {
                                                iconId = thresholdColors.get(threshold);
                                                break;
                                            }
                                            prevThreshold = threshold;
                                        }
                                        icon = BitmapDescriptorFactory.fromResource(iconId);
                                    }
                                    else{
                                        icon = BitmapDescriptorFactory.fromResource(defaultIconId);
                                    }
                                    m = m.icon(icon);
                                }

                                // A station whose value is -999 gets no marker and no entries in
                                // the static maps.
                                if (value != -999.0) {
                                    Marker marker = mMap.addMarker(m);
                                    HashMap<String, String> info = new HashMap<String, String>();
                                    info.put("id", getTitle());
                                    info.put("codigoEstacion", stationJsonObject.getString(CODE_KEY));
                                    // The tag carries the layer title and station code, so a
                                    // marker can be traced back to its layer and station from the
                                    // tag alone.
                                    marker.setTag(info);
                                    markers.add(marker);
                                    markerCodes.put(marker, stationCode);
                                    markerNames.put(marker, stationName);
                                    markerValues.put(marker, stationValues);

                                    setVisible(true);
                                }
                            }
                        }
                    }catch(Exception e){
                        // the layer stays empty when the data can't be loaded
                    }catch(OutOfMemoryError e2){

                    }
                }
            }.execute(new String[]{getSubtitle()});

        }
    }

    public void setNetwork(String network){
        this.network = network;
    }

    public void setMarkers(ArrayList<Marker> markers){
        this.markers = markers;
    }

    @Override
    public void remove() {
        // Markers stay in markers and in the static maps, so addToMap can show them again without
        // downloading.
        if(getMarkers() != null && getMarkers().size() > 0){
            for(Marker m : getMarkers()){
                m.setVisible(false);
            }
        }

        setVisible(false);
    }

    @Override
    public void update() {
        // Each marker leaves the three static maps and then the map itself.
        if(getMarkers() != null && getMarkers().size() > 0){
            for(Marker m : getMarkers()){
                markerNames.remove(m);
                markerCodes.remove(m);
                markerValues.remove(m);
                m.remove();
            }
        }

        // A null list makes the next addToMap download again and makes any pending load discard
        // its result.
        setMarkers(null);
        setVisible(false);
    }
}
