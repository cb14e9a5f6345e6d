/*
 * Robolectric tests that drive TwiterActivity through Twitter sign-in, taking or picking a photo,
 * and posting, then check the toasts and what TwitterStandIn recorded in its STATUSES and IMAGES
 * lists. start() builds the activity, with the photo path as an intent extra when there is one.
 * openSignIn() and signIn() finish the OAuth flow: they read the URL loaded into the dialog's
 * WebView, request it over HTTP and pass the redirect to that WebView's client. capture() and
 * MediaStandIn answer the camera intent and media-store calls the activity makes.
 * TwitterSessionStore keeps the session between activities in one test, and StubServer's request
 * log is never cleared here, so tests compare request counts rather than absolute values.
 */
package co.gov.lorrano.oblatro.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;
import stubserver.StubServer;
import stubserver.TwitterStandIn;

@RunWith(AppTestRunner.class)
public class TwiterActivityTest {

    /**
     * STATUSES and IMAGES are static and keep their contents between tests, so they are emptied
     * before each one; assertions such as STATUSES.get(0) rely on this.
     */
    @Before
    public void clearPosts() {
        TwitterStandIn.STATUSES.clear();
        TwitterStandIn.IMAGES.clear();
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 s in all. A result counts as found when
     * it is non-null and not Boolean.FALSE, so a Boolean check works as a condition and an object
     * check returns the object. On timeout it gives null, which callers pass to assertNotNull.
     */
    static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Runs work posted to the main thread, such as toasts from background results, before
            // each check; the sleep gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        return null;
    }

