package co.gov.lorrano.oblatro.layers;

import java.util.ArrayList;

/**
 * Interface para hacer queries a servicios.
 */
public interface FeatureQuery {
    /**
     *
     * @param whereFields Campo para el parameto "where"
     * @return ArrayList con los valores de cada estacion consultada.
     */
    ArrayList<StationDetail> query(String whereFields, String[] estaciones, String[] variables);

}
