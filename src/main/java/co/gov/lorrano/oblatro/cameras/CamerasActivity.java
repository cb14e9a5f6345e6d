/*
 * Shows a swipeable gallery of camera pictures loaded from a JSON feed, and lets the user tweet
 * the picture on screen. onCreate starts a JsonLoadTask. Its onPostExecute fills three parallel
 * lists (titles, descriptions, image URLs), stores the item count and builds a CameraPagerAdapter
 * for the ViewPager, jumping to a camera index from the intent if one was given. Each page
 * downloads its image in the background and, once the image arrives, registers its image view for
 * the context menu. Choosing the menu entry downloads the current picture again, writes it as a
 * JPEG into a public picture folder and starts TwiterActivity with the file path. The arrow
 * handlers move the pager with wrap-around through getAdjacentIndex.
 */
package co.gov.lorrano.oblatro.cameras;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.layers.BitmapDownloader;
import co.gov.lorrano.oblatro.layers.JsonLoadTask;
import co.gov.lorrano.oblatro.twitter.TwiterActivity;

import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamerasActivity extends Activity {

    /**
     * Null until the feed returns an object; only pages of this adapter register for the context
     * menu, so the menu can't be opened before it exists.
     */
    private CameraPagerAdapter adapter;
    private ViewPager pager;
    private ProgressDialog progressDialog;
    /**
     * Number of cameras in the feed; stays 0 if the feed returns null and is what getAdjacentIndex
     * wraps around.
     */
    private int itemCount = 0;


    /**
     * Wraps at both ends: with itemCount 5, forward from 4 gives 0 and from 2 gives 3; backward
     * from 0 first takes itemCount (5) and the shared decrement gives 4, while backward from 3
     * gives 2.
     */
    public int getAdjacentIndex(int currentIndex, boolean forward){

        int index;
        if(forward){
            index = currentIndex >= (itemCount-1) ? 0 : currentIndex + 1;
        } else {
            index = currentIndex <= 0 ? itemCount : currentIndex;
            index--;
        }

        return index;

    }

    /**
     * Has the signature of a click handler, and only closes the screen.
     */
    public void onBackCallback(View view){
        finish();
    }

    /**
     * onCreateContextMenu adds a single entry, so any selected item starts the tweet flow; both
     * paths return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Title and URL are looked up by the pager's current page. This relies on adapter, which
        // is set only once the feed has returned an object.
        String title = adapter.getTitles().get(pager.getCurrentItem());
        String url = adapter.getImageUrls().get(pager.getCurrentItem());

        try {

            final BitmapDownloader task = new BitmapDownloader();
            // get() blocks until the download finishes and returns its bitmap; a failed execution
            // throws, and a null bitmap makes compress below throw, so both end in the catch.
            Bitmap image = task.execute(url).get();

            // The prefix is JPEG_ followed by year, month and day, an underscore, hour, minute and
            // second, then a trailing underscore.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";

            // Tries Pictures, then DCIM, then Downloads, each only when the previous one doesn't
            // exist; if none exists Downloads is still used, and a failure to create the file
            // there is caught below.
            File photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if(!photoDirectory.exists()){
                photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            }
            if(!photoDirectory.exists()){
                photoDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }

            // createTempFile inserts a generated unique part between prefix and suffix, so two
            // captures within the same second still get distinct names.
            File image_file = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    photoDirectory  /* directory */
            );

            OutputStream fOut = new FileOutputStream(image_file);
            // Quality 90 on the 0 to 100 JPEG scale.
            image.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            fOut.flush();
            fOut.close();

            Intent intent = new Intent(this, TwiterActivity.class);
            // Only the path string is passed to the tweet screen, not the bitmap.
            intent.putExtra("co.gov.lorrano.oblatro.twitter_image_file", image_file.getPath());
            startActivity(intent);

            return false;

        } catch (Exception e){
            // Download, file creation and write failures all show this same message.
            Toast.makeText(this, "Error creando el archivo temporal para guardar la captura de pantalla", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_cameras);


        // The dialog is shown while the feed loads and dismissed once it has been handled.
        progressDialog = ProgressDialog.show(CamerasActivity.this, "", "Cargando ...");
        // The pager is there even when the feed fails, so the arrows find it.
        pager = (ViewPager) findViewById(R.id.cameras_activity_pager_id);

        final JsonLoadTask jsonTask = new JsonLoadTask(new String[0], new String[0]) {
            // The feed is downloaded and parsed off the UI thread; the pages are built here.
            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                try {

                    // The lists are parallel: index i in each belongs to the same camera, which
                    // the adapter and the context menu rely on.
                    ArrayList<String> camera_titles = new ArrayList<String>();
                    ArrayList<String> camera_descriptions = new ArrayList<String>();
                    ArrayList<String> camera_images = new ArrayList<String>();

                    // With a null result no adapter is built, itemCount stays 0, and the dialog is
                    // still dismissed below.
                    if (jsonObject != null) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");  // JSON Array

                        // Set before the loop, so if a later key is missing the count keeps the
                        // array length while no adapter is built.
                        itemCount = jsonArray.length();

                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject object = jsonArray.getJSONObject(index);
                            camera_titles.add(object.getString("titulo"));
                            camera_descriptions.add(object.getString("descripcion"));
                            // getString throws JSONException if titulo, descripcion or ruta is
                            // missing, which leaves the empty catch and skips building the
                            // adapter.
                            camera_images.add(object.getString("ruta"));
                        }

                        adapter = new CameraPagerAdapter(CamerasActivity.this, camera_titles, camera_descriptions, camera_images);
                        pager.setAdapter(adapter);
                        pager.setPageMargin(0);
                        pager.setPadding(0, 0, 0, 0);

                        Intent intent = getIntent();
                        // -1 is the default meaning no camera was asked for; any other value is
                        // passed straight to the pager.
                        int index = intent.getIntExtra("co.gov.lorrano.oblatro.cameraIndex", -1);
                        if(index!=-1){
                            pager.setCurrentItem(index);
                        }

                        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.cameras_activity_indicator_id);
                        // Bound only after the adapter is set, since the indicator draws one dot
                        // per page of the pager.
                        indicator.setViewPager(pager);

                    }


                } catch (JSONException e) {

                }

                // Runs after success, a null result and a parse failure alike.
                progressDialog.dismiss();
            }
        };
        jsonTask.execute("https://data.example/app/camarasOBJ.json");
    }

    @Override
    protected void onDestroy() {
        // A screen closed while the feed loads takes its dialog down; the later dismiss does nothing.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // This entry only appears for image views registered after their picture downloaded.
        menu.add("Twittear foto de camara");

    }

    public void onImageViewNext(View view) {
        // The pager's current page is the starting point, so the arrows and swiping share one
        // position.
        int index = getAdjacentIndex(pager.getCurrentItem(), true);
        pager.setCurrentItem(index);
    }

    public void onImageViewPrevious(View view) {
        int index = getAdjacentIndex(pager.getCurrentItem(), false);
        pager.setCurrentItem(index);
    }


    /**
     * Builds each page once and keeps it in itemViews. Because destroyItem does nothing, a page
     * stays a child of the pager, so a cached view can be returned later without being added
     * again.
     */
    private class CameraPagerAdapter extends PagerAdapter {

        private final Context context;
        private ArrayList<String> titles;
        private ArrayList<String> descriptions;
        private ArrayList<String> imageUrls;
        /**
         * One slot per camera, null until that page is first instantiated.
         */
        private RelativeLayout[] itemViews;

        public CameraPagerAdapter(Context context, ArrayList<String> titles, ArrayList<String> descriptions, ArrayList<String> imageUrls) {
            this.titles = titles;
            this.descriptions = descriptions;
            this.imageUrls = imageUrls;
            this.context = context;
            this.itemViews = new RelativeLayout[titles.size()];

        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // The object handed back by instantiateItem is the page view itself, so identity is
            // enough.
            return v == o;
        }

        @Override
        public Object instantiateItem(View container, int position) {

            String title = titles.get(position);
            String description = descriptions.get(position);
            String imageUrl = imageUrls.get(position);


            if(itemViews[position] == null){

                LayoutInflater inflater = (LayoutInflater)container.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent and then added to the pager by hand at child index 0.
                View view = inflater.inflate(R.layout.cameras_grid_item, null);
                ViewPager viewPager = (ViewPager) container;
                viewPager.addView(view, 0);

                LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.imageTitleLayout);
                TextView titleTextView = (TextView) linearLayout.findViewById(R.id.nombreCamaraItem);
                titleTextView.setText(title);

                ImageView   scaleImageView = (ImageView) view.findViewById(R.id.imageViewContent);

                final BitmapDownloader task = new BitmapDownloader() {
                    // The image is downloaded off the UI thread and set here once it has arrived.
                    @Override
                    protected void onPostExecute(Bitmap cameraBitmap) {
                        // A failed download leaves the page without a picture.
                        if (cameraBitmap == null) {
                            return;
                        }

                        // getDimension gives pixels as a float and the cast drops the fraction; if
                        // dim140 resolved to 280.0 px, the width would be 280 + 15 = 295.
                        int width = (int) context.getResources().getDimension(R.dimen.dim140) + 15;
                        int height = (int) context.getResources().getDimension(R.dimen.dim70);

                        cameraBitmap = Bitmap.createScaledBitmap(cameraBitmap, width, height, true);

                        // The picture becomes the page background; scaleImageView is only used as
                        // the anchor for the context menu.
                        view.setBackgroundDrawable(new BitmapDrawable(cameraBitmap));
                        // Registering only here means the tweet menu is offered only on pages
                        // whose picture loaded.
                        registerForContextMenu(scaleImageView);

                    }
                };
                task.execute(imageUrl);


                // Cached before the download finishes, so revisiting a page doesn't start another
                // download.
                itemViews[position] = (RelativeLayout)view;
            }

            return itemViews[position];
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state across recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void startUpdate(View container){
        }

        /**
         * Returns the list itself; onContextItemSelected indexes it by the pager position.
         */
        public  ArrayList<String> getTitles(){
            return this.titles;
        }

        public  ArrayList<String> getImageUrls(){
            return this.imageUrls;
        }
    }

}
