/*
 * Shows a station plot image in a WebView, chosen by two selectors for time range and variable.
 * refreshPlot builds the image URL from path arrays, the station id and the selected variable
 * code, and loads it wrapped in a small HTML page. onStart reads the intent extras, picks the code
 * array and sets both selectors, and every later selection change redraws through onItemSelected.
 * The variable value "N" switches to separate label and code arrays and enables the hietogram
 * case.
 */
package co.gov.lorrano.oblatro.stations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.customcontrols.SelectorControl;

public class StationPlotsActivity extends Activity implements AdapterView.OnItemSelectedListener{

    // Declaraciones generales
    SelectorControl timeSelector, variableSelector;
    String stationId, variable;
    /**
     * variableCodes lines up by index with the variable selector's entries, and timePaths with the
     * time selector's entries.
     */
    String[] variableCodes, timePaths;
    int timeOption;
    WebView plotView;
    LinearLayout variableLayout;
    LinearLayout.LayoutParams hiddenParams, visibleParams;


    private void refreshPlot(){
        // Reset on every call because the HIE branch replaces timePaths and hides the time
        // selector; this reset shows the selector again.
        timePaths = getResources().getStringArray(R.array.PlotsTimesPath);
        timeSelector.setVisibility(View.VISIBLE);
        String imgString;
        if (variable.equalsIgnoreCase("N")){
            if (variableCodes[variableSelector.getSelectedItemPosition()].equalsIgnoreCase("HIE")){
                // The hietogram uses its own path array and a .png named only by the station id,
                // while the hidden time selector's position still picks which path is used.
                timePaths = getResources().getStringArray(R.array.PlotsTimesHietogramaPath);
                imgString = timePaths[timeSelector.getSelectedItemPosition()] + stationId + ".png";
                timeSelector.setVisibility(View.INVISIBLE);
            }
            else{
                // For station id X and code C this gives the selected time path followed by
                // "/Estacion_XC.gif".
                imgString = timePaths[timeSelector.getSelectedItemPosition()] + "/Estacion_" +
                        stationId + variableCodes[variableSelector.getSelectedItemPosition()] + ".gif";
            }
        }
        else{
            imgString = timePaths[timeSelector.getSelectedItemPosition()] + "/Estacion_" +
                    stationId + variableCodes[variableSelector.getSelectedItemPosition()] + ".gif";
        }
        String html = "<!DOCTYPE html><html><head> " +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "</head><body style = \"text-align:center\">" +
                "<img src=\""+ imgString +"\" alt=\"pageNo\" width=\"100%\">" +
                "</body></html>";
        // The base URL is null, so the image src has to be a full URL to load.
        plotView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }


    private void updateVariableLayout(String stationType){
        if (stationType.equals("N")){
            variableLayout.setLayoutParams(visibleParams);
            // For "N" the first variable code is overwritten with "N", which lets
            // findVariableIndex return 0 for it.
            variableCodes[0] = "N";
        }
        else{
            variableLayout.setLayoutParams(visibleParams);
        }
    }


    private int findVariableIndex(String variableCode){
        for (int i = 0; i < variableCodes.length; i++){
            // Matching is exact and case-sensitive; when nothing matches, 0 is returned and the
            // first variable is selected.
            if (variableCodes[i].compareTo(variableCode) == 0){
                return i;
            }
        }
        return 0;
    }


    // Vuelve a la pantalla anterior
    public void onBack(View v){
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_station_plots);

        variableLayout = (LinearLayout) findViewById(R.id.LinearLayoutStationPlotsVariable);
        hiddenParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        visibleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        plotView = (WebView) findViewById(R.id.webViewStationPlots);
        WebSettings settings = plotView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);

        timePaths = getResources().getStringArray(R.array.PlotsTimesPath);

        // Poblar list
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.PlotsTimesLabels, R.layout.textview_spinner);
        timeSelector = (SelectorControl) findViewById(R.id.selectorControlPlotsTime);
        timeSelector.setAdapter(adapter);
        timeSelector.setOnItemSelectedListener(this);

        Intent intent = getIntent();
        // The variable extra picks the label array here, and onStart makes the same "N" choice for
        // the code array, so labels and codes stay aligned by index.
        adapter = ArrayAdapter.createFromResource(this,
                intent.getStringExtra(
                        "co.gov.lorrano.oblatro.variable").equals("N") ?
                        R.array.PlotsVariablesNivel : R.array.PlotsVariables,
                R.layout.textview_spinner);
        variableSelector = (SelectorControl) findViewById(R.id.selectorControlPlotsVariable);
        variableSelector.setAdapter(adapter);
        variableSelector.setOnItemSelectedListener(this);

    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        refreshPlot();
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        stationId = intent.getStringExtra("co.gov.lorrano.oblatro.stationId");
        timeOption = intent.getIntExtra("co.gov.lorrano.oblatro.timeOption", 0);
        variable = intent.getStringExtra("co.gov.lorrano.oblatro.variable");
        variableCodes = variable.equals("N") ?
                getResources().getStringArray(R.array.PlotsVariablesNivelCode) :
                getResources().getStringArray(R.array.PlotsVariablesCode);
        updateVariableLayout(variable);

        // The station's variable value is looked up among the codes; for "N" this gives index 0
        // after updateVariableLayout.
        variableSelector.setSelection(findVariableIndex(variable));
        // timeOption defaults to 0 when the extra is absent and must be a valid index into
        // PlotsTimesLabels.
        timeSelector.setSelection(timeOption);

        refreshPlot();
    }

}
