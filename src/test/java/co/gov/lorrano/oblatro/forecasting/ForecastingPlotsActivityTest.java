/*
 * Starts ForecastingPlotsActivity with an image URL that contains an ampersand and double quotes.
 * It checks that the HTML its WebView last loaded embeds that URL with those characters written as
 * HTML entities.
 */
package co.gov.lorrano.oblatro.forecasting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import co.gov.lorrano.oblatro.AppTestRunner;
import co.gov.lorrano.oblatro.R;

@RunWith(AppTestRunner.class)
public class ForecastingPlotsActivityTest {

    @Test
    public void showsTheImageOfItsUrlExtraHtmlEncoded() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForecastingPlotsActivity.class)
                .putExtra(ForecastingPlotsActivity.URL_EXTRA, "https://meteo.example/plot.png?a=1&b=\"2\"");
        ForecastingPlotsActivity activity = Robolectric.buildActivity(ForecastingPlotsActivity.class, intent)
                .setup().get();

        String html = shadowOf((WebView) activity.findViewById(R.id.webViewForecastPlot)).getLastLoadData().data;
        // The ampersand becomes &amp; and each double quote becomes &quot;, so the value stays
        // inside the src attribute's quotes.
        assertTrue(html, html.contains("<img src=\"https://meteo.example/plot.png?a=1&amp;b=&quot;2&quot;\"/>"));
    }
}
