/*
 * Compound LinearLayout that shows an icon, a header and a value. The constructor first reads the
 * XML attributes into fields, then inflates the child layout into itself and looks up the three
 * child views. onFinishInflate then copies the stored attributes onto those views. setValue(int)
 * shows a percentage and picks a level icon, while setValue(String) shows text only.
 */
package co.gov.lorrano.oblatro.stations;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;

public class VariableCompound extends LinearLayout {
    /**
     * Always replaced by readAttributes in the constructor.
     */
    private int iconResource = -1;
    private String valueText;
    private String headerText;
    private ImageView iconView;
    private TextView valueView, headerView;

    public VariableCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);

        LayoutInflater inflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.variable_compound, this, true);
        this.headerView = (TextView)this.findViewById(R.id.textViewVariableCompoundHeader);
        this.valueView = (TextView)this.findViewById(R.id.textViewSelectorValue);
        this.iconView = (ImageView) this.findViewById(R.id.imageViewVariableCompound);
    }

    private void readAttributes(AttributeSet attrs){
        TypedArray attributes = getContext().obtainStyledAttributes(
            attrs, R.styleable.VariableCompound);
        // The icon defaults to rain_1h.
        this.iconResource = attributes.getResourceId(R.styleable.VariableCompound_iconRef,R.drawable.rain_1h);
        this.valueText = attributes.getString(R.styleable.VariableCompound_valueText);
        this.headerText = attributes.getString(R.styleable.VariableCompound_headerText);
        // The TypedArray is recycled only after all three attributes are read, because it must not
        // be used after recycling.
        attributes.recycle();
    }

    /**
     * A missing valueText or headerText attribute leaves the layout's own text unchanged.
     */
    @Override protected void onFinishInflate(){
        super.onFinishInflate();
        this.iconView.setImageResource(this.iconResource);
        if(this.valueText != null)this.valueView.setText(valueText);
        if( this.headerText != null)this.headerView.setText(headerText);
    }

    public void setIconResurce(int resource){
        this.iconView.setImageResource(resource);
    }

    /**
     * A negative value shows LabelND. The icon is level_0 below 50, level_1 from 50 to 69, level_2
     * from 70 to 84 and level_3 from 85 up. For example, 72 shows "72%" with level_2, and -1 shows
     * LabelND with level_0.
     */
    public void setValue(int percentage) {
        if ( percentage < 0 ){
            this.valueView.setText(R.string.LabelND);
        }else{
            this.valueView.setText(percentage + "%");
        }
        if( percentage < 50){
            this.iconView.setImageResource(R.drawable.level_0);
        }else if( percentage < 70){
            this.iconView.setImageResource(R.drawable.level_1);
        }else if( percentage < 85){
            this.iconView.setImageResource(R.drawable.level_2);
        }else{
            this.iconView.setImageResource(R.drawable.level_3);
        }
    }

    /**
     * Text beginning with "-999", such as "-999.0", shows LabelND. Any other text is shown as
     * given, and the icon is left unchanged.
     */
    public void setValue(String value) {
        if ( value.startsWith("-999")){
            this.valueView.setText(R.string.LabelND);
        }else{
            this.valueView.setText(value);
        }
    }
}
