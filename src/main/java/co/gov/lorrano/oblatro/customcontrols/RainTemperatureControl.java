/*
 * Compound view showing a station's temperature and a rain icon. The constructor picks one of two
 * layouts from the view's own id and forwards clicks on the temperature or the icon to an optional
 * listener. setData shows the temperature, or ND for values starting with -999. It then chooses a
 * day or night icon from the hour of the reading's timestamp and the rain amount p10m, with two
 * heavy-rain icons that apply at any hour. showNoData uses the device's current hour instead.
 */
package co.gov.lorrano.oblatro.customcontrols;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RainTemperatureControl extends LinearLayout{

    ImageView weatherIcon;
    TextView temperatureText;
    TextView degreesText;
    TextView headerText;


    public interface OnRainTemperatureListener {
        public abstract void onClickTemperature();
        public abstract void onClickIcon();
    }

    OnRainTemperatureListener listener;

    public RainTemperatureControl(Context context, AttributeSet attrs){

        super(context, attrs);

        // super(context, attrs) has already applied the id from the XML, so the id can choose the
        // layout before anything is inflated.
        int id = this.getId();

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(id == R.id.rainTemperatureControlStations ? R.layout.control_rain_temperature_station : R.layout.control_rain_temperature , this, true);

        this.headerText = (TextView) findViewById(R.id.textViewVariableCompoundHeader);

        this.temperatureText = (TextView) findViewById(R.id.textTemperature);
        this.degreesText = (TextView) findViewById(R.id.textViewDegress);
        this.weatherIcon = (ImageView) findViewById(R.id.imageViewTemperature);

        // The degree sign stays hidden until a valid temperature arrives.
        this.degreesText.setVisibility(View.INVISIBLE);


        temperatureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before a listener is set are ignored.
                if(listener != null)
                {
                    listener.onClickTemperature();
                }
            }
        });


        weatherIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                {
                    listener.onClickIcon();
                }
            }
        });

    }

    public void showNoData() {

        temperatureText.setText(R.string.LabelND);
        degreesText.setVisibility(View.INVISIBLE);

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Day is hours 6 through 17; everything else gets the night picture.
        if(hour >= 6 && hour < 18){
            weatherIcon.setImageResource(R.drawable.rain_day);
        } else {
            weatherIcon.setImageResource(R.drawable.rain_night);
        }

    }

    public void setHeaderHighlighted(boolean value){
        // Transparent hides the header text while keeping its space in the layout.
        headerText.setTextColor(value ? Color.WHITE : Color.TRANSPARENT);
    }


    /**
     * Throws JSONException if t, p10m or date is missing; the temperature is already updated when
     * a later key fails, so the icon keeps its old picture.
     */
    public void setData(JSONObject data) throws JSONException {

        // TEMPERATURE
        String t = data.getString("t");
        // Matches both -999 and longer forms such as -999.0.
        if(t.startsWith("-999")){
            this.temperatureText.setText(R.string.LabelND);
            this.degreesText.setVisibility(View.INVISIBLE);
        } else {
            this.temperatureText.setText(t);
            this.degreesText.setVisibility(View.VISIBLE);
        }

        // RAINFALL SENSOR
        double p10m = data.getDouble("p10m");

        // Shift the timestamp by five hours before reading the hour
        long date = data.getLong("date") + (5*60*60);

        Calendar dateCalendar = Calendar.getInstance();
        // date is in seconds and is converted to milliseconds; the shift adds 5 × 3600 = 18000
        // seconds, and the hour is then read in the device's default time zone.
        dateCalendar.setTimeInMillis(date * 1000L);
        int hour = dateCalendar.get(Calendar.HOUR_OF_DAY);

        // Below 0 gives the plain picture, [0, 0.25) level 0, [0.25, 2) level 1, [2, 6) level 2
        // and [6, 8) level 3; 8 or more matches nothing here and is handled below.
        if(hour >= 6 && hour < 18){
            if(p10m < 0){
                weatherIcon.setImageResource(R.drawable.rain_day);
            } else if(p10m < 0.25){
                weatherIcon.setImageResource(R.drawable.rain_day_0);
            } else if(p10m < 2){
                weatherIcon.setImageResource(R.drawable.rain_day_1);
            } else if(p10m < 6){
                weatherIcon.setImageResource(R.drawable.rain_day_2);
            } else if(p10m < 8){
                weatherIcon.setImageResource(R.drawable.rain_day_3);
            }
        } else {
            if(p10m < 0){
                weatherIcon.setImageResource(R.drawable.rain_night);
            } else if(p10m < 0.25){
                weatherIcon.setImageResource(R.drawable.rain_night_0);
            } else if(p10m < 2){
                weatherIcon.setImageResource(R.drawable.rain_night_1);
            } else if(p10m < 6){
                weatherIcon.setImageResource(R.drawable.rain_night_2);
            } else if(p10m < 8){
                weatherIcon.setImageResource(R.drawable.rain_night_3);
            }
        }

        // Applies at any hour: p10m 9 gives rain_4 and 12 gives rain_5.
        if(p10m >= 8 && p10m < 10){
            weatherIcon.setImageResource(R.drawable.rain_4);
        } else if(p10m >= 10){
            weatherIcon.setImageResource(R.drawable.rain_5);
        }



    }


    public void setOnRainTemperatureListener(OnRainTemperatureListener listener) {
        this.listener = listener;
    }

}
