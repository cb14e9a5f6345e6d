/*
 * Shows a single image on the map as a ground overlay. In ONLINE mode the first addToMap downloads
 * a JSON object from the URL kept as subtitle, then the image that JSON names, and adds the
 * overlay once both are in; later calls show the overlays already built. remove only hides them,
 * so showing them again needs no download. update deletes them from the map and clears the list,
 * so the next addToMap downloads afresh. The overlays list also works as a token: each download
 * compares it with the list it started with.
 */
package co.gov.lorrano.oblatro.layers;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Shows one image described by a JSON object (url plus north, south, east and west) as a ground
 * overlay at the given transparency.
 */
public class ImageOverlayLayer extends MapOverlay{

    private Context context;

    private float transparency;

    /**
     * Null before the first load and after update, and an empty list while a download is pending.
     */
    private ArrayList<GroundOverlay> overlays;

    public static String NORTH_KEY = "north";
    public static String SOUTH_KEY = "south";
    public static String EAST_KEY = "east";
    public static String WEST_KEY = "west";
    public static String URL_KEY = "url";

    public ImageOverlayLayer(String title, String layerUrl, ConnectionMode mode, float transparency, Context context){
        this.setTitle(title);
        this.setSubtitle(layerUrl);
        this.setMode(mode);
        this.transparency = transparency;
        this.overlays = null;
        this.setVisible(false);
        this.context = context;
    }

    @Override
    public void addToMap(GoogleMap map){
        this.setVisible(true);
        // A pending download leaves the list empty, so a second call here starts a new download,
        // and the identity check then drops the first one's result.
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (GroundOverlay overlay : this.getOverlays()){
                overlay.setVisible(true);
            }
        } else {
            // In any other mode nothing is loaded, though the layer is still marked visible.
            if (this.getMode() == ConnectionMode.ONLINE){
                this.overlays = new ArrayList<GroundOverlay>();
                final ArrayList<GroundOverlay> loading = this.overlays;
                String[] keys = new String[0];
                String[] values = new String[0];
                // The JSON and then the image are downloaded off the UI thread. The overlay is added
                // once both are in, unless the layer was hidden or reloaded meanwhile.
                JsonLoadTask jsonTask = new JsonLoadTask(keys, values){
                    @Override
                    protected void onPostExecute(final JSONObject json){
                        if (!isVisible() || getOverlays() != loading){
                            return;
                        }
                        try{
                            if (json != null){
                                ImageLoadTask imageTask = new ImageLoadTask(){
                                    @Override
                                    protected void onPostExecute(Bitmap image){
                                        if (!isVisible() || getOverlays() != loading){
                                            return;
                                        }
                                        try{
                                            BitmapDescriptor overlay = BitmapDescriptorFactory.fromBitmap(image);
                                            // LatLngBounds takes the south-west corner first and
                                            // then the north-east. A missing bound key throws
                                            // JSONException, which is caught, and the layer is
                                            // left without an overlay.
                                            LatLngBounds bounds = new LatLngBounds(
                                                    new LatLng(json.getDouble(SOUTH_KEY), json.getDouble(WEST_KEY)),
                                                    new LatLng(json.getDouble(NORTH_KEY), json.getDouble(EAST_KEY)));
                                            // In the Maps API, transparency runs from 0 for opaque
                                            // to 1 for invisible.
                                            GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
                                                    .positionFromBounds(bounds)
                                                    .image(overlay)
                                                    .transparency(transparency);
                                            getOverlays().add(map.addGroundOverlay(overlayOptions));
                                        } catch (OutOfMemoryError mEx){
                                        } catch (Exception ex){
                                        }
                                    }
                                };
                                // A JSON object without the url key throws here, so no image is
                                // fetched.
                                imageTask.execute(json.getString(URL_KEY));
                            }
                        } catch (OutOfMemoryError mEx){
                        } catch (Exception ex){
                        }
                    }
                };
                jsonTask.execute(this.getSubtitle());
            }
        }
    }

    @Override
    public void remove(){
        // Keeps the overlays so that addToMap can show them again without downloading.
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (GroundOverlay overlay : this.getOverlays()){
                overlay.setVisible(false);
            }
        }
        this.setVisible(false);
    }

    @Override
    public void update(){
        // After this, a download still in flight finds a different list and discards its result.
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (GroundOverlay overlay : this.getOverlays()){
                overlay.remove();
            }
        }
        this.setOverlays(null);
        this.setVisible(false);
    }

    public ArrayList<GroundOverlay> getOverlays() {
        return overlays;
    }

    public void setOverlays(ArrayList<GroundOverlay> overlays) {
        this.overlays = overlays;
    }

}
