/*
 * Wraps a Spinner with previous and next arrows that cycle through the items, wrapping at both
 * ends. The control keeps its own selectedPosition, and setSelection reports every change to an
 * optional itemSelectedListener, passing null as parent and the control itself as view. Spinner
 * picks come back through onItemSelected into setSelection, so user picks and arrow clicks notify
 * the listener the same way. The decorated attribute swaps in footer and arrow images after
 * inflation.
 */
package co.gov.lorrano.oblatro.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import co.gov.lorrano.oblatro.R;

public class SelectorControl extends LinearLayout implements  View.OnClickListener, AdapterView.OnItemSelectedListener{

    boolean decorated;
    /**
     * Both are -1 until an adapter is set.
     */
    int selectedPosition = -1;
    int itemCount = -1;

    Spinner spinner;
    ImageView nextButton;
    ImageView previousButton;
    RelativeLayout footer;

    SpinnerAdapter adapter;
    View.OnClickListener clickListener;
    AdapterView.OnItemSelectedListener itemSelectedListener;

    public SelectorControl(Context context, AttributeSet attrs){
        super(context, attrs);

        loadAttributes(attrs);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_selector, this, true);

        this.spinner = (Spinner) findViewById(R.id.spinnerSelector);
        spinner.setOnItemSelectedListener(this);

        this.footer = (RelativeLayout) findViewById(R.id.relativeLayoutSelector);

        this.previousButton = (ImageView) findViewById(R.id.imageViewPrevious);
        this.previousButton.setOnClickListener(this);

        this.nextButton = (ImageView) findViewById(R.id.imageViewNext);
        this.nextButton.setOnClickListener(this);

    }

    private void loadAttributes(AttributeSet attrs){
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.SelectControl);

        this.decorated = a.getBoolean(R.styleable.SelectControl_decorated, false);

        a.recycle();
    }

    /**
     * With itemCount 3, from 2 the position resets to -1 and setSelection(0) follows; from 0 it
     * moves to 1.
     */
    public void selectNext(){
        if(selectedPosition == itemCount -1){
            selectedPosition = -1;
        }
        this.setSelection(selectedPosition + 1);
    }

    /**
     * With itemCount 3, from 0 the position becomes 3 and setSelection(2) follows.
     */
    public void selectPrevious(){
        if(selectedPosition == 0){
            selectedPosition = itemCount;
        }
        this.setSelection(selectedPosition - 1);
    }

    public int getSelectedItemPosition(){
        return this.selectedPosition;
    }

    @Override
    public void onClick(View v) {
        if(v == nextButton){
            this.selectNext();
        } else if(v == previousButton){
            this.selectPrevious();
        } else if(v == spinner){
            if(this.clickListener != null){
                this.clickListener.onClick(this);
            }
        }
    }

    @Override
    protected void onFinishInflate(){

        super.onFinishInflate();

        if(decorated){
            this.footer.setBackgroundResource(R.drawable.footer);
            this.previousButton.setImageResource(R.drawable.selector_previous);
            this.nextButton.setImageResource(R.drawable.selector_next);
        }



    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Routes a pick made in the spinner through setSelection, so selectedPosition follows it
        // and the listener hears about it.
        this.setSelection(this.spinner.getSelectedItemPosition());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void setAdapter(SpinnerAdapter adapter){

        this.adapter = adapter;
        // The arrows wrap using this count.
        this.itemCount = adapter.getCount();
        // With an empty adapter nothing is selected and the position stays as it was.
        if(this.itemCount > 0){
            this.setSelection(0);
        }
        this.spinner.setAdapter(adapter);

    }

    /**
     * Takes the count separately from the adapter, so the arrows cycle over count items whatever
     * the adapter reports.
     */
    public void setAdapterWithCount(SpinnerAdapter adapter, int count){
        this.adapter = adapter;
        this.itemCount = count;

        if(itemCount > 0){
            this.setSelection(0);
        }

        this.spinner.setAdapter(adapter);

    }

    @Override
    public void setOnClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
        this.itemSelectedListener = listener;
    }

    /**
     * No range check is made; the listener always receives parent null, this control as view and
     * id 0.
     */
    public void setSelection(int position){
        this.selectedPosition = position;
        spinner.setSelection(this.selectedPosition);
        if(itemSelectedListener!=null){
            itemSelectedListener.onItemSelected(null, this, selectedPosition, 0);
        }
    }





}
