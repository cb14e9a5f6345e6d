package co.gov.lorrano.oblatro.mapactivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.gov.lorrano.oblatro.MainActivity;
import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.layers.BasicStationLayer;
import co.gov.lorrano.oblatro.layers.ConnectionMode;
import co.gov.lorrano.oblatro.layers.ExtendedStationLayer;
import co.gov.lorrano.oblatro.layers.GeoPoint;
import co.gov.lorrano.oblatro.layers.GeometryType;
import co.gov.lorrano.oblatro.layers.ImageOverlayLayer;
import co.gov.lorrano.oblatro.layers.LocalGeoJsonLayer;
import co.gov.lorrano.oblatro.layers.LocalGeoLayer;
import co.gov.lorrano.oblatro.layers.MapOverlay;
import co.gov.lorrano.oblatro.layers.OnlinePollutionLayer;
import co.gov.lorrano.oblatro.layers.OnlineSensorLayer;
import co.gov.lorrano.oblatro.layers.OnlineStationLayer;
import co.gov.lorrano.oblatro.layers.PolygonFeatureLayer;
import co.gov.lorrano.oblatro.layers.PolygonGroup;
import co.gov.lorrano.oblatro.layers.RadarAnimationLayer;
import co.gov.lorrano.oblatro.map.MapMenuAdapter;
import co.gov.lorrano.oblatro.map.MapMenuItem;
import co.gov.lorrano.oblatro.stations.StationsActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Displays the main interactive map for the application.
 */
public class MapActivity extends FragmentActivity implements LocationListener, OnMapReadyCallback {

