/*
 * Downloads JSON over HTTP GET and loads station records into the SQLite "station" table.
 * importAll opens one writable database and calls insertStations once per URL, pairing each URL
 * with the type at the same index. Only the first call may clear the table before inserting. Each
 * insertStations call fetches rows through StationFetcher and writes one row per station. Network,
 * parse and database failures come back as null or false rather than as exceptions.
 */
package co.gov.lorrano.oblatro.stations;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import co.gov.lorrano.oblatro.database.StationDatabase;
import co.gov.lorrano.oblatro.layers.StationDetail;
import co.gov.lorrano.oblatro.layers.StationFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class StationLoader {

    /**
     * Connects with a 15 s connect timeout and a 10 s read timeout and returns the raw response
     * stream, which the caller must close.
     */
    private static InputStream openStream(String url) throws
            IOException {
        URL jsonURL = new URL(url);
        HttpURLConnection urlConnection =
                (HttpURLConnection) jsonURL.openConnection();
        urlConnection.setReadTimeout(10000 /* milliseconds */);
        urlConnection.setConnectTimeout(15000 /* milliseconds */);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        urlConnection.connect();
        return urlConnection.getInputStream();
    }

    /**
     * Reads the whole body line by line as ISO-8859-1, re-adds a newline after each line and
     * parses the text as one JSON object. Any failure, such as a timeout, a non-JSON body or a
     * top-level array, returns null, so callers must check for null.
     */
    public static JSONObject fetchJson(String url) {
        try {
            InputStream inputStream = openStream(url);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            String result = sb.toString();
            return new JSONObject(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Follows the same read and parse steps as fetchJson and also returns null on any failure.
     */
    public static JSONObject fetchJsonObject(String url) {
        try {
            InputStream inputStream = openStream(url);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            String result = sb.toString();
            return new JSONObject(result);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns false when the fetch yields no rows or anything throws.
     */
    private static boolean insertStations(StationDatabase sDB,
        SQLiteDatabase db, String url, String type, boolean clear) {

        try {
            StationFetcher stationFetcher = new StationFetcher();
            String[] columns = null;
            ArrayList<StationDetail> rows =
                    stationFetcher.query(url, columns, null);

            // This check runs before clearing, so an empty source leaves the existing stations in
            // place.
            if (rows.size() == 0) {
                return false;
            }
            if (clear) {
                sDB.clearStations(db);
            }
            for(int i = 0; i < rows.size(); i++) {
                // Each station becomes one row: its code as _id, the caller's type in
                // tipoEstacion, and coordinates stored as Double.
                ContentValues values = new ContentValues();
                values.put("_id",
                        rows.get(i).getCode());
                values.put("nombre",
                        rows.get(i).getName());
                values.put("tipoEstacion", type);
                values.put("latitud",
                        Double.valueOf(rows.get(i).getLatitude()));
                values.put("longitud",
                        Double.valueOf(rows.get(i).getLongitude()));
                values.put("ciudad",
                        rows.get(i).getCity());
                values.put("comuna",
                        rows.get(i).getComuna());
                values.put("barrio",
                        rows.get(i).getNeighborhood());
                values.put("subcuenca",
                        rows.get(i).getSubBasin());
                values.put("direccion",
                        rows.get(i).getDistrict());
                // SQLiteDatabase.insert returns -1 on a constraint error instead of throwing, so a
                // duplicate code is skipped and the method still returns true.
                db.insert("station",
                        null, values);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * types must have at least as many entries as urls. An out-of-range index is caught and
     * the import reports false.
     */
    public static boolean importAll(StationDatabase sDB,
            String[] urls, String[] types) {
        SQLiteDatabase db = null;
        boolean success = false;
        try {
            db = sDB.getWritableDatabase();
            boolean allInserted = true;
            // Only index 0 clears the table. For urls {a, b}, a's rows replace the table and b's
            // rows are added to them. A failed source makes the result false, but the later
            // sources still run.
            for (int i = 0; i < urls.length; i++) {
                if ( !insertStations(sDB, db, urls[i], types[i], (i==0))) {
                    allInserted = false;
                }
            }
            success = allInserted;
        } catch (Exception ignored) {

        }
        // Closes the database whether the import succeeded or not; db is still null only if
        // getWritableDatabase threw.
        if ( db != null ){
            db.close();
        }
        return success;
    }
}