    static TwiterActivity start(File photo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwiterActivity.class);
        if (photo != null) {
            intent.putExtra("co.gov.lorrano.oblatro.twitter_image_file", photo.getPath());
        }
        // setup() takes the activity through create, start, resume and visible, so any dialog it
        // opens on start already exists.
        return Robolectric.buildActivity(TwiterActivity.class, intent).setup().get();
    }

    /**
     * Writes a 200x120 single-colour bitmap as a quality-90 JPEG to a new temp file; tests compare
     * these bytes with what was uploaded.
     */
    static File screenshot() throws Exception {
        File file = File.createTempFile("screenshot", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null if there is
     * none.
     */
    static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Plays the WebView: opens the authorization page and hands its redirect (or a given URL) to the dialog's client. */
    static String openSignIn(String callbackUrl) throws Exception {
        // Waits because the sign-in dialog may appear only after posted work runs.
        Dialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwitterAuthDialog
                ? ShadowDialog.getLatestDialog() : null);
        assertNotNull("no sign-in dialog", dialog);
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        String authorizationUrl = shadowOf(webView).getLastLoadedUrl();
        // The page must be the authorize endpoint carrying a request token, which shows the
        // request-token step already ran.
        assertTrue(authorizationUrl, authorizationUrl.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
        HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        // Redirects are not followed, so the 302's Location header, the callback carrying token
        // and verifier, can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // A given callbackUrl replaces the real redirect, so a test can send a wrong verifier.
        String redirect = callbackUrl != null ? callbackUrl : page.getHeaderField("Location");
        // The client must return true, meaning it intercepts the callback rather than letting the
        // WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        return redirect;
    }

    static void signIn() throws Exception {
        // The redirect must be the app's callback URL with a query. The success toast naming
        // SCREEN_NAME is the only sign that the token exchange finished.
        assertTrue(openSignIn(null).startsWith(TwitterAuthHandler.CALLBACK_URL + "?"));
        String toast = "Conectado a Twitter como " + TwitterStandIn.SCREEN_NAME;
        assertNotNull(waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void screenshotSignsInAndTweetsTheTextWithThePhotoLink() throws Exception {
        File photo = screenshot();
        TwiterActivity activity = start(photo);
        signIn();
        // After sign-in the store holds the screen name and an access token, which later
        // activities reuse.
        assertEquals(TwitterStandIn.SCREEN_NAME, new TwitterSessionStore(activity).getUserName());
        assertNotNull(new TwitterSessionStore(activity).getAccessToken());

        ImageView photoView = activity.findViewById(R.id.imageViewPhoto1);
        assertNotNull(photoView.getDrawable());
        // A photo gives the view full height; the deletion test checks that the height falls to 0.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photoView.getLayoutParams().height);
        ((EditText) activity.findViewById(R.id.editTextTwitter)).setText("Llueve en Medellín");
        // With a photo attached, the counter shows 107 for this text.
        assertEquals("107", ((TextView) activity.findViewById(R.id.textViewTwitterLength)).getText().toString());

        activity.findViewById(R.id.buttonTweet).performClick();

        // The activity finishes as soon as Tweet is tapped. The post completes later, which is why
        // the toast is awaited.
        assertTrue(activity.isFinishing());
        assertNotNull(waitFor(() -> "Tweet enviado correctamente.".equals(ShadowToast.getTextOfLatestToast())));
        // The status is the typed text, a space, then the link returned for the uploaded photo.
        assertEquals("Llueve en Medellín https://twitpic.com/1", TwitterStandIn.STATUSES.get(0));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), TwitterStandIn.IMAGES.get(0));
    }

    @Test
    public void withASessionNoDialogOpensDeletedPhotoAndEmptyTextPostNothing() throws Exception {
        start(null);
        signIn();
        // Counts request-token calls so far; the log covers earlier tests too, so only the change
        // matters.
        long signIns = StubServer.requests().stream().filter(r -> r.path.equals("/oauth/request_token")).count();

        // This activity does not call signIn(). The unchanged count at the end shows that no new
        // sign-in started.
        TwiterActivity activity = start(screenshot());
        ImageView photoView = activity.findViewById(R.id.imageViewPhoto1);
        activity.findViewById(R.id.buttonDeletePhoto).performClick();
        assertEquals(0, photoView.getLayoutParams().height);
        EditText text = activity.findViewById(R.id.editTextTwitter);
        // No photo and empty text: tapping Tweet must post nothing.
        text.setText("");
        activity.findViewById(R.id.buttonTweet).performClick();

        TwiterActivity next = start(null);
        ((EditText) next.findViewById(R.id.editTextTwitter)).setText("Sin lluvia");
        next.findViewById(R.id.buttonTweet).performClick();

        // When "Sin lluvia" arrives, the list must hold only it, with no image, so the earlier
        // empty tap produced no post.
        assertNotNull(waitFor(() -> !TwitterStandIn.STATUSES.isEmpty()));
        assertEquals("[Sin lluvia]", TwitterStandIn.STATUSES.toString());
        assertTrue(TwitterStandIn.IMAGES.isEmpty());
        assertEquals(signIns, StubServer.requests().stream().filter(r -> r.path.equals("/oauth/request_token")).count());
    }

    @Test
    public void aFailedSignInShowsNoTwiterUserAndCloses() throws Exception {
        TwiterActivity activity = start(null);
        // A callback with a bad verifier makes the token exchange fail.
        openSignIn(TwitterAuthHandler.CALLBACK_URL + "?oauth_token=x&oauth_verifier=wrong");

        AlertDialog alert = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertNotNull(alert);
        assertEquals(activity.getString(R.string.noTwiterUser), shadowOf(alert).getMessage().toString());
        // The alert's OK button must close the activity; idling runs the click's posted work
        // first.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // A failed sign-in leaves no access token stored.
        assertEquals(null, new TwitterSessionStore(activity).getAccessToken());
    }

    /** Plays the media store: a scanned file keeps its file URI, and no image has a row. */
    public static class MediaStandIn extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Any method gets back a file URI for the path in arg under EXTRA_STREAM, so a scanned
         * file is reported by its own file URI.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * An empty cursor with the requested columns, so a lookup finds no row for any image.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Plays the camera app: the photo (a sample JPEG) is written where it was asked for, unless the capture is cancelled. */
    static File capture(TwiterActivity activity, int result) throws Exception {
        // Registers MediaStandIn under the media store's authority, "media".
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Gives the package manager an activity for ACTION_IMAGE_CAPTURE so the camera intent
        // resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Creates the public Pictures directory beforehand so a file can be made in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        activity.onClickCamera(null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The output file is the path of the URI the activity passed in EXTRA_OUTPUT.
        File file = new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        if (result == Activity.RESULT_OK) {
            Files.copy(screenshot().toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // For RESULT_CANCELED nothing is written before the result arrives. The caller then checks
        // whether the file remains.
        shadowOf(activity).receiveResult(started, result, null);
        return file;
    }

    @Test
    public void theSignInPageLoadsInTheDialog() throws Exception {
        start(null);
        Dialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwitterAuthDialog
                ? ShadowDialog.getLatestDialog() : null);
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        String page = shadowOf(webView).getLastLoadedUrl();
        // The authorize page itself must load inside the WebView, so the client returns false for
        // it.
        assertFalse(page, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page));
    }

    @Test
    public void aPhotoSurvivesCancelledOrFailedPicksIsTweetedAndThenDeleted() throws Exception {
        TwiterActivity activity = start(null);
        signIn();
        File photo = capture(activity, Activity.RESULT_OK);
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // A cancelled second capture must leave no file at its output path, while the first photo
        // stays.
        assertFalse(capture(activity, Activity.RESULT_CANCELED).exists());

        activity.onClickGalery(null);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled gallery pick must not drop the camera photo.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        // An image that the media store has no row for
        Uri item = Uri.parse("content://media/external/images/media/7");
        // The content URI has readable bytes, but MediaStandIn has no row for it, so the pick
        // fails with a toast.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream(jpeg));
        activity.onClickGalery(null);
        gallery = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(item));
        assertEquals("Error al seleccionar la foto.", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.editTextTwitter)).setText("Con foto");
        // Threads alive before the tap, used to pick out the thread the post starts.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        activity.findViewById(R.id.buttonTweet).performClick();
        assertNotNull(waitFor(() -> "Tweet enviado correctamente.".equals(ShadowToast.getTextOfLatestToast())));
        // The camera photo is still attached after the cancelled and failed picks.
        assertEquals("[Con foto https://twitpic.com/1]", TwitterStandIn.STATUSES.toString());
        assertArrayEquals(jpeg, TwitterStandIn.IMAGES.get(0));
        // The photo file is deleted after a successful post.
        assertNotNull(waitFor(() -> !photo.exists()));
        // The poster is the first new thread whose class is nested in TwiterActivity.
        Thread poster = Thread.getAllStackTraces().keySet().stream().filter(t -> !running.contains(t)
                && t.getClass().getName().startsWith(TwiterActivity.class.getName())).findFirst().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the toasts' time
        // Once the main clock has passed the toasts' time, the poster must end within 5 s.
        poster.join(5000);
        assertFalse(poster.isAlive());
    }

    @Test
    public void emptyTextUploadsNoPhotoAndEndsTheProgress() throws Exception {
        TwiterActivity activity = start(null);
        signIn();
        capture(activity, Activity.RESULT_OK);
        ((EditText) activity.findViewById(R.id.editTextTwitter)).setText("");
        activity.findViewById(R.id.buttonTweet).performClick();
        // The latest dialog right after the tap is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        // It must close even though empty text posts nothing and uploads no photo.
        assertNotNull(waitFor(() -> !progress.isShowing()));
        assertTrue(TwitterStandIn.IMAGES.isEmpty());
    }
}
