/*
 * Shows Twitter's OAuth authorization page in a non-cancelable dialog and reports the outcome
 * through TwitterAuthHandler.AuthCallback. The constructor only stores the start URL and the
 * callback. onCreate builds a vertical layout with a title bar above a WebView and sizes it from
 * the display. AuthWebViewClient then drives the flow: it shows a progress dialog while each page
 * loads and copies the page title into the title bar. Navigation to the callback host ends the
 * flow through onComplete, and a load error ends it through onError; both then dismiss the dialog.
 */
package co.gov.lorrano.oblatro.twitter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;

public class TwitterAuthDialog extends Dialog {
    /**
     * One static instance shared by every dialog; it makes the WebView fill the space left under
     * the title bar.
     */
    static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    private TwitterAuthHandler.AuthCallback callback;
    private LinearLayout contentLayout;
    private ProgressDialog progressDialog;
    private Resources resources;
    private TextView titleView;
    private String url;
    private WebView webView;

    /**
     * Only stores state; the views are built and the URL loaded in onCreate, so nothing loads
     * until the dialog is shown.
     */
    public TwitterAuthDialog(Context context, String url, TwitterAuthHandler.AuthCallback callback) {
        super(context);
        this.url = url;
        this.callback = callback;
    }

    private void addTitleBar() {
        // It must be requested before addContentView in onCreate, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Drawable icon = this.resources.getDrawable(R.drawable.twitter_tweet);
        this.titleView = new TextView(getContext());
        this.titleView.setText(this.resources.getString(R.string.twitter));
        this.titleView.setTextColor(Color.WHITE);
        this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        this.titleView.setBackgroundColor(0xFFBBD7E9);
        this.titleView.setPadding(6, 4, 4, 4);
        this.titleView.setCompoundDrawablePadding(6);
        this.titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // Added first, so it sits above the WebView in the vertical layout; contentLayout and
        // resources must already be set by onCreate.
        this.contentLayout.addView(this.titleView);
    }

    private void addWebView() {
        this.webView = new WebView(getContext());
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setWebViewClient(new AuthWebViewClient());
        // Settings are applied before loadUrl, so they take effect for the first page.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.loadUrl(this.url);
        this.webView.setLayoutParams(FILL_PARAMS);
        this.contentLayout.addView(this.webView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.resources = getContext().getResources();
        this.progressDialog = new ProgressDialog(getContext());
        // The progress dialog cannot be dismissed by the user; only onPageFinished hides it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressDialog.setMessage(this.resources.getString(R.string.loading));
        this.contentLayout = new LinearLayout(getContext());
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Back does not close the dialog; dismiss runs only from the error path and the
        // callback-URL path in AuthWebViewClient.
        setCancelable(false);
        // Order matters: the title bar must be added before the WebView to be on top, and both
        // need contentLayout, created just above.
        addTitleBar();
        addWebView();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // Multiplying before dividing keeps integer precision; a 1080x1920 display gives a
        // 972x1536 dialog, whereas 9/10 alone would be 0.
        addContentView(this.contentLayout, new FrameLayout.LayoutParams(display.getWidth() * 9 / 10, display.getHeight() * 4 / 5));
    }

    private class AuthWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The title replaces the default label only when non-empty, so a page without a title
            // keeps the previous text.
            String title = TwitterAuthDialog.this.webView.getTitle();
            if (title != null && title.length() > 0) {
                TwitterAuthDialog.this.titleView.setText(title);
            }
            TwitterAuthDialog.this.progressDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs on every page start, redirects included, and each is paired with the dismiss in
            // onPageFinished.
            TwitterAuthDialog.this.progressDialog.show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The caller gets only the error description; the dialog then closes without reaching
            // onComplete.
            TwitterAuthDialog.this.callback.onError(description);
            TwitterAuthDialog.this.dismiss();
        }

        /**
         * A callback-host URL goes to onComplete and closes the dialog. A URL of Twitter's
         * authorization page loads in the WebView. Every other navigation is blocked by returning
         * true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("https://rainwatch.example")) {
                // onComplete receives the whole URL unchanged, query string included.
                TwitterAuthDialog.this.callback.onComplete(url);
                TwitterAuthDialog.this.dismiss();
                return true;
            } else if (url.startsWith("https://api.twitter.com/oauth/authorize")) {
                return false;
            } else {
                return true;
            }
        }
    }
}
