package co.gov.lorrano.oblatro;

/**
 * The custom attribute sets of the compound controls, as aapt generates them from
 * res/values/attrs.xml.
 */
public class AttributeStyles {

    public static class CompoundStyleable {
        /** Index 0 header text, 1 icon reference, 2 value text. */
        public static final int[] VariableCompound = R.styleable.VariableCompound;
        /** Index 0 largeText. */
        public static final int[] RainForecstingControl = R.styleable.RainForecstingControl;
        /** Index 0 decorated. */
        public static final int[] SelectControl = R.styleable.SelectControl;
        /** Index 0 label text. */
        public static final int[] UpdateControl = R.styleable.UpdateControl;
    }
}
