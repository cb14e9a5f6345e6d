/*
 * Keeps a local SQLite table of stations and answers lookups on it: whether any row has a given
 * type, the closest station of type M to a point, a text search and a search by id. findNearest,
 * searchStations and getStationById share one cached handle in the database field, which is opened
 * on first use. hasStationType closes that handle and clears the field, so the next lookup reopens
 * it. Any version change, up or down, drops the table and creates it again empty.
 */
package co.gov.lorrano.oblatro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

public class StationDatabase extends SQLiteOpenHelper {

    /**
     * tipoEstacion is the column filtered by hasStationType and findNearest; the text columns feed
     * the display names that the queries below build with ||.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE station (" +
                    "_id INTEGER PRIMARY KEY," +
                    "tipoEstacion TEXT," +
                    "latitud FLOAT," +
                    "longitud FLOAT," +
                    "alturaniveldelmar FLOAT," +
                    "alturaniveldelpiso FLOAT," +
                    "nombre TEXT," +
                    "ciudad TEXT," +
                    "comuna TEXT," +
                    "barrio TEXT," +
                    "subcuenca TEXT," +
                    "direccion TEXT " +
                    ")";

    /**
     * Handle shared by findNearest, searchStations and getStationById; it is null until first use
     * and again after hasStationType.
     */
    SQLiteDatabase database;

    /**
     * A different number here makes the helper run onUpgrade or onDowngrade on the next open, and
     * both of them empty the table.
     */
    private static final int DATABASE_VERSION = 9;

    public StationDatabase(Context context) {
        super(context, "StationsDB", null, DATABASE_VERSION);
    }

    /**
     * Works on the caller's handle rather than the cached one, and deletes rows only; the table
     * and its schema stay.
     */
    public void clearStations(SQLiteDatabase db) {
        String clearTableQuery = "DELETE FROM station";
        db.execSQL(clearTableQuery);
    }

    /**
     * True when at least one row's tipoEstacion matches under SQL LIKE, so % and _ act as
     * wildcards and ASCII letters compare without regard to case. A null argument turns into the
     * text "null" through String.valueOf.
     */
    public boolean hasStationType(String stationType){
        SQLiteDatabase db = this.getReadableDatabase();
        long count;

        // queryNumEntries exists from API level 11; older devices run the same count through a
        // compiled statement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            count = DatabaseUtils.queryNumEntries(db, "station", "tipoEstacion like ?", new String[]{ String.valueOf(stationType) });
        }
        else{
            String countQuery = "select count(*) from station where tipoEstacion like ?";
            SQLiteStatement statement = db.compileStatement(countQuery);
            statement.bindString(1, String.valueOf(stationType));

            count = statement.simpleQueryForLong();
            statement.close();
        }

        db.close();
        // db is the helper's one instance, the one the field caches: the next query opens it again
        database = null;
        return count > 0;
    }

    /**
     * Returns an empty array when there is no type M station. When the closest one is farther than
     * 0.2, it returns a one-element array with that distance. Otherwise it returns id, display
     * name, "M", city and district.
     */
    public String[] findNearest(double latitude, double longitude){

        if(database == null) {
            database = this.getReadableDatabase();
        }

        // distance is the sum of the absolute latitude and longitude differences. For example, a
        // point 0.1 off in latitude and 0.15 off in longitude scores 0.25. The coordinates go into
        // the SQL text as Java prints doubles.
        String[] result = new String[0], columns = {"_id", "barrio || '-' || ciudad|| ' (' ||nombre || ')' AS name", "barrio || '-' || ciudad AS DISTRICT", "(abs(" + latitude + "-latitud)+abs("+longitude + "-longitud)) AS distance", "ciudad"};

        String selection = "tipoEstacion like '" + "M" + "'";

        // Ordering by the computed distance with a limit of 1 leaves only the closest station.
        Cursor cursor = database.query("station", columns, selection, null, null, null, "distance", "1");
        if(cursor.getCount()==0){
            cursor.close();
            return result;
        }
        else{
            cursor.moveToFirst();
            double distance = cursor.getDouble(3);
            // too far from any manual station: only the distance is returned
            if(distance > 0.2){
                // With the 0.25 example the result is {"0.25"}; a distance of exactly 0.2 still
                // counts as near and takes the branch below.
                result = new String[]{ "" + distance };
                cursor.close();
                return result;
            }
            else{
                // Column 4 is ciudad and column 2 the barrio-ciudad district, which gives the
                // order id, name, type, city, district.
                result = new String[]{ cursor.getString(0), cursor.getString(1), "M", cursor.getString(4), cursor.getString(2) };
            }
            cursor.close();
            return result;
        }
    }

    /**
     * Matches queryText as a substring of name, city, neighbourhood, commune or subbasin, sorted
     * by nombre. The cursor comes back open and the caller closes it. An empty query gives the
     * pattern "%%", which matches any row where one of those columns is not null.
     */
    public Cursor searchStations(String queryText){

        if(database == null) {
            database = this.getReadableDatabase();
        }

        String[] columns = {"_id", "nombre || ' (' || barrio || '-' || ciudad || ')' AS name", "barrio || '-' || ciudad|| ' (' ||nombre || ')' AS COLUMN_NAME_NAME" , "tipoEstacion" };

        String selection = "nombre like ? OR ciudad like ? OR barrio like ? OR comuna like ? OR subcuenca like ? ", groupBy = null, having = null, orderBy = "nombre";
        String pattern = "%" + queryText + "%";
        String[] selectionArgs = { pattern, pattern, pattern, pattern, pattern };

        return database.query("station", columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * Returns {id, "barrio-ciudad (nombre)", tipoEstacion} for the row with that _id, or an empty
     * array when no row matches. moveToFirst on an empty cursor only returns false, so the count
     * check below is the guard.
     */
    public String[] getStationById(String stationId){

        if(database == null) {
            database = this.getReadableDatabase();
        }

        String[] columns = { "_id", "barrio || '-' || ciudad|| ' (' ||nombre || ')' AS name", "tipoEstacion" };

        String selection = "_id = ?", groupBy = null, having = null, orderBy = null;

        Cursor cursor = database.query("station", columns, selection, new String[]{ String.valueOf(stationId) }, groupBy, having, orderBy);
        cursor.moveToFirst();

        if(cursor.getCount() > 0){
            String[] data = { "" + cursor.getInt(0), cursor.getString(1), cursor.getString(2) };
            cursor.close();
            return data;
        }

        cursor.close();
        return new String[0];
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: stored stations are lost on any version change.
        db.execSQL("DROP TABLE IF EXISTS station");
        onCreate(db);
    }
}
