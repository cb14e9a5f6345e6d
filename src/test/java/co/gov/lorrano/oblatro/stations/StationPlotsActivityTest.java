/*
 * Tests StationPlotsActivity, which gets a station id, a variable code and a time option as extras
 * and shows one plot image inside an HTML page in a WebView. The image helper pulls the img src
 * out of that page after idling the looper. The test moves the time and variable selectors with
 * their arrows or the spinner and checks how each choice changes the URL.
 */
package co.gov.lorrano.oblatro.stations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;

@RunWith(AppTestRunner.class)
public class StationPlotsActivityTest {

    /**
     * Base of every expected plot URL.
     */
    static final String PLOTS = "https://meteo.example/data/app/graficas/";

    static StationPlotsActivity start(String stationId, String variable, int timeOption) {
        return Robolectric.buildActivity(StationPlotsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StationPlotsActivity.class).putExtra("co.gov.lorrano.oblatro.stationId", stationId)
                .putExtra("co.gov.lorrano.oblatro.variable", variable)
                .putExtra("co.gov.lorrano.oblatro.timeOption", timeOption)).setup().get();
    }

    /** The image the page in the WebView shows. */
    static String image(StationPlotsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf((WebView) activity.findViewById(R.id.webViewStationPlots)).getLastLoadDataWithBaseURL().data;
        // The regex keeps only the img tag's src value in place of the whole page.
        return page.replaceAll(".*<img src=\"([^\"]*)\".*", "$1");
    }

    static void click(StationPlotsActivity activity, int selectorId, int arrowId) {
        activity.findViewById(selectorId).findViewById(arrowId).performClick();
    }

    @Test
    public void plotFollowsBothSelectorsAndALevelStationsHietogramHidesTheTimeChoice() {
        StationPlotsActivity activity = start("82", "T", 1);
        // Time option 1 maps to the "24h" folder, and the file name is "Estacion_" + id +
        // variable.
        assertEquals(PLOTS + "24h/Estacion_82T.gif", image(activity));
        click(activity, R.id.selectorControlPlotsTime, R.id.imageViewNext);
        // Next on the time selector moves to "7d".
        assertEquals(PLOTS + "7d/Estacion_82T.gif", image(activity));
        click(activity, R.id.selectorControlPlotsVariable, R.id.imageViewPrevious);
        // Previous from T is P; the time folder is kept.
        assertEquals(PLOTS + "7d/Estacion_82P.gif", image(activity));

        activity = start("101", "N", 0);
        View time = activity.findViewById(R.id.selectorControlPlotsTime);
        // Time option 0 maps to "3h".
        assertEquals(PLOTS + "3h/Estacion_101N.gif", image(activity));
        click(activity, R.id.selectorControlPlotsVariable, R.id.imageViewNext);
        // Next from N on a level station gives the hietogram, a PNG named by id alone under
        // hietograma/3h, and hides the time selector.
        assertEquals(PLOTS + "hietograma/3h/101.png", image(activity));
        assertEquals(View.INVISIBLE, time.getVisibility());
        ((Spinner) activity.findViewById(R.id.selectorControlPlotsVariable).findViewById(R.id.spinnerSelector)).setSelection(0);
        // Selecting the first variable again brings back the N plot and shows the time selector.
        assertEquals(PLOTS + "3h/Estacion_101N.gif", image(activity));
        assertEquals(View.VISIBLE, time.getVisibility());
    }
}
