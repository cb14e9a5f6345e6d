/*
 * Compound view showing rain probability for four periods: dawn, morning, afternoon and night. The
 * constructor reads the largeText attribute, inflates its layout into itself and looks up a text
 * view, a picture and a level icon for each period. setData reads four string codes from a JSON
 * object and maps each to a label, a picture and an icon. Dawn and night use the night mapping and
 * morning and afternoon the day mapping. Any exception falls back to showNoData, which passes a
 * code that matches nothing to every period. onFinishInflate enlarges the text when largeText is
 * set.
 */
package co.gov.lorrano.oblatro.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;

import org.json.JSONObject;

public class RainForecstingControl extends LinearLayout {

    /**
     * Read before inflation and used only in onFinishInflate.
     */
    private boolean largeText;

    private TextView dawnText;
    private TextView morningText;
    private TextView afternoonText;
    private TextView nightText;

    private ImageView dawnImage;
    private ImageView morningImage;
    private ImageView afternoonImage;
    private ImageView nightImage;

    private ImageView dawnIcon;
    private ImageView morningIcon;
    private ImageView afternoonIcon;
    private ImageView nightIcon;

    private String rainLabel;


    public RainForecstingControl(Context context, AttributeSet attrs){

        super(context, attrs);

        // Attributes are read first; the view lookups below only work after inflate, which
        // attaches the layout's children to this view.
        loadAttributes(attrs);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_rain_forecasting, this, true);


        this.dawnText = (TextView)findViewById(R.id.textViewDawn);
        this.morningText = (TextView)findViewById(R.id.textViewMorning);
        this.afternoonText = (TextView)findViewById(R.id.textViewAfternoon);
        this.nightText = (TextView)findViewById(R.id.textViewNigth);

        this.dawnImage = (ImageView)findViewById(R.id.imageViewDawn);
        this.morningImage = (ImageView)findViewById(R.id.imageViewMorning);
        this.afternoonImage = (ImageView)findViewById(R.id.imageViewAfternoon);
        this.nightImage = (ImageView)findViewById(R.id.imageViewNigth);

        this.dawnIcon = (ImageView)findViewById(R.id.iconViewDawn);
        this.morningIcon = (ImageView)findViewById(R.id.iconViewMorning);
        this.afternoonIcon = (ImageView)findViewById(R.id.iconViewAfternoon);
        this.nightIcon = (ImageView)findViewById(R.id.iconViewNigth);