    //Base map types cycled through
    private static int[] baseLayerTypes = new int[]{GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
    //Current base layer
    private int baseLayerIndex;
    //Control for menu layers
    private PopupWindow layerMenu;
    //Whether or not the GPS is prompted to be enabled
    private static boolean gpsPromptShown = false;
    //GPS Marker for user location
    private Marker userLocationMarker;
    //Google Map
    private GoogleMap map;
    //For showing infoPopups
    private Marker tappedMarker;
    //For showing alerts
    private Marker alertMarker;
    //For showing the selected cuenca
    private MapOverlay cuencaLayer;

    /**
     * Determines of a point lies in a polygon
     *
     * @param latLng The {@link LatLng} object representing a coordinate
     * @param poly   The polygon as a {@link PolygonGroup} object
     * @return true or false, whether point lies inside or outside polygon
     */
    private boolean isPointInPolygon(LatLng latLng, PolygonGroup poly) {
        // Point-in-polygon test using the even-odd ray-crossing rule. A ray is cast from the
        // tapped point along one axis, and every polygon edge it crosses flips the result. An odd
        // count means the point is inside. A polygon with no points never enters the loop and
        // returns false. Coordinates are narrowed to float first, so points within float rounding
        // of an edge can land on either side.
        List<GeoPoint> polyPoints = poly.getPoints();

        //Retrieve latlong to check of point lies in polygon
        float[] vertexLats = new float[polyPoints.size()];
        float pointLat = (float) latLng.latitude;
        float[] vertexLngs = new float[polyPoints.size()];
        float pointLng = (float) latLng.longitude;

        //Add polygon points to array
        for (int i = 0; i < polyPoints.size(); i++) {
            GeoPoint currentPoint = polyPoints.get(i);
            vertexLngs[i] = (float) currentPoint.getLocation().longitude;
            vertexLats[i] = (float) currentPoint.getLocation().latitude;
        }

        //Loop through values to determine if point lies in a poly
        int j = polyPoints.size() - 1;
        boolean oddNodes = false;
        for (int i = 0; i < polyPoints.size(); j = i++) {
            // The edge crosses the ray's line only if one end is strictly below pointLng and the
            // other is at or above it. This half-open rule counts a vertex lying exactly on the
            // line once, not twice. It also guarantees vertexLngs[i] != vertexLngs[j], so the
            // division below cannot be by zero.
            if ((vertexLngs[i] < pointLng && vertexLngs[j] >= pointLng || vertexLngs[j] < pointLng && vertexLngs[i] >= pointLng)) {
                // Quick rejection: if both ends of the edge are beyond pointLat, the crossing
                // cannot be on the counted side.
                if ((vertexLats[i] <= pointLat || vertexLats[j] <= pointLat)) {
                    // Computes where the edge meets the line at pointLng, and counts it only if
                    // that point is strictly before pointLat. Example with vertices
                    // (vertexLngs, vertexLats) = (0,0), (0,2), (2,2), (2,0) and pointLng=1,
                    // pointLat=1. Only the edges last-to-0 and 1-to-2 cross. Their crossings are
                    // at 0 and 2, so only the first is counted and the result is inside. With
                    // pointLat=3 both crossings are counted, and the result is outside.
                    if ((vertexLats[i] + (pointLng - vertexLngs[i]) / (vertexLngs[j] - vertexLngs[i]) * (vertexLats[j] - vertexLats[i]) < pointLat)) {
                        oddNodes = !oddNodes;
                    }
                }
            }
        }

        return oddNodes;
    }

    /**
     * Get the resource id for a gray circular marker
     *
     * @return Integer representing the resource id for the gray circular marker
     */
    public static int getGrayIcon() {
        return R.drawable.ica_gris;
    }

    /**
     * Get the resource id for a grey rectangular marker
     *
     * @return Integer representing the resource id for the gray rectangular marker
     */
    public static int getGraySquareIcon() {
        return R.drawable.ica_gris_cuadro;
    }

    /**
     * Get the resource id for a grey triangular marker
     *
     * @return Integer representing the resource id for the gray triangular marker
     */
    public static int getGrayTriangleIcon() {
        return R.drawable.ica_gris_triangulo;
    }

    /**
     * Get the resource id for a white circular marker
     *
     * @return Integer representing the resource id for the white circular marker
     */
    public static int getWhiteIcon() {
        return R.drawable.ica_blanco;
    }

    /**
     * Get the resource id for a white square marker
     *
     * @return Integer representing the resource id for the white square marker
     */
    public static int getWhiteSquareIcon() {
        return R.drawable.ica_blanco_cuadro;
    }

    /**
     * Get the resource id for a white triangular marker
     *
     * @return Integer representing the resource id for the white triangular marker
     */
    public static int getWhiteTriangleIcon() {
        return R.drawable.ica_blanco_triangulo;
    }

    /**
     * Get the circular marker resources representing each air quality index (ICA)
     * range (0-50, 50-100, 100-150, 150-200, 200-300, 300-400, 400-500, above 500)
     *
     * @return {@link HashMap} with each mode representation
     */
    public static HashMap<Double, Integer> getCircleIconMap() {
        // Keys are the upper bound of each ICA range. POSITIVE_INFINITY catches values above 500
        // with the same icon as the 400–500 range. HashMap keeps no order, so readers must not
        // rely on insertion order. A new map is built on each call.
        HashMap<Double, Integer> iconMap = new HashMap<>();
        iconMap.put(50.0, R.drawable.ica_verde);
        iconMap.put(100.0, R.drawable.ica_amarillo);
        iconMap.put(150.0, R.drawable.ica_naranja);
        iconMap.put(200.0, R.drawable.ica_rojo);
        iconMap.put(300.0, R.drawable.ica_purpura);
        iconMap.put(400.0, R.drawable.ica_marron1);
        iconMap.put(500.0, R.drawable.ica_marron2);
        iconMap.put(Double.POSITIVE_INFINITY, R.drawable.ica_marron2);
        return iconMap;
    }

    /**
     * Get the square marker resources representing each air quality index (ICA)
     * range (0-50, 50-100, 100-150, 150-200, 200-300, 300-400, 400-500, above 500)
     *
     * @return {@link HashMap} with each mode representation
     */

    public static HashMap<Double, Integer> getSquareIconMap() {
        HashMap<Double, Integer> iconMap = new HashMap<>();
        iconMap.put(50.0, R.drawable.ica_verde_cuadro);
        iconMap.put(100.0, R.drawable.ica_amarillo_cuadro);
        iconMap.put(150.0, R.drawable.ica_naranja_cuadro);
        iconMap.put(200.0, R.drawable.ica_rojo_cuadro);
        iconMap.put(300.0, R.drawable.ica_purpura_cuadro);
        iconMap.put(400.0, R.drawable.ica_marron1_cuadro);
        iconMap.put(500.0, R.drawable.ica_marron2_cuadro);
        iconMap.put(Double.POSITIVE_INFINITY, R.drawable.ica_marron2_cuadro);
        return iconMap;
    }

    /**
     * Get the triangular marker resources representing each air quality index (ICA)
     * range (0-50, 50-100, 100-150, 150-200, 200-300, 300-400, 400-500, above 500)
     *
     * @return {@link HashMap} with each mode representation
     */
    public static HashMap<Double, Integer> getTriangleIconMap() {
        HashMap<Double, Integer> iconMap = new HashMap<>();
        iconMap.put(50.0, R.drawable.ica_verde_triangulo);
        iconMap.put(100.0, R.drawable.ica_amarillo_triangulo);
        iconMap.put(150.0, R.drawable.ica_naranja_triangulo);
        iconMap.put(200.0, R.drawable.ica_rojo_triangulo);
        iconMap.put(300.0, R.drawable.ica_purpura_triangulo);
        iconMap.put(400.0, R.drawable.ica_marron1_triangulo);
        iconMap.put(500.0, R.drawable.ica_marron2_triangulo);
        iconMap.put(Double.POSITIVE_INFINITY, R.drawable.ica_marron2_triangulo);
        return iconMap;
    }

    /**
     * Handles the further customization of a {@link GoogleMap} using values from the strings
     * resource file and some XML information
     *
     * @see R.string.init_zoom
     * @see R.string.init_lat
     * @see R.string.init_long
     */
    private void setupMap() {
        //Modify user-prompt GUI options
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(true);


        //Modify location button GUI
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_id);
        View locationButton = mapFragment.getView().findViewById(1);
        // If the view is not found, or is not laid out in a RelativeLayout, its position is left
        // unchanged.
        if (locationButton != null && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The margin is 10dp converted to pixels and truncated to int: on a screen with
            // density 2.0 that is 20 px.
            final int globalMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            rlp.setMargins(globalMargin, globalMargin, globalMargin, globalMargin);
        }

        //Set initial map view
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng((Float.valueOf(getResources().getString(R.string.init_lat))), Float.valueOf(getResources().getString(R.string.init_long))),
                Integer.valueOf(getResources().getString(R.string.init_zoom))
        ));

        //Setup initial base layer
        baseLayerIndex = 0;
        map.setMapType(baseLayerTypes[baseLayerIndex]);

        //No user location marker yet
        userLocationMarker = null;

        //Setup layer menu
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupLayout = inflater.inflate(R.layout.layout_map_menu, null);
        layerMenu = new PopupWindow(popupLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        // A background drawable is needed so that the focusable PopupWindow can be dismissed by an
        // outside touch or the back key on older platform versions.
        layerMenu.setBackgroundDrawable(new BitmapDrawable());

        //Setup layer list
        ListView menuList = (ListView) popupLayout.findViewById(R.id.layout_map_menu_list_items_id);

        String current;

        //Array of MapMenuItem(s) for list display
        List<MapMenuItem> mapMenuList = new ArrayList<>();

        //Radar
        MapOverlay radarLayer = new ImageOverlayLayer(
                "Radar",
                "https://meteo.example/data/app/radar.json",
                ConnectionMode.ONLINE,
                0.10f,
                this
        );
        ImageOverlayLayer radarVelLayer = new ImageOverlayLayer(
                "Radar - Velocidad Radial",
                "https://meteo.example/data/app/radar-velh-01-120.json",
                ConnectionMode.ONLINE,
                0.10f,
                this
        );
        ImageOverlayLayer radarAccLayer = new ImageOverlayLayer(
                "Radar - Acumulado Últimas 3 Horas",
                "https://meteo.example/data/app/radar-acumulado-3h.json",
                ConnectionMode.ONLINE,
                0.10f,
                this
        );

        ImageOverlayLayer comRadarLayer = new ImageOverlayLayer(
                "Composicion_Radar",
                "https://meteo.example/data/app/composicion_radar.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        //Radar animation
        RadarAnimationLayer radarAnimationLayer = new RadarAnimationLayer(
                "Radar Animacion",
                "",
                ConnectionMode.ONLINE,
                0.10f,
                this
        );

        // Exactly four row colours exist, and items rotate through them by index. Any colors.get
        // index must stay within 0 to 3.
        List<Integer> colors = new ArrayList<>();
        colors.add(R.drawable.selector_color_1);
        colors.add(R.drawable.selector_color_2);
        colors.add(R.drawable.selector_color_3);
        colors.add(R.drawable.selector_color_4);

        //Radar
        current = "RADAR";
        // Headers are told apart from layers only by the source "Title", compared ignoring case.
        // The loops below skip such items and assume every other item has a layer, so no real
        // layer may use that source string.
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        //Add plain radar layer as individual MapMenuItem
        mapMenuList.add(new MapMenuItem("Radar", radarLayer, "Red Meteo", "Layer", colors.get(0)));
        //Add other radar layers as individual MapMenuItem(s)
        mapMenuList.add(new MapMenuItem("Radar - Velocidad Radial", radarVelLayer, "Red Meteo", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("Radar - Acumulado Últimas 3 Horas", radarAccLayer, "Red Meteo", "Layer", colors.get(2)));
        mapMenuList.add(new MapMenuItem("Composicion Radar", comRadarLayer, "Red Meteo, Aerocivil", "Layer", colors.get(3)));

        //Radar animation
        current = "ANIMACIÓN RADAR";
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        mapMenuList.add(new MapMenuItem("Animación Radar 1°, 120km (Última Hora)", radarAnimationLayer, "Red Meteo", "Layer", colors.get(0)));


        //=====Pluviométricas=====
        MapOverlay pluvioLayer = new BasicStationLayer(
                "Pluviometrica",
                "https://meteo.example/data/app/Pluviometrica.json",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getPluviometricIconMap(),
                getDayNightIcon()
        );

        //=====Nivel=====
        MapOverlay levelLayer = new ExtendedStationLayer(
                "Nivel",
                "https://meteo.example/hidrologia/pagina_app/app/Nivel.json",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getLevelIconMap(),
                getLevelIcon()
        );

        //=====Redes Ciudadanos Científicos
        OnlinePollutionLayer pollLayer = new OnlinePollutionLayer(
                "Ciudadanos Científicos - PM 2.5",
                "https://meteo.example/DatosRedAire/txtRedAire/CiudadanosICA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCloudIconMap(),
                getCloudGrayIcon(),
                getCloudWhiteIcon(),
                "PM2.5_CC-ICA"
        );


        current = "REDES";
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        mapMenuList.add(new MapMenuItem("Pluviométrica", pluvioLayer, "Red Meteo", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("Nivel", levelLayer, "Red Meteo", "Layer", colors.get(2)));

        // Several air layers read the same GeoJSON file and differ only in the three property
        // names that follow. Each one still needs its own title because saved visibility is keyed
        // on it.
        OnlineStationLayer airLayerCO = new OnlineStationLayer(
                "Red Aire 1",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "CO_8H-ICA",
                "CO_8H-prom",
                "CO_8H"
        );

        OnlineStationLayer airLayerPM10 = new OnlineStationLayer(
                "Red Aire 2",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "PM10_24H-ICA",
                "PM10_24H-prom",
                "PM10_24H"
        );

        // The POECA and NoPOECA layers read the same property names from two different files.
        OnlineStationLayer airLayerPM2_5_POECA = new OnlineStationLayer(
                "Red Aire 31",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA_POECA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "PM2.5_24H-ICA",
                "PM2.5_24H-prom",
                "PM2.5_24H"
        );

        OnlineStationLayer airLayerPM2_5_NOPOECA = new OnlineStationLayer(
                "Red Aire 32",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA_NOPOECA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "PM2.5_24H-ICA",
                "PM2.5_24H-prom",
                "PM2.5_24H"
        );

        OnlineStationLayer airLayerNO2 = new OnlineStationLayer(
                "Red Aire 4",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "NO2_1H-ICA",
                "NO2_1H-prom",
                "NO2_1H"
        );

        OnlineStationLayer airLayerOZONO_8H = new OnlineStationLayer(
                "Red Aire 5",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "OZONO_8H-ICA",
                "OZONO_8H-prom",
                "OZONO_8H"
        );

        OnlineStationLayer airLayerOZONO_1H = new OnlineStationLayer(
                "Red Aire 6",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "OZONO_1H-ICA",
                "OZONO_1H-prom",
                "OZONO_1H"
        );

        OnlineStationLayer airLayerGen = new OnlineStationLayer(
                "Red Aire 7",
                "https://meteo.example/DatosRedAire/app/RedAireAMVA_General.geojson",
                ConnectionMode.ONLINE,
                this,
                0.0,
                getCircleIconMap(),
                getGrayIcon(),
                getWhiteIcon(),
                "ICA Max. Operador",
                "Prom. Max. Operador",
                "Operador"
        );


        current = "CALIDAD DEL AIRE";
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        mapMenuList.add(new MapMenuItem("ICA POECA PM2.5 24 Horas", airLayerPM2_5_POECA, "AMVA", "Layer", colors.get(3)));
        mapMenuList.add(new MapMenuItem("ICA NoPOECA PM2.5 24 Horas", airLayerPM2_5_NOPOECA, "AMVA", "Layer", colors.get(0)));
        mapMenuList.add(new MapMenuItem("ICA PM10 24 Horas", airLayerPM10, "AMVA", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("ICA Ozono 1 Hora", airLayerOZONO_1H, "AMVA", "Layer", colors.get(2)));
        mapMenuList.add(new MapMenuItem("ICA Ozono 8 Horas", airLayerOZONO_8H, "AMVA", "Layer", colors.get(3)));
        mapMenuList.add(new MapMenuItem("ICA NO2 1 Hora", airLayerNO2, "AMVA", "Layer", colors.get(0)));
        mapMenuList.add(new MapMenuItem("ICA CO 8 Horas", airLayerCO, "AMVA", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("ICA Máximo Operador", airLayerGen, "AMVA", "Layer", colors.get(2)));
        mapMenuList.add(new MapMenuItem("Ciudadanos Científicos ICA PM2.5", pollLayer, "Red Meteo", "Layer", colors.get(3)));

        //=====Red de Ruido
        ArrayList<String> visibles = new ArrayList<>();
        visibles.add("Codigo");
        visibles.add("NombreCorto");
        visibles.add("Latitud");
        visibles.add("Longitud");

        HashMap<String, String> alias = new HashMap<>();
        alias.put("Codigo", "Código");
        alias.put("NombreCorto", "Nombre Corto");
        alias.put("NombreCompleto", "Nombre");

        HashMap<String, String> unidades = new HashMap<>();


        OnlineSensorLayer ruidoLayer = new OnlineSensorLayer(
                "Ruido",
                "https://meteo.example/data/app/InfoRuido.geojson",
                ConnectionMode.ONLINE,
                this,
                visibles,
                alias,
                unidades,
                R.drawable.icon_info_ruido,
                R.drawable.icon_info_ruido,
                "NombreCompleto",
                "online"
        );

        mapMenuList.add(new MapMenuItem("Ruido", ruidoLayer, "Red Meteo", "Layer", colors.get(0)));

        //Imágenes de satélite GOES16
        ImageOverlayLayer proxyPptColombia = new ImageOverlayLayer(
                "GOES16_COLOMBIA_PROXY_PPT",
                "https://meteo.example/data/app/goes16_colombia_proxy_ppt.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        ImageOverlayLayer vaporColombia1 = new ImageOverlayLayer(
                "GOES16_COLOMBIA_VAPOR1",
                "https://meteo.example/data/app/goes16_colombia_vapor_1.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        ImageOverlayLayer vaporColombia2 = new ImageOverlayLayer(
                "GOES16_COLOMBIA_VAPOR2",
                "https://meteo.example/data/app/goes16_colombia_vapor_2.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        ImageOverlayLayer vaporColombia3 = new ImageOverlayLayer(
                "GOES16_COLOMBIA_VAPOR3",
                "https://meteo.example/data/app/goes16_colombia_vapor_3.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );


        ImageOverlayLayer proxyPptTropical = new ImageOverlayLayer(
                "GOES16_TROPICAL_PROXY_PPT",
                "https://meteo.example/data/app/goes16_tropical_proxy_ppt.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        ImageOverlayLayer vaporTropical1 = new ImageOverlayLayer(
                "GOES16_TROPICAL_VAPOR1",
                "https://meteo.example/data/app/goes16_tropical_vapor_1.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        ImageOverlayLayer vaporTropical2 = new ImageOverlayLayer(
                "GOES16_TROPICAL_VAPOR2",
                "https://meteo.example/data/app/goes16_tropical_vapor_2.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        ImageOverlayLayer vaporTropical3 = new ImageOverlayLayer(
                "GOES16_TROPICAL_VAPOR3",
                "https://meteo.example/data/app/goes16_tropical_vapor_3.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        //Capas satélite
        current = "Satélite GOES East - Colombia";
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        mapMenuList.add(new MapMenuItem("Proxy Precipitación", proxyPptColombia, "NOAA", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("Vapor de agua en alta tropósfera", vaporColombia1, "NOAA", "Layer", colors.get(2)));
        mapMenuList.add(new MapMenuItem("Vapor de agua en baja tropósfera", vaporColombia2, "NOAA", "Layer", colors.get(3)));
        mapMenuList.add(new MapMenuItem("Vapor de agua en media tropósfera", vaporColombia3, "NOAA", "Layer", colors.get(0)));

        current = "Satélite GOES East - Tropical";
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        mapMenuList.add(new MapMenuItem("Proxy Precipitación", proxyPptTropical, "NOAA", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("Vapor de agua en alta tropósfera", vaporTropical1, "NOAA", "Layer", colors.get(2)));
        mapMenuList.add(new MapMenuItem("Vapor de agua en baja tropósfera", vaporTropical2, "NOAA", "Layer", colors.get(3)));
        mapMenuList.add(new MapMenuItem("Vapor de agua en media tropósfera", vaporTropical3, "NOAA", "Layer", colors.get(0)));


        //Layers
        LocalGeoJsonLayer barrios = new LocalGeoJsonLayer(
                "Barrios",
                R.raw.barrios,
                ConnectionMode.LOCAL,
                this);

        LocalGeoJsonLayer comunas = new LocalGeoJsonLayer(
                "Comunas",
                R.raw.comunas,
                ConnectionMode.LOCAL,
                this);

        LocalGeoJsonLayer corregimientos = new LocalGeoJsonLayer(
                "Corregimientos",
                R.raw.corregimientos,
                ConnectionMode.LOCAL,
                this);

        LocalGeoJsonLayer departamentos = new LocalGeoJsonLayer(
                "Departamentos",
                R.raw.departamentos,
                ConnectionMode.LOCAL,
                this);

        LocalGeoJsonLayer microcuencas = new LocalGeoJsonLayer(
                "Microcuencas",
                R.raw.microcuencas,
                ConnectionMode.LOCAL,
                this);

        MapOverlay municipiosAMVA = new LocalGeoJsonLayer(
                "MunicipiosAMVA",
                R.raw.municipiosamva,
                ConnectionMode.LOCAL,
                this);

        LocalGeoJsonLayer municipiosAntioquia = new LocalGeoJsonLayer(
                "MunicipiosAntioquia",
                R.raw.municipiosantioquia,
                ConnectionMode.LOCAL,
                this);

        LocalGeoJsonLayer veredas = new LocalGeoJsonLayer(
                "Veredas",
                R.raw.veredas,
                ConnectionMode.LOCAL,
                this);

        LocalGeoJsonLayer zonasPronostico = new LocalGeoJsonLayer(
                "Zonas_Pronostico",
                R.raw.zonas_pronostico,
                ConnectionMode.LOCAL,
                this);

        //Colors are semi-transparent green
        LocalGeoLayer zuapLayer = new LocalGeoLayer(
                "ZUAP_Centro_Medellin",
                R.raw.zuapcentromedellin,
                ConnectionMode.LOCAL,
                this,
                0x7F08BF4A,
                0.0f,
                0x7F08BF4A
        );


        current = "INFORMACIÓN GEOESPACIAL";
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        mapMenuList.add(new MapMenuItem("Barrios", barrios, "Base de datos AMVA", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("Comunas", comunas, "Base de datos AMVA", "Layer", colors.get(2)));
        mapMenuList.add(new MapMenuItem("Corregimientos", corregimientos, "Base de datos AMVA", "Layer", colors.get(3)));
        mapMenuList.add(new MapMenuItem("Departamentos", departamentos, "IGAC", "Layer", colors.get(0)));
        mapMenuList.add(new MapMenuItem("Microcuencas", microcuencas, "POMCA", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("Municipios AMVA", municipiosAMVA, "Base de datos AMVA", "Layer", colors.get(2)));
        mapMenuList.add(new MapMenuItem("Municipios Antioquia", municipiosAntioquia, "IGAC", "Layer", colors.get(3)));
        mapMenuList.add(new MapMenuItem("Veredas", veredas, "Base de datos AMVA", "Layer", colors.get(0)));
        mapMenuList.add(new MapMenuItem("Zonas Pronóstico", zonasPronostico, "Red Meteo", "Layer", colors.get(1)));
        mapMenuList.add(new MapMenuItem("ZUAP - Centro Medellín", zuapLayer, "Red Meteo", "Layer", colors.get(2)));


        //Geología POMCA
        ImageOverlayLayer geoPOMCA = new ImageOverlayLayer(
                "Geologia_POMCA",
                "https://meteo.example/data/app/geologia_pomca.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        //Movimiento de masas
        ImageOverlayLayer movMasa = new ImageOverlayLayer(
                "Amenaza_Movimientos_Masa",
                "https://meteo.example/data/app/amenaza_movs_masa.json",
                ConnectionMode.ONLINE,
                0.25f,
                this
        );

        //SATC
        ArrayList<String> infoSistemas = new ArrayList<>();
        infoSistemas.add("Codigo");
        infoSistemas.add("Municipio");
        infoSistemas.add("Quebrada");
        infoSistemas.add("Sector");
        infoSistemas.add("FechaInstalacion");
        infoSistemas.add("Latitud");
        infoSistemas.add("Longitud");

        HashMap<String, String> alSatc = new HashMap<>();
        alSatc.put("Codigo", "Código");
        alSatc.put("FechaInstalacion", "Instalación");

        HashMap<String, String> unSatc = new HashMap<>();


        OnlineSensorLayer satcLayer = new OnlineSensorLayer(
                "Alarmas_SATC",
                "https://meteo.example/data/app/AlarmasSATC.geojson",
                ConnectionMode.ONLINE,
                this,
                infoSistemas,
                alSatc,
                unSatc,
                R.drawable.icon_satc_offline,
                R.drawable.icon_satc_online,
                "Quebrada",
                "online"
        );

        current = "GESTIÓN DE RIESGO";
        mapMenuList.add(new MapMenuItem(current, "Title", R.drawable.selector_color_header));
        mapMenuList.add(new MapMenuItem("Amenaza Movimientos Masa", movMasa, "AMVA, U. Nacional 2009", "Layer", colors.get(3)));
        mapMenuList.add(new MapMenuItem("Geología POMCA", geoPOMCA, "Atlas POMCA 2007", "Layer", colors.get(0)));
        mapMenuList.add(new MapMenuItem("Sistemas SATC Comunitarios", satcLayer, "Red Meteo", "Layer", colors.get(1)));

        //Default visible layers at startup
        SharedPreferences preferences = getSharedPreferences("userSettings", MODE_PRIVATE);
        // On first launch the flag is absent, so the else branch shows four default layers and
        // records them. Every later launch restores visibility from the "Layer" + title keys
        // instead.
        if (preferences.getBoolean("enableUserMapSettings", false)) {
            for (MapMenuItem mapMenuItem : mapMenuList) {
                if (!mapMenuItem.getSource().equalsIgnoreCase("Title")) {
                    // Visibility is keyed by the layer's title, not by the menu label. Renaming a
                    // layer title drops its saved state, and two layers with the same title would
                    // share one key. Only layers placed in mapMenuList can be restored this way.
                    if (preferences.getBoolean("Layer" + mapMenuItem.getLayer().getTitle(), false)) {
                        mapMenuItem.getLayer().addToMap(map);
                    }
                }
            }
        } else {
            //Add default layers
            radarLayer.addToMap(map);
            pluvioLayer.addToMap(map);
            levelLayer.addToMap(map);
            municipiosAMVA.addToMap(map);

            SharedPreferences.Editor defaultEditor = preferences.edit();
            // Setting this flag is what prevents the defaults from being re-applied on the next
            // launch, even if the user later hides all four layers.
            defaultEditor.putBoolean("enableUserMapSettings", true);
            defaultEditor.putBoolean("Layer" + radarLayer.getTitle(), true);
            defaultEditor.putBoolean("Layer" + pluvioLayer.getTitle(), true);
            defaultEditor.putBoolean("Layer" + levelLayer.getTitle(), true);
            defaultEditor.putBoolean("Layer" + municipiosAMVA.getTitle(), true);

            // commit() writes synchronously, so the defaults are stored before setup continues.
            defaultEditor.commit();
        }

        //Setup adapter for list items
        final MapMenuAdapter mapMenuListAdapter = new MapMenuAdapter(this, mapMenuList, map);
        menuList.setAdapter(mapMenuListAdapter);
        menuList.setOnItemClickListener(new LayerItemClickListener(this, map, layerMenu, mapMenuListAdapter, mapMenuList, menuList));

        //Make level layer final in order to access it through the instance of the click listener
        final MapOverlay layerNivel = levelLayer;

        //Setup click events
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Intent intent;

                if (marker.getTag() != null && marker.getTag() instanceof HashMap) {
                    HashMap markerData = (HashMap) marker.getTag();

                    // Only markers whose data map has an "id" matching the level layer's title
                    // take this branch. They look up their code in
                    // ExtendedStationLayer.markerCodes. Every other marker uses
                    // BasicStationLayer.markerCodes.
                    if (layerNivel != null && markerData != null
                            && markerData.containsKey("id") && markerData.get("id") == layerNivel.getTitle()) {
                        if (markerData.containsKey("codigoEstacion") && markerData.get("codigoEstacion") instanceof String) {
                            try {
                                // Integer.parseInt throws NumberFormatException for a null or
                                // non-numeric code. A marker with no registered code therefore
                                // returns quietly and no activity is started.
                                int stationId = Integer.parseInt(ExtendedStationLayer.markerCodes.get(marker));
                                intent = new Intent(MapActivity.this, StationsActivity.class);
                                intent.putExtra("co.gov.lorrano.oblatro.stationIdMap", stationId);
                            } catch (NumberFormatException e) {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        try {
                            // Any marker that is not a level station, including region-name and
                            // location markers, falls through to this lookup. It returns here when
                            // the marker has no numeric station code.
                            int stationId = Integer.parseInt(BasicStationLayer.markerCodes.get(marker));
                            intent = new Intent(MapActivity.this, StationsActivity.class);
                            intent.putExtra("co.gov.lorrano.oblatro.stationIdMap", stationId);
                        } catch (NumberFormatException e) {
                            return;
                        }
                    }
                } else {
                    try {
                        int stationId = Integer.parseInt(BasicStationLayer.markerCodes.get(marker));
                        intent = new Intent(MapActivity.this, StationsActivity.class);
                        intent.putExtra("co.gov.lorrano.oblatro.stationIdMap", stationId);
                    } catch (NumberFormatException e) {
                        return;
                    }
                }

                //Start the stations activity with the particular station id
                try {
                    startActivity(intent);
                } catch (NumberFormatException e) {
                }
            }
        });

        //Click listener to display the name of the region where the map was tapped
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                //Will contain the name of the region in which the point lies
                String regionName = "";

                //True or false depending on whether a point lies in any of the layers
                boolean found = false;

                //Loop through list to check if point lies in any layers
                for (MapMenuItem item : mapMenuList) {
                    if (!item.getSource().equalsIgnoreCase("Title")) {
                        MapOverlay layer = item.getLayer();
                        if (layer instanceof LocalGeoLayer && layer.isVisible()) {
                            for (PolygonGroup polygon : ((LocalGeoLayer) layer).getRegions()) {
                                if (isPointInPolygon(latLng, polygon)) {
                                    found = true;
                                    regionName = polygon.getName();
                                    // This break leaves only the polygon loop. The check on found
                                    // below is what stops the outer loop over menu items.
                                    break;
                                }
                            }
                        } else if (layer instanceof LocalGeoJsonLayer && layer.isVisible()) {
                            for (PolygonGroup polygon : ((LocalGeoJsonLayer) layer).getRegions()) {
                                if (isPointInPolygon(latLng, polygon)) {
                                    found = true;
                                    regionName = polygon.getName();
                                    break;
                                }
                            }
                        } else {
                            continue;
                        }
                        if (found) {
                            break;
                        }
                    }
                }

                // A tap outside every visible region changes nothing, so any earlier region marker
                // stays on the map.
                if (found) {
                    // Only one region-name marker exists at a time; the previous one is removed
                    // before the new one is placed.
                    if (tappedMarker != null) {
                        tappedMarker.remove();
                    }

                    tappedMarker = map.addMarker(new MarkerOptions()
                            .position(latLng)
                            .snippet("")
                            .title(regionName)
                            .draggable(false)
                            .alpha(0.0f)
                            .visible(true)
                    );
                    tappedMarker.showInfoWindow();
                }
            }
        });


        //Load the basin (cuenca) of a tapped level station
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                //Make sure the marker event belongs to the Nivel layer
                if (marker.getTag() != null && marker.getTag() instanceof HashMap) {
                    HashMap markerData = (HashMap) marker.getTag();

                    if (layerNivel != null) {
                        if (markerData.containsKey("id") && markerData.get("id") == layerNivel.getTitle()) {
                            if (markerData.containsKey("codigoEstacion") && markerData.get("codigoEstacion") instanceof String) {
                                String codigoEstacion = (String) markerData.get("codigoEstacion");
                                // The basin file is fetched per station: a station code of "1234"
                                // becomes .../cuencas/1234.geojson.
                                String url = "https://meteo.example/data/app/cuencas/" + codigoEstacion + ".geojson";

                                // The old basin is taken off the map first, so at most one basin
                                // is shown.
                                if (cuencaLayer != null) {
                                    cuencaLayer.remove();
                                    cuencaLayer.update();
                                }

                                ArrayList<String> visibles = new ArrayList<>();
                                visibles.add("codigo_estacion");
                                visibles.add("nombre_estacion");

                                HashMap<String, String> alias = new HashMap<>();
                                alias.put("codigo_estacion", "Código");
                                alias.put("nombre_estacion", "Nombre Estación");

                                HashMap<String, String> unidades = new HashMap<>();

                                //Add the generated layer for displaying it (fill is semi-transparent white)
                                cuencaLayer = new PolygonFeatureLayer(
                                        "CuencaNivel",
                                        url,
                                        ConnectionMode.ONLINE,
                                        GeometryType.POLYGON,
                                        MapActivity.this,
                                        visibles,
                                        alias,
                                        unidades,
                                        4f,
                                        getResources().getColor(R.color.black),
                                        0x33FFFFFF,
                                        4f,
                                        getResources().getColor(R.color.black),
                                        0x33FFFFFF,
                                        "codigo_estacion",
                                        "online"
                                );

                                //Add the layer
                                cuencaLayer.addToMap(map);

                            }
                        }
                    }
                }
                // Returning false leaves the map's default marker-click handling in place, so the
                // info window and camera move still happen after the basin is loaded.
                return false;
            }
        });

        //Replot tapped map notification
        boolean locateNotificationActive = getIntent().getBooleanExtra("NOTIFICACION_MAPA", false);
        String unidad_mapa = getIntent().getStringExtra("UNIDAD_MAPA");
        String nombre_mapa = getIntent().getStringExtra("NOMBRE_MAPA");
        // Missing coordinate extras default to 0.0. Notifications that set NOTIFICACION_MAPA are
        // expected to supply LATITUD_NOTIFICACION and LONGITUD_NOTIFICACION as well.
        Double valor_notificacion = getIntent().getDoubleExtra("VALOR_NOTIFICACION", 0.0);
        String tipo_mapa = getIntent().getStringExtra("TIPO_MAPA");
        Double latutud_notificacion = getIntent().getDoubleExtra("LATITUD_NOTIFICACION", 0.0);
        Double longitud_notificacion = getIntent().getDoubleExtra("LONGITUD_NOTIFICACION", 0.0);


        if (locateNotificationActive) {
            //Mark the notification location
            final DecimalFormat formatter = new DecimalFormat("#0.00000");
            final BitmapDescriptor markerColor = BitmapDescriptorFactory.fromResource(R.drawable.icono_alerta);
            final MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(latutud_notificacion, longitud_notificacion))
                    .title(getResources().getString(R.string.notification_location_text))
                    .snippet("(" + formatter.format(latutud_notificacion) + " , " + formatter.format(longitud_notificacion) + ")")
                    .icon(markerColor);

            //Remove old marker if any
            if (alertMarker != null) {
                alertMarker.remove();
                alertMarker = null;
            }


            alertMarker = map.addMarker(markerOptions);
            // locate_notification_zoom must hold an integer string; a value such as "14.5" throws
            // NumberFormatException.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(latutud_notificacion, longitud_notificacion),
                    Integer.valueOf(getString(R.string.locate_notification_zoom))
            ));

            LocalGeoJsonLayer layer2Search;

            // unidad_mapa selects which local layer is searched for the highlighted name:
            // "comuna", "corregimiento" or "municipio", in any case. Any other value falls back to
            // Comunas. This is a new layer instance, separate from the one in the menu.
            if ("comuna".equals(unidad_mapa.toLowerCase())) {
                layer2Search = new LocalGeoJsonLayer(
                        "Comunas",
                        R.raw.comunas,
                        ConnectionMode.LOCAL,
                        this);
            } else if ("corregimiento".equals(unidad_mapa.toLowerCase())) {
                layer2Search = new LocalGeoJsonLayer(
                        "Corregimientos",
                        R.raw.corregimientos,
                        ConnectionMode.LOCAL,
                        this);
            } else if ("municipio".equals(unidad_mapa.toLowerCase())) {
                layer2Search = new LocalGeoJsonLayer(
                        "MunicipiosAMVA",
                        R.raw.municipiosamva,
                        ConnectionMode.LOCAL,
                        this);
            } else {
                layer2Search = new LocalGeoJsonLayer(
                        "Comunas",
                        R.raw.comunas,
                        ConnectionMode.LOCAL,
                        this);
            }

            if (layer2Search != null) {
                layer2Search.drawHighlighted(map, nombre_mapa);
            }
        }

    }

    /**
     * Handles the first setup stages for a {@link GoogleMap} using setup functions
     *
     * @param gmap An instance of {@link GoogleMap}
     * @see MapActivity#setupMap()
     */
    @Override
    public void onMapReady(GoogleMap gmap) {
        // The field must be set before setupMap, which together with every listener and the
        // base-layer and location methods reads it.
        map = gmap;
        setupMap();
    }

    /**
     * Cycles the base layer of the map through normal, hybrid, satellite and terrain
     */
    public void changeBaseLayer() {
        if (map != null) {
            // The index wraps 0, 1, 2, 3, 0. Calls before the map is ready do nothing.
            baseLayerIndex = (baseLayerIndex + 1 < baseLayerTypes.length ? baseLayerIndex + 1 : 0);
            map.setMapType(baseLayerTypes[baseLayerIndex]);
            // The flag passed is false only at index 2, the satellite entry in baseLayerTypes.
            map.setBuildingsEnabled(baseLayerIndex != 2);
        }
    }

    /**
     * Cycles the base layer of the map
     *
     * @param view Base GUI element
     */
    public void changeBaseLayer(View view) {
        changeBaseLayer();
    }

    /**
     * Get the resource id for the level icon used above the highest range (999)
     *
     * @return Integer representing the resource id
     */
    public int getLevelIcon() {
        return R.drawable.nivel_999;
    }

    /**
     * Returns whether or not the time of day is night
     *
     * @return True or false, whether it is night or not
     */
    public boolean isNightTime() {
        //24 Hour system
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Hours 7 to 17 count as day and everything else as night, in the device's time zone. At
        // 06:59 it is night, at 07:00 it is day and at 18:00 it is night again.
        return !(hour > 6 && hour < 18);
    }

    /**
     * Get the resource id for day or night
     *
     * @return Integer representing the resource id for a clock displaying either day or night
     */
    public int getDayNightIcon() {
        // The icon is chosen when called, so a layer built during setup keeps the day or night
        // icon it got then.
        return isNightTime() ? R.drawable.night_999 : R.drawable.day_999;
    }

    /**
     * Inserts values and bitmap resources into a hashmap representing each symbology mode for levels
     * data (0-50, 50-70, 70-85, 85-100)
     *
     * @return {@link HashMap} with each mode representation
     */
    public HashMap<Double, Integer> getLevelIconMap() {
        HashMap<Double, Integer> iconMap = new HashMap<Double, Integer>();
        // Unlike the other maps there is no POSITIVE_INFINITY entry, so values above 100 match no
        // key here. The icon from getLevelIcon is passed alongside it.
        iconMap.put(50.0, R.drawable.nivel_0_50);
        iconMap.put(70.0, R.drawable.nivel_50_70);
        iconMap.put(85.0, R.drawable.nivel_70_85);
        iconMap.put(100.0, R.drawable.nivel_85_100);
        return iconMap;
    }

    /**
     * Inserts values and bitmap resources into a hashmap representing each symbology mode for pluviometric
     * data (0-0.254, 0.254-2, 2-6, 6-8, 8-10, 10-999)
     *
     * @return {@link HashMap} with each mode representation
     */
    public HashMap<Double, Integer> getPluviometricIconMap() {
        // Day or night is fixed when the map is built. The icons do not switch if the hour crosses
        // 7 or 18 while the activity stays open.
        boolean isNight = isNightTime();
        HashMap<Double, Integer> iconMap = new HashMap<>();
        if (isNight) {
            // Keys are upper bounds of each rainfall range. POSITIVE_INFINITY catches anything
            // above 10 and reuses the top icon. HashMap keeps no order, so readers must not rely
            // on the order the keys were put in.
            iconMap.put(0.254, R.drawable.night_0);
            iconMap.put(2.0, R.drawable.night_2);
            iconMap.put(6.0, R.drawable.night_6);
            iconMap.put(8.0, R.drawable.night_8);
            iconMap.put(10.0, R.drawable.night_10);
            iconMap.put(Double.POSITIVE_INFINITY, R.drawable.night_10);
        } else {
            iconMap.put(0.254, R.drawable.day_0);
            iconMap.put(2.0, R.drawable.day_2);
            iconMap.put(6.0, R.drawable.day_6);
            iconMap.put(8.0, R.drawable.day_8);
            iconMap.put(10.0, R.drawable.day_10);
            iconMap.put(Double.POSITIVE_INFINITY, R.drawable.day_10);
        }
        return iconMap;
    }

    /**
     * Centers the map view at the AMVA
     *
     * @param view Base GUI object (button for locating AMVA)
     */
    public void locateAMVA(View view) {
        // Uses the same string resources and parsing rules as the initial camera in setupMap, so a
        // change to one must match the other.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((Float.valueOf(getResources().getString(R.string.init_lat))), Float.valueOf(getResources().getString(R.string.init_long))), Integer.valueOf(getResources().getString(R.string.init_zoom))));
    }

    /**
     * Locates user position by obtaining the most accurate location possible.
     * This should be done by using the GPS information in combination with the
     * wifi/cell tower triangulation. In addition, it prompts the user to enable
     * the GPS if it is disabled
     *
     * @param view Base GUI element (button for locating the user)
     */
    public void locateMe(View view) {
        if (map != null) {
            Location currentLocation = getCurrentLocation();
            // With no location, the existing user marker and camera are left as they are.
            if (currentLocation != null) {
                final DecimalFormat formatter = new DecimalFormat("#0.00000");
                final MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
                        .title(getResources().getString(R.string.user_location_text))
                        .snippet("(" + formatter.format(currentLocation.getLatitude()) + " , " + formatter.format(currentLocation.getLongitude()) + ")");

                //Remove user location marker if any
                if (userLocationMarker != null) {
                    userLocationMarker.remove();
                    userLocationMarker = null;
                }

                //Set the marker at the position
                userLocationMarker = map.addMarker(markerOptions);

                //Zoom to user location
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), Integer.valueOf(getString(R.string.locate_user_zoom))));

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Remove app title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Load map view and set activity UI
        setContentView(R.layout.activity_map);

        //Let the MapActivity handle the map callbacks
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_id)).getMapAsync(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    /**
     * Intentionally empty: locations are read with getLastKnownLocation in getCurrentLocation, not
     * from these callbacks.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Displays the Layer menu to select layers to be displayed on the map
     *
     * @param view Base GUI element the menu is shown over
     */
    public void showLayerMenu(View view) {
        // layerMenu is created in setupMap, so this button does nothing until the map is ready.
        if (layerMenu != null) {
            layerMenu.showAtLocation(view, Gravity.CENTER, 0, 0);
            layerMenu.setOutsideTouchable(true);
        }
    }

    public void showMainMenu(View view) {
        // Starts a new MainActivity on top without finishing this one.
        startActivity(new Intent().setClass(this, MainActivity.class));
    }

    /**
     * Get the resource id for a gray cloud marker
     *
     * @return Integer representing the resource id for the gray cloud marker
     */
    public int getCloudGrayIcon() {
        return R.drawable.ica_nube_gris;
    }

    /**
     * Get the resource id for a white cloud  marker
     *
     * @return Integer representing the resource id for the white cloud marker
     */
    public int getCloudWhiteIcon() {
        // The cloud layer's white icon is the same resource as getWhiteIcon.
        return R.drawable.ica_blanco;
    }

    /**
     * Get the cloud marker resources representing each air quality index (ICA)
     * range (0-50, 50-100, 100-150, 150-200, 200-300, 300-400, 400-500, above 500)
     *
     * @return {@link HashMap} with each mode representation
     */
    public HashMap<Double, Integer> getCloudIconMap() {
        HashMap<Double, Integer> iconMap = new HashMap<>();
        iconMap.put(50.0, R.drawable.ica_nube_verde);
        iconMap.put(100.0, R.drawable.ica_nube_amarillo);
        iconMap.put(150.0, R.drawable.ica_nube_naranja);
        iconMap.put(200.0, R.drawable.ica_nube_rojo);
        iconMap.put(300.0, R.drawable.ica_nube_purpura);
        iconMap.put(400.0, R.drawable.ica_nube_marron1);
        iconMap.put(500.0, R.drawable.ica_nube_marron2);
        iconMap.put(Double.POSITIVE_INFINITY, R.drawable.ica_nube_marron2);
        return iconMap;
    }

    /**
     * Determines the best location from the WiFi/Cell Tower and
     * GPS. It also handles the toggling of the GPS and WiFi/Cell
     * Tower positioning through show the location settings dialog
     *
     * @return A {@link Location} object
     * @see MainActivity#locationDialogShown
     * @see MainActivity#showLocationDialog
     * @see android.location.LocationManager
     */
    public Location getCurrentLocation() {
        //Fetch GPS
        Location result = null;
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        Criteria locationCriteria = new Criteria();
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        // getBestProvider with true returns only an enabled provider, or null when none fits.
        String providerName = locationManager.getBestProvider(locationCriteria, true);

        //Show the settings dialog if no GPS provider exists or if no
        //Location provider is enabled
        if (providerName == null || providerName.equalsIgnoreCase("null") || providerName.equals(LocationManager.PASSIVE_PROVIDER) || !locationManager.isProviderEnabled(providerName)) {
            //Show the GPS/WiFi/Network dialog (only if it hasn't been shown before)
            if (!gpsPromptShown) {
                MainActivity.locationDialogShown = false;
            }
            MainActivity.showLocationDialog(this);
            gpsPromptShown = true;
        }

        if (providerName != null) {
            if (locationManager.isProviderEnabled(providerName)) {
                // The single update only asks the provider for a fresh fix. The result is read
                // through getLastKnownLocation, which is why the LocationListener callbacks below
                // are empty.
                locationManager.requestSingleUpdate(providerName, this, null);
                result = locationManager.getLastKnownLocation(providerName);
                // Fallback order is the best provider, then network, then passive, then the best
                // provider once more after a one-second pause. The first non-null location wins.
                if (result == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    //If there is no external provider, make sure the default network provider has a location
                    locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                    result = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (result == null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                    //If there is no external or network provider, use whatever internal provider has a location
                    locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
                    result = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }

                if (result == null) {
                    //Wait a moment and try the best provider again
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                    result = locationManager.getLastKnownLocation(providerName);
                }

                //Inform the user if the best provider has a null location
                if (result == null) {
                    Toast.makeText(this, R.string.locationNull, Toast.LENGTH_LONG).show();
                }
                if (locationManager != null) {
                    // Removing the listener also cancels any single-update requests still pending
                    // from above.
                    locationManager.removeUpdates(this);
                }

            } else {
                //Do nothing (the user needs to exit out of the location settings dialog)
            }
        }
        // Null when no provider yields a location. locateMe then leaves the map unchanged.
        return result;
    }

}
