/*
 * Runs one HTTP request off the UI thread. doInBackground appends the key/value pairs to the URL
 * given as the first argument and sends the request with the method given as the second. It then
 * reads the whole body and parses it as one JSON object. Any exception along the way, from
 * encoding to parsing, yields null.
 */
package co.gov.oblatro.background_service;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Fetches the alerts: execute(url, method) sends the key/value pairs as the query string and
 * returns the parsed JSONObject, or null on any failure.
 */
public class AlertsFetchTask extends AsyncTask<String, Void, JSONObject> {

    private final List<String> keys;
    private final List<String> values;

    public AlertsFetchTask(List<String> keys, List<String> values) {
        this.keys = keys;
        this.values = values;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < keys.size(); i++) {
                // Keys and values are paired by index and each is URL-encoded; e.g. keys lat, lon
                // with values 6.25, -75.57 give ?lat=6.25&lon=-75.57. With no keys the URL is used
                // as given.
                query.append(i == 0 ? "?" : "&").append(URLEncoder.encode(keys.get(i), "UTF-8"))
                        .append('=').append(URLEncoder.encode(values.get(i), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0] + query).openConnection();
            connection.setRequestMethod(params[1]);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
