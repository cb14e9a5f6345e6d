/*
 * Displays one plot image, whose address arrives in the URL_EXTRA intent extra, inside a small
 * HTML page with zero margins and a device-width viewport.
 */
package co.gov.lorrano.oblatro.forecasting;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;

import co.gov.lorrano.oblatro.R;

public class ForecastingPlotsActivity extends Activity{

	static public final String URL_EXTRA = "co.gov.lorrano.oblatro.forecasting.url";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView (R.layout.activity_forecasting_plots);

		String url = getIntent ().getStringExtra ( URL_EXTRA );

		WebView webview = (WebView) findViewById ( R.id.webViewForecastPlot );
		// htmlEncode escapes quotes and ampersands so the address stays inside the src attribute;
		// a missing extra becomes the text "null" through String.valueOf.
		webview.loadData (  "<html><head>" +

				"<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +

				"<style type=\"text/css\">*{ margin: 0; padding: 0; }</style></head>" +

				"<body><img src=\"" + TextUtils.htmlEncode ( String.valueOf ( url ) ) + "\"/></body></html>", "text/html", "utf-8" );


	}

}