        this.rainLabel = this.getResources().getString(R.string.LabelRainProbability);
    }

    private void loadAttributes(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RainForecstingControl);

        // The default is false when the attribute is absent.
        largeText = a.getBoolean(R.styleable.RainForecstingControl_largeText, false);
        a.recycle();
    }

    // NIGHT PROBABILITY

    private void setNightProbability(TextView textView, ImageView  imageView, ImageView  controlImageView, String value){

        // A null value throws NullPointerException here; setData catches it along with everything
        // else.
        if(value.equals("BAJA")){
            textView.setText(R.string.LabelRainProbabilityLow);
            imageView.setImageResource(R.drawable.rain_night_0);
            controlImageView.setImageResource(R.drawable.forecast_low);
        } else if(value.equals("MEDIABAJA")){
            textView.setText(R.string.LabelRainProbabilityMediumLow);
            imageView.setImageResource(R.drawable.rain_night_2);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        } else if(value.equals("MEDIA")){
            textView.setText(R.string.LabelRainProbabilityMedium);
            imageView.setImageResource(R.drawable.rain_night_3);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        } else if(value.equals("MEDIAALTA")){
            textView.setText(R.string.LabelRainProbabilityMediumHigh);
            // MEDIAALTA and ALTA use the same pictures in the night and day mappings.
            imageView.setImageResource(R.drawable.rain_4);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        } else if(value.equals("ALTA")){
            textView.setText(R.string.LabelRainProbabilityHigh);
            imageView.setImageResource(R.drawable.rain_5);
            controlImageView.setImageResource(R.drawable.forecast_high);
        } else {
            textView.setText(R.string.LabelRainProbability);
            imageView.setImageResource(R.drawable.rain_night);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        }
    }

    //DAY PROBABILITY
    private void setDayProbability(TextView textView, ImageView imageView, ImageView controlImageView, String value){

        if(value.equals("BAJA")){
            textView.setText(R.string.LabelRainProbabilityLow);
            imageView.setImageResource(R.drawable.rain_day_0);
            controlImageView.setImageResource(R.drawable.forecast_low);
        } else if(value.equals("MEDIABAJA")){
            textView.setText(R.string.LabelRainProbabilityMediumLow);
            imageView.setImageResource(R.drawable.rain_day_2);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        } else if(value.equals("MEDIA")){
            textView.setText(R.string.LabelRainProbabilityMedium);
            imageView.setImageResource(R.drawable.rain_day_3);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        } else if(value.equals("MEDIAALTA")){
            textView.setText(R.string.LabelRainProbabilityMediumHigh);
            imageView.setImageResource(R.drawable.rain_4);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        } else if(value.equals("ALTA")){
            textView.setText(R.string.LabelRainProbabilityHigh);
            imageView.setImageResource(R.drawable.rain_5);
            controlImageView.setImageResource(R.drawable.forecast_high);
        } else {
            textView.setText(R.string.LabelRainProbability);
            imageView.setImageResource(R.drawable.rain_day);
            controlImageView.setImageResource(R.drawable.forecast_medium);
        }
    }

    /**
     * ND matches none of the codes, so every period takes the fallback branch, with night pictures
     * for dawn and night and day pictures for morning and afternoon.
     */
    public void showNoData(){

        setNightProbability(dawnText, dawnImage, dawnIcon, "ND");
        setDayProbability(morningText, morningImage, morningIcon, "ND");
        setDayProbability(afternoonText, afternoonImage, afternoonIcon, "ND");
        setNightProbability(nightText, nightImage, nightIcon, "ND");

    }

    @Override
    protected void onFinishInflate(){

        super.onFinishInflate();

        // With largeText false the sizes from the layout are left untouched.
        if(largeText){

            // getDimensionPixelSize already returns pixels, so the sizes are set in
            // COMPLEX_UNIT_PX to avoid scaling them a second time.
            int dim8 = this.getResources().getDimensionPixelSize(R.dimen.text8);
            TextView dawnLabel = (TextView) findViewById(R.id.textViewLabelDawn);
            dawnLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim8);

            TextView morningLabel = (TextView) findViewById(R.id.textViewLabelMorining);
            morningLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim8);

            TextView afternoonLabel = (TextView) findViewById(R.id.textViewLabelAfternoon);
            afternoonLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim8);

            TextView nightLabel = (TextView) findViewById(R.id.textViewLabelNigth);
            nightLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim8);


            int dim16 = this.getResources().getDimensionPixelSize(R.dimen.text16);
            int dim12 = this.getResources().getDimensionPixelSize(R.dimen.text12);

            // The period labels above get text8 and the probability values get text12.
            this.dawnText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim12);
            this.morningText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim12);
            this.afternoonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim12);
            this.nightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dim12);
        }
    }


    /**
     * Takes an object with the keys lluvia_madrugada, lluvia_mannana, lluvia_tarde and
     * lluvia_noche; a missing key throws JSONException and a null object throws
     * NullPointerException, and both are caught.
     */
    public void setData(JSONObject data){

        try {

                // Periods are set in order. If a key is missing or there is no data, every period
                // shows no data, so none keeps a previous value.
                setNightProbability(this.dawnText, this.dawnImage, this.dawnIcon , data.getString("lluvia_madrugada"));
                setDayProbability(this.morningText, this.morningImage, this.morningIcon, data.getString("lluvia_mannana"));
                setDayProbability(this.afternoonText, this.afternoonImage, this.afternoonIcon, data.getString("lluvia_tarde"));
                setNightProbability(this.nightText, this.nightImage, this.nightIcon, data.getString("lluvia_noche"));

        } catch (Exception ex) {
            showNoData();
        }
    }

}
