package co.gov.lorrano.oblatro.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import co.gov.lorrano.oblatro.MainActivity;
import co.gov.lorrano.oblatro.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwiterActivity extends Activity implements TextWatcher {

    private static  String consumerKey    = "YOUR_CONSUMER_KEY";
    private static  String consumerSecret = "YOUR_CONSUMER_SECRET";

    private LayoutParams expandedParams, collapsedParams;
    private ImageView photoView;
    private ProgressDialog progressDialog;
    private File photoFile;
    private File captureFile;
    private boolean ownsPhotoFile = false;
    private TextView lengthCounter;
    String photoUri;
    private String userName = "";
    public boolean fromScreenshot = false;
    TwitterAuthHandler client;

    /**
     * Uses request code 1. The capture goes to captureFile; the previous photo is replaced and
     * deleted only once the new capture is shown.
     */
    private void launchCamera(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // If createImageFile fails, captureFile is left null and the shown photo stays.
            captureFile = null;
            // Create the File where the photo should go
            try {
                captureFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this,
                    "Error creando el archivo temporal para guardar la foto.",
                    Toast.LENGTH_LONG)
                     .show();
            }
            // Continue only if the File was successfully created
            if (captureFile != null) {
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,Uri.fromFile(captureFile));
                startActivityForResult(takePictureIntent,1);
            }
        }
    }

    /**
     * Decodes a downsampled bitmap. The stream is opened twice because the bounds-only pass
     * consumes it; each is closed after its pass.
     */
    private Bitmap decodeScaledBitmap(Uri uri) throws IOException {
        // Decode the image scaled down
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        InputStream stream = getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(stream, null, o);
        stream.close();

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;

        // Halves the size while both sides stay at 80 or more. For example, 1000x600 gives scale
        // 4, about 250x150, because halving again would make the height 75.
        while(true){
            if(width_tmp/2<80 || height_tmp/2<80)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        stream = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
        stream.close();
        return bitmap;
    }

    /**
     * Uses request code 2. A photo captured earlier is deleted only once a picked image replaces
     * it, so a cancelled pick keeps it.
     */
    private void launchGallery(){
        Intent galery = new Intent(Intent.ACTION_PICK);
        galery.setType("image/*");
        startActivityForResult(galery, 2);
    }

    /**
     * Deletes only a photo this activity captured itself (ownsPhotoFile). Gallery picks and
     * screenshot files are never deleted here.
     */
    private void deleteTempFile(File file){
        if(this.ownsPhotoFile && file != null){
            file.delete();
            this.ownsPhotoFile = false;
        }
    }

    /**
     * Tries Pictures, then DCIM, then Downloads. The timestamp prefix plus the random part from
     * createTempFile keeps names unique.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if ( !storageDir.exists()){
            storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        }
        if ( !storageDir.exists()){
            storageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );
        this.photoUri = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Reads the file path from the first row of the media query. Returns null when the query gives
     * no cursor.
     */
    public String getPathFromUri(Uri contentUri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(contentUri, projection, null, null, null);
        if ( cursor == null ){
            return null;
        }
        int column_index = cursor
            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * A null file returns null without any message. An upload failure shows a toast and returns
     * null, so the tweet is sent without a link.
     */
    public String uploadPhoto(File file){
        if ( file != null ){
            TwitterSessionStore twiterStore = new TwitterSessionStore(this);
            AccessToken accessToken = twiterStore.getAccessToken();

            String twitPicKey = "YOUR_TWITPIC_API_KEY";

            Configuration conf = new ConfigurationBuilder()
                                .setOAuthConsumerKey(consumerKey)
                                .setOAuthConsumerSecret(consumerSecret)
                                .setOAuthAccessToken(accessToken.getToken())
                                .setMediaProviderAPIKey(twitPicKey)
                                .setOAuthAccessTokenSecret(
                                        accessToken.getTokenSecret()).build();

            OAuthAuthorization authorization = new OAuthAuthorization(conf);

            // Toasts here run on the posting thread, which is why onClickTwitter prepares a
            // Looper.
            ImageUpload upload = new ImageUploadFactory(conf).getInstance(MediaProvider.TWITPIC, authorization);

            Toast.makeText(this, "Enviando foto a twitter",
                Toast.LENGTH_LONG).show();

            try {
                return upload.upload(file);
            } catch (Exception e) {
                Toast.makeText(this, "Error al subir la foto a twitter",
                    Toast.LENGTH_LONG).show();
            }
        }
        return null;

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Remaining-character counter against a 125-character limit. For example, 100 typed
        // characters shows 25. It goes negative past the limit.
        int countLeft = 125 - s.length();
        this.lengthCounter.setText(countLeft+"");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void finish() {
        super.finish();
        // Removes the activity's own capture when leaving.
        deleteTempFile(photoFile);
        this.photoView.setLayoutParams(this.collapsedParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode){
        case 1:
            if (resultCode == RESULT_OK) {
                try {
                    // Fallará si la foto no se tomó 
                    //(el usuario tocó back pero nunca clickeó en una foto
                    this.photoView.setLayoutParams(this.expandedParams);
                    Bitmap bm = decodeScaledBitmap(Uri.fromFile(captureFile));
                    photoView.setImageBitmap(bm);
                    deleteTempFile(photoFile);
                    photoFile = captureFile;
                    // Ownership is set only after the decode succeeds, so an undecodable capture
                    // is not marked for deletion.
                    this.ownsPhotoFile = true;
                }catch (Exception e) {
                    Toast.makeText(this, "Error al tomar la foto.",
                        Toast.LENGTH_LONG).show();
                }
            } else if (captureFile != null) {
                // A cancelled capture leaves an empty file; the shown photo stays.
                captureFile.delete();
            }
            break;
        case 2:
            if (resultCode == RESULT_OK) {
                try {
                    //Load image data
                    Uri chosenImageUri = data.getData();
                    // If the media query yields no path or no row, this throws and the error toast
                    // is shown while the shown photo stays.
                    File chosenFile = new File(getPathFromUri(chosenImageUri));
                    this.photoView.setLayoutParams(this.expandedParams);
                    //Create a bitmap from the image URI
                    Bitmap bm = decodeScaledBitmap(chosenImageUri);
                    photoView.setImageBitmap(bm);
                    deleteTempFile(photoFile);
                    photoFile = chosenFile;
                } catch (Exception e) {
                    Toast.makeText(this, "Error al seleccionar la foto.",
                        Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
    }

    public void onBack (View view) {
        finish();
    }

    /**
     * Handler for the delete button, removes the selected photo
     * @param view Clicked view
     */
    public void onClickDeletePhoto(View view) {
        this.photoView.setLayoutParams(this.collapsedParams);
        deleteTempFile(photoFile);
        photoFile = null;
    }

    /**
     * Handler for the gallery button, gets an image from the galery
     * @param view Clicked view
     */
    public void onClickGalery(View view) {
        launchGallery();
    }

    /**
     * Handler for the camera button, launches the camera
     * @param view Clicked view
     */
    public void onClickCamera(View view) {
        launchCamera();
    }

    /**
     * An empty user name is treated like a failed login: a dialog is shown, then the activity
     * finishes.
     */
    private final TwitterAuthHandler.AuthCallback authListener = new TwitterAuthHandler.AuthCallback() {
        /**
         * Called when the Twitter login succeeds.
         */
        @Override
        public void onSuccess(String result) {
            userName = client.getUserName();
            if (userName.equals("")) {
                MainActivity.showMessageDialogById(TwiterActivity.this, R.string.noTwiterUser, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                Toast.makeText(TwiterActivity.this, "Conectado a Twitter como " + userName, Toast.LENGTH_LONG).show();
            }

        }

        /**
         * Called when the Twitter login fails.
         */
        @Override
        public void onFailure(String result) {
            MainActivity.showMessageDialogById(TwiterActivity.this, R.string.noTwiterUser, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    };

    /**
     * Handler for the tweet button, tries to send the twit to twitter
     *
     * @param view Clicked view
     */
    public void onClickTwitter(View view) {
        final EditText newTwit = (EditText) findViewById(R.id.editTextTwitter);
        // The text is read before the field is reset below, because the thread runs after that
        // reset.
        final String tweetText = newTwit.getText().toString();
        (new Thread() {
            /**
             * Runs the loop that shows this thread's toasts (at most three long ones, 3.5 s
             * each), then ends it so the thread finishes.
             */
            private void loopForToasts() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Looper.myLooper().quit();
                    }
                }, 3 * 3500);
                Looper.loop();
            }

            @Override
            public void run() {
                try {
                    // A Looper is needed so Toast can be shown from this background thread.
                    Looper.prepare();
                    String finalText = tweetText;

                    // Empty text posts nothing and uploads no photo.
                    if (finalText.equals("")) {
                        TwiterActivity.this.progressDialog.dismiss();
                        return;
                    }
                    String twitPicURL = uploadPhoto(photoFile);

                    if (twitPicURL != null) {
                        finalText += " " + twitPicURL;
                    }

                    TwiterActivity.this.client.postTweet(finalText);

                    TwiterActivity.this.progressDialog.dismiss();
                    Toast.makeText(TwiterActivity.this,
                            "Tweet enviado correctamente.", Toast.LENGTH_LONG)
                            .show();
                    deleteTempFile(TwiterActivity.this.photoFile);
                    loopForToasts();
                } catch (Exception e) {
                    TwiterActivity.this.progressDialog.dismiss();
                    Toast.makeText(TwiterActivity.this,
                    "Error al enviar el tweet", Toast.LENGTH_LONG).show();
                    loopForToasts();
                }
            }
        }).start();
        this.progressDialog.show();
        newTwit.setText(R.string.twitterText);
        this.photoView.setLayoutParams(this.collapsedParams);

        // When opened with a screenshot, the activity closes right after the tweet is started,
        // taking its progress dialog down first.
        if(this.fromScreenshot){
            this.progressDialog.dismiss();
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_twiter);

        this.photoView = (ImageView)this.findViewById(R.id.imageViewPhoto1);

        // Expanded shows the photo with weight 1. Collapsed hides it with zero height and zero
        // weight.
        this.expandedParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
        this.collapsedParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, 0, 0);

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressDialog
            .setMessage(this.getResources().getString(R.string.sendingTweet));

        client = new TwitterAuthHandler(this, consumerKey, consumerSecret);


        // The callback is set before authorize so that the login result reaches authListener.
        client.setCallback(authListener);

        if(!client.isLoggedIn()){
            client.authorize();
        }
        EditText tweetText = (EditText) findViewById(R.id.editTextTwitter);
        this.lengthCounter = (TextView) findViewById( R.id.textViewTwitterLength);
        tweetText.addTextChangedListener(this);
        // A screenshot file passed in the intent is shown but never marked as owned, so this
        // activity does not delete it.
        String fileName = this.getIntent().getStringExtra(
            "co.gov.lorrano.oblatro.twitter_image_file");
        if ( fileName != null){
            try {
                this.photoFile = new File(fileName);
                this.photoView.setLayoutParams(this.expandedParams);
                Bitmap bm = decodeScaledBitmap(Uri.fromFile(photoFile));
                photoView.setImageBitmap(bm);
                this.fromScreenshot = true;
            }catch (Exception e) {
                Toast.makeText( this,"Error al hacer el screenshot.",
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.twiter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
