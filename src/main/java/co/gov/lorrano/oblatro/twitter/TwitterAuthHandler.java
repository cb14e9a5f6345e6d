package co.gov.lorrano.oblatro.twitter;

import android.app.Activity;
import android.net.Uri;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter through TwitterAuthDialog (OAuth 1.0a with twitter4j), keeps the
 * session in TwitterSessionStore and posts tweets with it.
 */
public class TwitterAuthHandler {

    /**
     * The dialog hands every URL that starts with this back to onComplete.
     */
    static final String CALLBACK_URL = "https://rainwatch.example/twitter_callback";

    private Activity activity;
    private Twitter twitter;
    private TwitterSessionStore sessionStore;
    private AuthCallback callback;
    private RequestToken requestToken;

    /**
     * onSuccess and onFailure report the sign-in to the caller; onComplete and onError are what
     * TwitterAuthDialog reports of the authorization page.
     */
    public abstract static class AuthCallback {
        public void onSuccess(String result) {
        }

        public void onFailure(String result) {
        }

        public void onComplete(String url) {
        }

        public void onError(String error) {
        }
    }

    public TwitterAuthHandler(Activity activity, String consumerKey, String consumerSecret) {
        this.activity = activity;
        this.sessionStore = new TwitterSessionStore(activity);
        this.twitter = new TwitterFactory().getInstance();
        this.twitter.setOAuthConsumer(consumerKey, consumerSecret);
        AccessToken accessToken = sessionStore.getAccessToken();
        if (accessToken != null) {
            this.twitter.setOAuthAccessToken(accessToken);
        }
    }

    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    public boolean isLoggedIn() {
        return sessionStore.getAccessToken() != null;
    }

    public String getUserName() {
        return sessionStore.getUserName();
    }

    /**
     * Gets a request token off the UI thread, then opens the authorization page in the dialog.
     */
    public void authorize() {
        new Thread() {
            @Override
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                    final String url = requestToken.getAuthorizationURL();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            new TwitterAuthDialog(activity, url, dialogListener).show();
                        }
                    });
                } catch (TwitterException e) {
                    reportFailure(e.getMessage());
                }
            }
        }.start();
    }

    private final AuthCallback dialogListener = new AuthCallback() {
        @Override
        public void onComplete(final String url) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                        AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                        twitter.setOAuthAccessToken(accessToken);
                        final String userName = accessToken.getScreenName();
                        sessionStore.saveSession(accessToken, userName);
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                callback.onSuccess(userName);
                            }
                        });
                    } catch (Exception e) {
                        reportFailure(e.getMessage());
                    }
                }
            }.start();
        }

        @Override
        public void onError(String error) {
            callback.onFailure(error);
        }
    };

    private void reportFailure(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                callback.onFailure(message);
            }
        });
    }

    /**
     * Posts the text with the stored session; throws when Twitter refuses it.
     */
    public void postTweet(String text) throws TwitterException {
        twitter.updateStatus(text);
    }
}
