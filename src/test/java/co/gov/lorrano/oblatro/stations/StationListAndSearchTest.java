/*
 * Tests StationListActivity and StationSearchActivity on the five stations importStations puts in
 * the database before each test. The list screen gets three parallel array extras: ids, types, and
 * names with one extra trailing label, "Administrar estaciones", which is not shown as a row. It
 * is edited through a long-press context menu and hands the arrays back when Back is pressed. The
 * search screen filters by typed text and returns the picked station's id, name and type. rows
 * reads only the rows currently laid out, after idling the looper so adapter changes are drawn.
 */
package co.gov.lorrano.oblatro.stations;

import static co.gov.lorrano.oblatro.stations.StationsActivityTest.ID;
import static co.gov.lorrano.oblatro.stations.StationsActivityTest.NAME;
import static co.gov.lorrano.oblatro.stations.StationsActivityTest.TYPE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;

/** StationListActivity and StationSearchActivity, started with the Intents the screens pass each other. */
@RunWith(AppTestRunner.class)
public class StationListAndSearchTest {

    /**
     * Positions of the context-menu items as the list screen orders them.
     */
    static final int UP = 0, DOWN = 1, DELETE = 2;

    @Before
    public void setUp() {
        // The search screen reads the stations from the database, so they are imported before
        // every test.
        StationsActivityTest.importStations();
    }

    static String rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        String rows = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's text is followed by ";", so an empty list gives "" and three rows give
            // "a;b;c;".
            rows += ((TextView) list.getChildAt(i)).getText() + ";";
        }
        return rows;
    }

    /** Long-presses a row and picks an item of the context menu that opens. */
    static void contextMenu(ListView list, int row, int item) {
        list.getChildAt(row).performLongClick();
        // The context menu is expected to be the latest dialog and an AlertDialog, and the pick is
        // made through its ListView.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    /** Types the text and presses the search button. */
    static void search(StationSearchActivity activity, String text) {
        EditText input = activity.findViewById(R.id.editTextStationSearchCriteria);
        input.setText(text);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
    }

    @Test
    public void listEditsAddsThroughSearchAndHandsTheListsBack() {
        StationListActivity list = Robolectric.buildActivity(StationListActivity.class, new Intent().putExtra(ID,
                new String[]{"201", "202", "101"}).putExtra(TYPE, new String[]{"M", "M", "N"})
                .putExtra(NAME, new String[]{"A*", "B", "C", "Administrar estaciones"})).setup().get();
        ListView rows = list.findViewById(R.id.listViewActualStations);
        // The first name, "A*", is shown as "Estación más cercana", and the trailing label gets no
        // row.
        assertEquals("Estación más cercana;B;C;", rows(rows));
        // Traced: deleting row 0 leaves the rows unchanged and moving the last row down does
        // nothing, so [E,B,C] becomes [E,C,B] and then [C,E,B]. The first slot can move but cannot
        // be deleted.
        contextMenu(rows, 0, DELETE);
        contextMenu(rows, 2, DOWN);
        contextMenu(rows, 1, DOWN);
        contextMenu(rows, 1, UP);
        assertEquals("C;Estación más cercana;B;", rows(rows));
        contextMenu(rows, 2, DELETE);

        ((ViewGroup) rows.getParent()).getChildAt(2).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        StationSearchActivity search = Robolectric.buildActivity(StationSearchActivity.class, started.intent).setup().get();
        search(search, "Robledo");
        shadowOf((ListView) search.findViewById(R.id.listViewSearch)).performItemClick(0);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent picked = shadowOf(search).getResultIntent();
        assertEquals("301 Robledo-Medellin (Universidad Nacional) M1", picked.getStringExtra(ID) + " "
                + picked.getStringExtra(NAME) + " " + picked.getStringExtra(TYPE));
        // The picked station is appended as a new last row.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, picked);
        assertEquals("C;Estación más cercana;Robledo-Medellin (Universidad Nacional);", rows(rows));

        list.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent back = shadowOf(list).getResultIntent();
        // The arrays follow the current row order, and the moved nearest-station slot keeps its id
        // 201, now with "Estación más cercana" as its name. The trailing label is added back to
        // the names.
        assertArrayEquals(new String[]{"101", "201", "301"}, back.getStringArrayExtra(ID));
        assertArrayEquals(new String[]{"N", "M", "M1"}, back.getStringArrayExtra(TYPE));
        assertArrayEquals(new String[]{"C", "Estación más cercana", "Robledo-Medellin (Universidad Nacional)",
                "Administrar estaciones"}, back.getStringArrayExtra(NAME));
        assertEquals(3, rows.getCount());
    }

    @Test
    public void searchMatchesEveryTextColumnAndShowsNotFound() {
        StationSearchActivity activity = Robolectric.buildActivity(StationSearchActivity.class).setup().get();
        ListView results = activity.findViewById(R.id.listViewSearch);
        TextView notFound = activity.findViewById(R.id.textViewStationNotFound);
        // With no criterion typed, all five imported stations are listed.
        assertEquals(5, results.getCount());
        // name, city, neighbourhood, commune, sub-basin
        String[] searches = {"Universidad", "Universidad Nacional (Robledo-Medellin);", "Envigado", "Colegio San José (Zona Centro-Envigado);",
                "San P", "Quebrada Doña María (San Pío-Itagui);", "Zona 9", "Colegio San José (Zona Centro-Envigado);",
                "Iguana", "Torre LORRANO (Estadio-Medellin);Universidad Nacional (Robledo-Medellin);"};
        // The array pairs each query with the expected rows ("name (neighbourhood-city);"), so it
        // steps by two. "Iguana" matches two stations by sub-basin.
        for (int i = 0; i < searches.length; i += 2) {
            search(activity, searches[i]);
            assertEquals(searches[i + 1], rows(results));
            // A zero height hides the not-found text whenever there are results.
            assertEquals(0, notFound.getLayoutParams().height);
        }
        search(activity, "zzz");
        assertEquals(0, results.getCount());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, notFound.getLayoutParams().height);

        EditText input = activity.findViewById(R.id.editTextStationSearchCriteria);
        input.setText("presidenta");
        // Enter searches like the button, and the match ignores case: "presidenta" finds
        // "Presidenta".
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Quebrada La Presidenta (El Poblado-Medellin);", rows(results));
        assertEquals(0, notFound.getLayoutParams().height);
    }

    @Test
    public void deleteAndMoveKeepNamesWithIdsWhenNamesRepeat() {
        StationListActivity list = Robolectric.buildActivity(StationListActivity.class, new Intent().putExtra(ID,
                new String[]{"201", "202", "101", "202", "101"}).putExtra(TYPE, new String[]{"M", "M", "N", "M", "N"})
                .putExtra(NAME, new String[]{"A*", "B", "C", "B", "C", "Administrar estaciones"})).setup().get();
        ListView rows = list.findViewById(R.id.listViewActualStations);
        // [E,B,C,B,C] loses its last C, then the second B moves up to [E,B,B,C]. The ids
        // 201,202,202,101 show that the edits go by row position, not by the first row with the
        // same name.
        contextMenu(rows, 4, DELETE);
        assertEquals("Estación más cercana;B;C;B;", rows(rows));
        contextMenu(rows, 3, UP);
        assertEquals("Estación más cercana;B;B;C;", rows(rows));
        list.onBackPressed();
        assertArrayEquals(new String[]{"201", "202", "202", "101"}, shadowOf(list).getResultIntent().getStringArrayExtra(ID));
    }
}
