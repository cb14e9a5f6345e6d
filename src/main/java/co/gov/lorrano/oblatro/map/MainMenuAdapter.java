/*
 * Supplies the main menu cells. Each position shows iconIds[position] inside an ActivityProvider
 * view that is given activityClasses[position]. The count comes from titles, so iconIds and
 * activityClasses need at least as many entries as titles, or getView throws
 * ArrayIndexOutOfBoundsException. getItem returns null and getItemId returns 0 for every position.
 * activityClassList starts as a copy of activityClasses, and getView writes each shown position's
 * class into it.
 */
package co.gov.lorrano.oblatro.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.customcontrols.ActivityProvider;

import java.util.ArrayList;
import java.util.Arrays;

public class MainMenuAdapter extends BaseAdapter{

	private Context context;
	private final String[] titles;
	private final int [] iconIds;
	private Class<?>[] activityClasses;
	
	private ArrayList<Class<?>> activityClassList;

	public MainMenuAdapter(Context context,String[] titles,int[] iconIds, Class<?>[] activityClass) {
		super();
		this.context = context;
		this.titles = titles;
		this.iconIds=iconIds;
		this.activityClasses=activityClass;
		this.activityClassList = new ArrayList<Class<?>>(Arrays.asList(activityClasses));
	}

	public String[] getTitles() {
		return titles;
	}

	@Override
	public int getCount() {
		return getTitles().length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled view is cast straight to ActivityProvider, so the list must hand back only
		// views this adapter produced.
		ActivityProvider child = convertView == null ? new ActivityProvider(context) : (ActivityProvider) convertView;
		convertView = child;
		// En caso de utilizar una actividad
		child.setActivityClass(activityClasses[position]);

		// findViewById searches the ActivityProvider's own hierarchy, so imageViewMainMenu must be
		// part of it or imageview is null.
		final ImageView imageview = (ImageView) convertView.findViewById(R.id.imageViewMainMenu);

		imageview.setImageResource(iconIds[position]);

		activityClassList.set(position, activityClasses[position]);
		return convertView;
	}
}
