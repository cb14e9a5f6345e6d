/*
 * Plays a looping radar animation on the map, one ground overlay at a time. A single Runnable,
 * animator, drives it in ticks on the handler's thread. At the start of each cycle a tick
 * downloads a JSON list of frame image paths and times, then later ticks download each frame in
 * turn, swap it onto the map in place of the previous one and set a time label, waiting delayMs
 * after each frame. addToMap starts or resumes the ticks, remove stops them and hides the frame,
 * and update also deletes it from the map.
 */
package co.gov.lorrano.oblatro.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadarAnimationLayer extends MapOverlay{

    private float transparency;

    private GoogleMap map;

    public static String NORTH_KEY = "north";
    public static String SOUTH_KEY = "south";
    public static String EAST_KEY = "east";
    public static String WEST_KEY = "west";
    public static String URL_KEY = "url";
    public static String DELAY_KEY = "delay";
    public static String NAME_IMAGES_KEY = "nameImages";
    public static String NAME_DATES_KEY = "nameDates";

    private ArrayList<GroundOverlay> overlays;
    private ArrayList<String> frameNames;
    /**
     * Pause after each shown frame, 1000 ms as built; the time spent downloading the next frame
     * adds to it.
     */
    private long delayMs;

    /**
     * Checked at the start of each tick; when false, the chain ends at that tick.
     */
    private boolean running = false;
    /**
     * Bound to the Looper of the thread that builds the layer, so that thread must have one; every
     * later tick runs there.
     */
    private Handler handler = new Handler();

    /**
     * When not null, it must be a FragmentActivity whose layout holds the radar time label,
     * because the label lookups cast it and chain findViewById.
     */
    private Context context;

    public RadarAnimationLayer(String title, String layerUrl, ConnectionMode mode, float transparency, Context context){
        this.setTitle(title);
        this.setSubtitle(layerUrl);
        this.setMode(mode);
        this.transparency = transparency;
        this.overlays = null;
        this.frameNames = null;
        this.delayMs = 1000;
        this.setVisible(false);
        this.context = context;
    }

    @Override
    public void addToMap(GoogleMap map){
        this.map = map;
        this.running = true;
        // Marked visible at once, as the first frame shows only once it is downloaded.
        this.setVisible(true);
        // The first tick runs on the calling thread. Later ticks are posted through handler.
        // A tick still queued from an earlier call is dropped, so only one chain of frames runs.
        handler.removeCallbacks(animator);
        this.animator.run();
    }

    @Override
    public void remove(){
        // A tick already queued by a finishing download still runs, finds running false, clears
        // the label and stops.
        running = false;
        handler.removeCallbacks(animator);
        if (context != null) {
            TextView horaradar = (TextView) ((FragmentActivity) context).findViewById(R.id.map_button_radar_layout_id).findViewById(R.id.textViewHoraAnimacion);
            horaradar.setText("");
        }
        // The frame is hidden but kept; the first tick after addToMap removes it before adding a
        // new one.
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (GroundOverlay marker : this.getOverlays()){
                marker.setVisible(false);
            }
        }
        this.setVisible(false);
    }

    @Override
    public void update(){
        // Stops the chain as remove does, then deletes the frame from the map, so nothing shows
        // after the next addToMap until a new frame is downloaded.
        running = false;
        handler.removeCallbacks(animator);
        if (context != null) {
            TextView horaradar = (TextView) ((FragmentActivity) context).findViewById(R.id.map_button_radar_layout_id).findViewById(R.id.textViewHoraAnimacion);
            horaradar.setText("");
        }
        if (this.getOverlays() != null && this.getOverlays().size() > 0){
            for (GroundOverlay marker : this.getOverlays()){
                marker.remove();
            }
        }
        if (context != null){
            TextView horaradar = (TextView) ((FragmentActivity) context).findViewById(R.id.map_button_radar_layout_id).findViewById(R.id.textViewHoraAnimacion);
            horaradar.setText("");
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

    public long getDelayMs() {
        return delayMs;
    }

    private Runnable animator = new Runnable(){
        // frameIndex survives remove and addToMap, so playback resumes from the frame it had
        // reached.
        private int frameIndex = 0;
        private int frameCount = 0;
        // Kept from the last list that loaded; a list download with a null result leaves the
        // previous list in use.
        private JSONArray imageNames;
        private JSONArray dates;
        /**
         * The downloads of the current tick. They run off the UI thread and post the tick again
         * when they end; the tick then takes their results, which are in by then.
         */
        private JsonLoadTask listTask;
        private BitmapDownloader frameTask;


        // Each tick drops the previous frame's overlay before adding a new one, so overlays holds
        // at most one. The previous frame stays on the map until the new one is downloaded.
        public void run(){
            if (!RadarAnimationLayer.this.running){
                // Forgetting the tasks makes the next addToMap start fresh downloads instead of
                // waiting on these.
                listTask = null;
                frameTask = null;
                if (RadarAnimationLayer.this.context != null) {
                    TextView horaradar = (TextView) ((FragmentActivity) RadarAnimationLayer.this.context).findViewById(R.id.map_button_radar_layout_id).findViewById(R.id.textViewHoraAnimacion);
                    horaradar.setText("");
                }
                return;
            }
            try{
                // A new cycle: the frame list is fetched again each time frameIndex is back at 0.
                if (frameIndex == 0 && frameTask == null){
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH);
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int sec = cal.get(Calendar.SECOND);
                    int mil = cal.get(Calendar.MILLISECOND);
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, month);
                    cal.set(Calendar.DAY_OF_MONTH, day);
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, min);
                    cal.set(Calendar.SECOND, sec);
                    cal.set(Calendar.MILLISECOND, mil);

                    Date date = cal.getTime();
                    // cal holds the current time, so this is the current epoch time in whole
                    // seconds. For example, 5,250 ms gives "5".
                    String dataString = String.valueOf(date.getTime() / 1000);

                    String[] keys = new String[0];
                    String[] values = new String[0];
                    String urlString = "https://weather-portal.example/newpage/widget-animacion_radar-getRadarImages.php?elevation=10&date=" + dataString + "&interval=1&nowcasting=false";
                    if (listTask == null){
                        listTask = new JsonLoadTask(keys, values){
                            @Override
                            protected void onPostExecute(JSONObject json){
                                handler.post(animator);
                            }
                        };
                        listTask.execute(urlString);
                    }
                    // Until the list is in, the tick ends here without scheduling another; the
                    // task's onPostExecute posts the next tick.
                    if (listTask.getStatus() != AsyncTask.Status.FINISHED){
                        return;
                    }
                    JsonLoadTask jsonTask = listTask;
                    listTask = null;
                    // The task has finished, so get() returns at once without blocking the thread.
                    JSONObject json = jsonTask.get();
                    // With no list at all, frameCount stays 0, the wrap below sets frameIndex back
                    // to 0, and the next tick after the delay fetches the list again.
                    if (json != null){
                        this.imageNames = json.getJSONArray(NAME_IMAGES_KEY);
                        this.dates = json.getJSONArray(NAME_DATES_KEY);
                        this.frameCount = this.imageNames.length();
                    }
                }
                if (this.imageNames != null && this.imageNames.length() > 0 && frameTask == null){
                    // Frame paths in the list start with "..", which is replaced with the portal's
                    // base address to make a full URL.
                    String nombre_imagen_descargar = this.imageNames.getString(frameIndex).replace("..", "https://weather-portal.example");
                    frameTask = new BitmapDownloader(){
                        @Override
                        protected void onPostExecute(Bitmap image){
                            handler.post(animator);
                        }
                    };
                    frameTask.execute(nombre_imagen_descargar);
                }
                // The frame download is awaited the same way: the tick returns now and resumes
                // when the download posts it.
                if (frameTask != null && frameTask.getStatus() != AsyncTask.Status.FINISHED){
                    return;
                }
                // Only now is the previous frame removed, so it stays visible while the next one
                // downloads.
                if (RadarAnimationLayer.this.getOverlays() != null && RadarAnimationLayer.this.getOverlays().size() > 0){
                    for (GroundOverlay marker : RadarAnimationLayer.this.getOverlays()){
                        marker.remove();
                    }
                    if (RadarAnimationLayer.this.context != null){
                        TextView horaradar = (TextView) ((FragmentActivity) RadarAnimationLayer.this.context).findViewById(R.id.map_button_radar_layout_id).findViewById(R.id.textViewHoraAnimacion);
                        horaradar.setText("");
                    }
                }
                RadarAnimationLayer.this.setOverlays(null);
                if (this.imageNames != null && this.imageNames.length() > 0){
                    RadarAnimationLayer.this.overlays = new ArrayList<GroundOverlay>();

                    BitmapDownloader imageTask = frameTask;
                    frameTask = null;

                    BitmapDescriptor overlay = BitmapDescriptorFactory.fromBitmap(imageTask.get());
                    // Every frame is placed between the fixed corners (5.1, -76.6) south-west and
                    // (7.3, -74.3) north-east, not at bounds read from the JSON.
                    LatLngBounds bounds = new LatLngBounds(new LatLng(5.1, -76.6), new LatLng(7.3, -74.3));
                    GroundOverlayOptions overlayOptions = new GroundOverlayOptions()
                            .positionFromBounds(bounds)
                            .image(overlay)
                            .transparency(RadarAnimationLayer.this.transparency);

                    // dates holds milliseconds since the epoch at the same index as the image; the
                    // label shows them as HH:mm in the device time zone.
                    Date fecha = new Date(this.dates.getLong(frameIndex));
                    if (RadarAnimationLayer.this.context != null){
                        TextView horaradar = (TextView) ((FragmentActivity) RadarAnimationLayer.this.context).findViewById(R.id.map_button_radar_layout_id).findViewById(R.id.textViewHoraAnimacion);
                        DateFormat sdf = new SimpleDateFormat("HH:mm");
                        String time = sdf.format(fecha);
                        horaradar.setText("Hora animaci\u00f3n: " + time);
                    }
                    RadarAnimationLayer.this.overlays.add(RadarAnimationLayer.this.map.addGroundOverlay(overlayOptions));

                }
                // Example with 12 frames: after index 11 is shown, frameIndex wraps to 0, so the
                // next tick fetches a fresh list.
                frameIndex++;
                if (frameIndex >= frameCount){
                    frameIndex = 0;
                }
                RadarAnimationLayer.this.setVisible(true);
            } catch (OutOfMemoryError mEx){
            } catch (Exception ex){
            }
            // Reached only after a frame has been handled or an exception caught; the early
            // returns above leave the next tick to the download callbacks.
            handler.postDelayed(this, RadarAnimationLayer.this.getDelayMs());
        }
    };

}
