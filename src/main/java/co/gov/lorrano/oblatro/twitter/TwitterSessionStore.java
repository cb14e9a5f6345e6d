/*
 * Persists a Twitter access token, its secret and a user name in a private SharedPreferences file,
 * and rebuilds a twitter4j AccessToken from them on demand.
 */
package co.gov.lorrano.oblatro.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

public class TwitterSessionStore {
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public TwitterSessionStore(Context context) {
        this.prefs = context.getSharedPreferences("Twitter_Preferences", Context.MODE_PRIVATE);
        // One Editor is created here and reused by every saveSession call.
        this.editor = this.prefs.edit();
    }

    public String getUserName() {
        // Returns an empty string, not null, before any session is saved.
        return this.prefs.getString("user_name", "");
    }

    public void saveSession(AccessToken accessToken, String user_name) {
        this.editor.putString("auth_key", accessToken.getToken());
        this.editor.putString("auth_secret_key", accessToken.getTokenSecret());
        this.editor.putString("user_name", user_name);
        // commit writes synchronously, so getAccessToken sees the new values right after this
        // returns.
        this.editor.commit();
    }

    public AccessToken getAccessToken() {
        String token = this.prefs.getString("auth_key", null);
        String secret = this.prefs.getString("auth_secret_key", null);
        // Both parts must be stored; before the first saveSession either key is missing and the
        // result is null.
        if (token != null && secret != null) {
            return new AccessToken(token, secret);
        }
        return null;
    }
}
