/*
 * Shows four sets of help pages (about, tutorial, disclaimer and legend) in one ViewPager with a
 * circle indicator, each page a transparent WebView loaded from a numbered HTML asset. onCreate
 * builds the about set. onClick sets the title text, rebuilds the pager's adapter with another
 * set, then gives the page container its expanded layout. Each show method stores that container
 * in pageContainer, so a show method must run before applyLayoutParams or it has nothing to
 * resize.
 */
package co.gov.lorrano.oblatro.about;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;

import com.viewpagerindicator.CirclePageIndicator;

/**
 * Informacion AcercaDE esto 
 * 
 */
public class AboutActivity extends Activity {

	/**
	 * Replaced by each show method with a fresh adapter; the previous set of WebViews is dropped.
	 */
	ViewPager pager;
	RelativeLayout pageContainer;
	TextView titleView;
	/**
	 * Both parameter sets use height 0, so the container's height comes only from its weight in
	 * the parent LinearLayout: weight 0 collapses it, weight 8 expands it.
	 */
	LinearLayout.LayoutParams collapsedParams;
	LinearLayout.LayoutParams expandedParams;
	
	/**
	 * Pager adapter whose page objects are the WebViews themselves; the icons array is stored but
	 * not read by any shown method.
	 */
	private class PagesAdapter extends PagerAdapter {

		private final WebView[] pages;

		private String[] titles;

		private int[] icons;
		
		public PagesAdapter(Context context, WebView[] pages, String[] titles, int[] icons) {
			this.pages = pages;
			this.titles = titles;
			this.icons = icons;
		}

