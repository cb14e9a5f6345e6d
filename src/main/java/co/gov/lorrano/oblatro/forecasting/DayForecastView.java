/*
 * Renders one day of forecast from a JSON object. It inflates its own compound layout and keeps
 * references to the day, date, minimum and maximum temperature labels and a rain control. setData
 * fills these from the object's fields, while setDay sets the day label on its own, so the hosting
 * screen can change or clear it without reloading data.
 */
package co.gov.lorrano.oblatro.forecasting;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.customcontrols.RainForecstingControl;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DayForecastView extends RelativeLayout {

    private TextView minTempText;
    private TextView maxTempText;
    private TextView dayText;
    private TextView dateText;
    private RainForecstingControl rainControl;

    public DayForecastView ( Context context, AttributeSet attrs ) {
        super(context, attrs);
        applyStyle(attrs);

        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching with root this and true makes this layout the parent of the inflated children,
        // so the findViewById calls below only work after this line.
        inflater.inflate(R.layout.day_forecast_compound, this, true);

        dayText = (TextView) findViewById(R.id.textViewForecastDay);
        dateText = (TextView) findViewById(R.id.textViewForecastingDay);
        minTempText = (TextView) findViewById(R.id.textViewTempMin);
        maxTempText = (TextView) findViewById(R.id.textViewTempMax);
        rainControl = (RainForecstingControl) findViewById(R.id.rainForecstingControlForecasting);

    }
    private void applyStyle( AttributeSet attrs ) {
        int[] attrsArray = R.styleable.VariableCompound;
        TypedArray typedArray = getContext().obtainStyledAttributes( attrs, attrsArray );
        typedArray.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setData( JSONObject objItemForecast ) {
        try {
            // The date must be in yyyy-MM-dd form; if the field is missing or unparsable the
            // exception is caught below and none of the labels change.
            String dateString = objItemForecast.getString("fecha");
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date date = df.parse(dateString);
            String dateFormated = DateFormat.format("MMMM", date).toString();
            // Only the first letter of the locale's month name is uppercased, and the "d" pattern
            // appends the day without a leading zero, so day 07 ends in " 7".
            dateFormated = dateFormated.substring(0, 1).toUpperCase() + dateFormated.substring(1);
            dateFormated += " " + DateFormat.format("d", date);

            dateText.setText( dateFormated );

            // Temperatures are shown as the raw JSON strings, with no unit or rounding added here.
            minTempText.setText ( objItemForecast.getString ( "temperatura_minima" ) );
            maxTempText.setText ( objItemForecast.getString ( "temperatura_maxima" ) );

            rainControl.setData( objItemForecast );

        } catch ( Exception e ) {}
    }

    public void setDay( CharSequence day ) {
        dayText.setText( day );
    }
}
