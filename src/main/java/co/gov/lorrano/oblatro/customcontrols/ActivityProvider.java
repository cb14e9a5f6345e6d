package co.gov.lorrano.oblatro.customcontrols;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import co.gov.lorrano.oblatro.R;

/**
 * A cell of the main menu grid: shows the menu icon and remembers the activity it opens.
 */
public class ActivityProvider extends FrameLayout {

    private Class<?> activityClass;

    public ActivityProvider(Context context) {
        super(context);
        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.imageViewMainMenu);
        imageView.setAdjustViewBounds(true);
        addView(imageView);
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class<?> activityClass) {
        this.activityClass = activityClass;
    }
}