		@Override
		public int getCount() {
			// The page count comes from the WebView array alone, so the two-entry titles array
			// limits which positions getPageTitle can serve.
			return pages.length;

		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		/**
		 * Returns the WebView itself as the page key, which is why isViewFromObject can compare by
		 * identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {

			//Crear la pagina para la posición solicitada.
			ViewPager vp = (ViewPager) container;
			// Adds the page only when the pager has no child at that index, so a page already
			// attached is not added twice.
			if (vp.getChildAt(position) == null) {
				vp.addView(pages[position], position);
			}

			return pages[position];
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) { 
			
			
		}

		@Override
		public void startUpdate(View container) { 
			
			
		}


		@Override
		public void destroyItem(View container, int position, Object object){

		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
			
			
		}

		@Override
		public Parcelable saveState() { return null; }

		@Override
		public void finishUpdate(View container) {}
	}

	/**
	 * Responde cuando el botón de regreso es presionado.
	 * @param v
	 */
	public void onBack(View v){
		finish();
	}
	
	/**
	 * Meant for views whose click handler is set to this name; the image id picks both the title
	 * string and the page set.
	 */
	public void onClick(View v) {
        switch (v.getId()) {
        	
            case R.id.imageViewTutorial:
            	titleView.setText(R.string.labelTutorial);
            	showTutorial();
                break;
            case R.id.imageViewAbout:
            	titleView.setText(R.string.labelAbout);
            	showAbout();
                break;
            case R.id.imageViewGalery:
            	titleView.setText(R.string.labelDisclaimer);
            	showDisclaimer();
                break;
            case R.id.imageViewLegend:
            	titleView.setText(R.string.labelPalette);
            	showLegend();
                break;
            default:
                // Unknown ids return here, so the container's layout is not touched.
                return;
        }
        applyLayoutParams(true);
}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		
		// The container is shown with the expanded parameters; the collapsed set is applied only
		// if applyLayoutParams is called with false.
		collapsedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.0f);
        expandedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 8.0f);
		// Runs before titleView is looked up and before applyLayoutParams, because showAbout is
		// what assigns pageContainer.
		showAbout();
		titleView = (TextView) findViewById(R.id.textViewAboutTitle);
        applyLayoutParams(true);
			     
	}

	private void showAbout() {
		pageContainer = (RelativeLayout) findViewById(R.id.relativeLayoutTutorial);
		//generar vistas para cada una de las paginas
		final WebView[] pages;
		
		pages = new WebView[2];
        // Asset names start at 1: i = 0 loads about1.html and i = 1 loads about2.html.
        for(int i = 0; i < pages.length; i++){
        	pages[i] = new WebView(this);
        	// Transparent, so the layout background shows behind each page.
        	pages[i].setBackgroundColor(Color.TRANSPARENT);
            pages[i].loadUrl("file:///android_asset/about"+(i+1)+".html");

        }
		String[] titles = {"Splash","Terminos"};
		int[] icons = {R.drawable.back,R.drawable.back};

		PagesAdapter adapter = new PagesAdapter(this, pages, titles, icons);
		pager = (ViewPager) findViewById(R.id.viewPagerTutorial);
		pager.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicatorTutorial);
		indicator.setViewPager(pager);
	}
	
	/**
	 * Same steps as showAbout with five pages: tutorial1.html to tutorial5.html.
	 */
	private void showTutorial() {
		pageContainer = (RelativeLayout) findViewById(R.id.relativeLayoutTutorial);
		//generar vistas para cada una de las paginas
		final WebView[] pages;
		
		pages = new WebView[5];
        for(int i = 0; i < pages.length; i++){
        	pages[i] = new WebView(this);
        	pages[i].setBackgroundColor(Color.TRANSPARENT);
            pages[i].loadUrl("file:///android_asset/tutorial"+(i+1)+".html");

        }
		String[] titles = {"Splash","Terminos"};
		int[] icons = {R.drawable.back,R.drawable.back};

		PagesAdapter adapter = new PagesAdapter(this, pages, titles, icons);
		pager = (ViewPager) findViewById(R.id.viewPagerTutorial);
		pager.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicatorTutorial);
		indicator.setViewPager(pager);
		titleView = (TextView) findViewById(R.id.textViewAboutTitle);
		
	}

	/**
	 * Six pages, legend1.html to legend6.html, in the same pager and indicator.
	 */
	private void showLegend() {
		pageContainer = (RelativeLayout) findViewById(R.id.relativeLayoutTutorial);
		//generar vistas para cada una de las paginas
		final WebView[] pages;
		
		pages = new WebView[6];
        for(int i = 0; i < pages.length; i++){
        	pages[i] = new WebView(this);
        	pages[i].setBackgroundColor(Color.TRANSPARENT);
            pages[i].loadUrl("file:///android_asset/legend"+(i+1)+".html");

        }
		String[] titles = {"Splash","Terminos"};
		int[] icons = {R.drawable.back,R.drawable.back};

		PagesAdapter adapter = new PagesAdapter(this, pages, titles, icons);
		pager = (ViewPager) findViewById(R.id.viewPagerTutorial);
		pager.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicatorTutorial);
		indicator.setViewPager(pager);
		titleView = (TextView) findViewById(R.id.textViewAboutTitle);
		
	}

	/**
	 * Two pages, disclaimer1.html and disclaimer2.html.
	 */
	private void showDisclaimer() {
		pageContainer = (RelativeLayout) findViewById(R.id.relativeLayoutTutorial);
		//generar vistas para cada una de las paginas
		final WebView[] pages;
		
		pages = new WebView[2];
        for(int i = 0; i < pages.length; i++){
        	pages[i] = new WebView(this);
        	pages[i].setBackgroundColor(Color.TRANSPARENT);
            pages[i].loadUrl("file:///android_asset/disclaimer"+(i+1)+".html");

        }
		String[] titles = {"Splash","Terminos"};
		int[] icons = {R.drawable.back,R.drawable.back};

		PagesAdapter adapter = new PagesAdapter(this, pages, titles, icons);
		pager = (ViewPager) findViewById(R.id.viewPagerTutorial);
		pager.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicatorTutorial);
		indicator.setViewPager(pager);
		titleView = (TextView) findViewById(R.id.textViewAboutTitle);
		
	}
	
	/**
	 * Depends on pageContainer being set by a show method beforehand; the new parameters replace
	 * any existing ones on that container.
	 */
	private void applyLayoutParams(boolean isExpanded) {
        if (isExpanded) {
            pageContainer.setLayoutParams(expandedParams);
        } else
        	pageContainer.setLayoutParams(collapsedParams);
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.acerca_de, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Responde al botón de navegación hacia arriba.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Handles the home (up) item by moving up to the parent activity within the same
	            // task; every other item goes to the superclass.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}




}
