/*
 * Shows a label prefix and a last-update date, colouring both white when current and red when
 * stale. The prefix comes from a custom attribute in the constructor and is written to the label
 * in onFinishInflate; setText can later replace the whole label.
 */
package co.gov.lorrano.oblatro.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;

import java.util.Date;

public class UpdateControl extends LinearLayout {

    String labelPrefix;

    TextView dateView;
    TextView labelView;

    Context context;

    public UpdateControl(Context context, AttributeSet attrs){

        super(context, attrs);

        loadAttributes(attrs);

        this.context = context;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_update, this, true);

        this.dateView = (TextView) findViewById(R.id.textViewUpdateDate1);
        this.labelView = (TextView) findViewById(R.id.textViewUpdateLabel);

    }

    private void loadAttributes(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.UpdateControl);

        // getString returns null when the attribute is absent, and the concatenation in
        // onFinishInflate then shows the word null.
        this.labelPrefix = a.getString(R.styleable.UpdateControl_label);

        a.recycle();
    }


    @Override
    protected void onFinishInflate(){

        super.onFinishInflate();

        // The trailing space separates the prefix from the date shown next to it.
        this.labelView.setText(labelPrefix + " ");

    }

    public void setDate(Date date){

        // Formats as hour and minute, then day/month/year with a four-digit year.
        CharSequence s  = DateFormat.format("kk:mm dd/MM/yyyy", date);
        this.dateView.setText(s);

    }

    public void setStatusUpdated(boolean updated){

        int color = updated ? Color.WHITE : Color.RED;

        this.dateView.setTextColor(color);
        this.labelView.setTextColor(color);

    }

    public void setText(int resourceId){
        // Replaces the whole label, including the prefix and its trailing space.
        this.labelView.setText(this.getResources().getString(resourceId));
    }
}
