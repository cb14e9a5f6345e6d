package co.gov.lorrano.oblatro.twitter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;
import stubserver.StubServer;
import stubserver.TwitterStandIn;

@RunWith(AppTestRunner.class)
public class TwiterActivityTest {

    @Before
    public void clearPosts() {
        TwitterStandIn.STATUSES.clear();
        TwitterStandIn.IMAGES.clear();
    }

    static <T> T waitFor(Callable<T> check) throws Exception {
        for (int i = 0; i < 100; i++) {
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
        return Robolectric.buildActivity(TwiterActivity.class, intent).setup().get();
    }

    static File screenshot() throws Exception {
        File file = File.createTempFile("screenshot", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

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
        Dialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwitterAuthDialog
                ? ShadowDialog.getLatestDialog() : null);
        assertNotNull("no sign-in dialog", dialog);
        WebView webView = findWebView(dialog.getWindow().getDecorView());
        String authorizationUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(authorizationUrl, authorizationUrl.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
        HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = callbackUrl != null ? callbackUrl : page.getHeaderField("Location");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        return redirect;
    }

    static void signIn() throws Exception {
        assertTrue(openSignIn(null).startsWith(TwitterAuthHandler.CALLBACK_URL + "?"));
        String toast = "Conectado a Twitter como " + TwitterStandIn.SCREEN_NAME;
        assertNotNull(waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void screenshotSignsInAndTweetsTheTextWithThePhotoLink() throws Exception {
        File photo = screenshot();
        TwiterActivity activity = start(photo);
        signIn();
        assertEquals(TwitterStandIn.SCREEN_NAME, new TwitterSessionStore(activity).getUserName());
        assertNotNull(new TwitterSessionStore(activity).getAccessToken());

        ImageView photoView = activity.findViewById(R.id.imageViewPhoto1);
        assertNotNull(photoView.getDrawable());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, photoView.getLayoutParams().height);
        ((EditText) activity.findViewById(R.id.editTextTwitter)).setText("Llueve en Medellín");
        assertEquals("107", ((TextView) activity.findViewById(R.id.textViewTwitterLength)).getText().toString());

        activity.findViewById(R.id.buttonTweet).performClick();

        assertTrue(activity.isFinishing());
        assertNotNull(waitFor(() -> "Tweet enviado correctamente.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Llueve en Medellín https://twitpic.com/1", TwitterStandIn.STATUSES.get(0));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), TwitterStandIn.IMAGES.get(0));
    }

    @Test
    public void withASessionNoDialogOpensDeletedPhotoAndEmptyTextPostNothing() throws Exception {
        start(null);
        signIn();
        long signIns = StubServer.requests().stream().filter(r -> r.path.equals("/oauth/request_token")).count();

        TwiterActivity activity = start(screenshot());
        ImageView photoView = activity.findViewById(R.id.imageViewPhoto1);
        activity.findViewById(R.id.buttonDeletePhoto).performClick();
        assertEquals(0, photoView.getLayoutParams().height);
        EditText text = activity.findViewById(R.id.editTextTwitter);
        text.setText("");
        activity.findViewById(R.id.buttonTweet).performClick();

        TwiterActivity next = start(null);
        ((EditText) next.findViewById(R.id.editTextTwitter)).setText("Sin lluvia");
        next.findViewById(R.id.buttonTweet).performClick();

        assertNotNull(waitFor(() -> !TwitterStandIn.STATUSES.isEmpty()));
        assertEquals("[Sin lluvia]", TwitterStandIn.STATUSES.toString());
        assertTrue(TwitterStandIn.IMAGES.isEmpty());
        assertEquals(signIns, StubServer.requests().stream().filter(r -> r.path.equals("/oauth/request_token")).count());
    }

    @Test
    public void aFailedSignInShowsNoTwiterUserAndCloses() throws Exception {
        TwiterActivity activity = start(null);
        openSignIn(TwitterAuthHandler.CALLBACK_URL + "?oauth_token=x&oauth_verifier=wrong");

        AlertDialog alert = waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertNotNull(alert);
        assertEquals(activity.getString(R.string.noTwiterUser), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(null, new TwitterSessionStore(activity).getAccessToken());
    }
}
