/*
 * Holds three parallel arrays for the main menu grid: title string ids, icon drawables and target
 * activity classes, matched by index, so position 0 titles the stations entry, shows menu_stations
 * and opens StationsActivity. MainActivity resolves the titles and passes all three arrays to
 * MainMenuAdapter.
 */
package co.gov.lorrano.oblatro;

import co.gov.lorrano.oblatro.cameras.CamerasPreviewActivity;
import co.gov.lorrano.oblatro.forecasting.ForecastingActivity;
import co.gov.lorrano.oblatro.mapactivity.MapActivity;
import co.gov.lorrano.oblatro.radar.Radar;
import co.gov.lorrano.oblatro.stations.StationsActivity;
import co.gov.lorrano.oblatro.twitter.TwiterActivity;

public interface MenuItems {
    /**
     * Interface fields are implicitly static and final; the array references are fixed, but their
     * elements can still change.
     */
    public int[] titles= new int[]
            {R.string.title_activity_stations,
                    R.string.title_activity_mapa,
                    R.string.title_activity_radar,
                    R.string.title_activity_forecasting,
                    R.string.title_activity_cameras,
                    R.string.title_activity_twiter
            };
    public int[] icons = new int[] {
            R.drawable.menu_stations,
            R.drawable.menu_map,
            R.drawable.menu_radar,
            R.drawable.menu_forecast,
            R.drawable.menu_galery,
            R.drawable.menu_twitter,
    };
    /**
     * The trailing commas in icons and activities add no element, so all three arrays have six
     * entries.
     */
    public Class<?>[] activities = new Class<?>[] {
            StationsActivity.class,
            MapActivity.class,
            Radar.class,
            ForecastingActivity.class,
            CamerasPreviewActivity.class,
            TwiterActivity.class,
    };
}
