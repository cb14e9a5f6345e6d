/*
 * Builds a grid adapter of camera previews. The constructor fetches a JSON document through
 * JsonLoadTask, waits for the result, and turns each entry of its "data" array into a CameraItem
 * holding a title and an image route. getView then downloads the image at the item's route with
 * BitmapDownloader, waits for it, and shows it with the title over a background chosen by
 * position. The items list is filled only in the constructor and is read by getCount, getItem and
 * getView.
 */
package co.gov.lorrano.oblatro.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.gov.lorrano.oblatro.R;
import co.gov.lorrano.oblatro.layers.BitmapDownloader;
import co.gov.lorrano.oblatro.layers.JsonLoadTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Filled once in the constructor. It stays empty when the download yields null, and it keeps
	 * only the entries parsed before a JSONException.
	 */
	private ArrayList<CameraItem> items = new ArrayList<CameraItem>();
	private Context context;
	
	
	public CameraAdapter(Context context){ 
		this.context=context;
		this.inflater=LayoutInflater.from(context);
		String cameraMetadataURL="https://lorrano.gov.co/data/lorrano_app/camarasOBJ.json";
		try {
			String[] filterKeys = new String[]{};
			String[] filterValues = new String[]{};			
			JsonLoadTask jsonLoadTask = new JsonLoadTask(filterKeys, filterValues);	
			// execute starts the task and get() waits for its result here, so the constructor
			// returns only once the download has finished or failed.
			JSONObject camerasData = jsonLoadTask.execute(cameraMetadataURL).get();

			ArrayList<String> autEstaciones = new ArrayList<String>();
			ArrayList<String> autLatitudes = new ArrayList<String>();
			ArrayList<String> autLongitudes = new ArrayList<String>();

			// A null result leaves items empty, so getCount returns 0 and the grid shows nothing.
			if (camerasData != null) {
				JSONArray estacionesArray = camerasData.getJSONArray("data");
				for (int i = 0; i < estacionesArray.length(); i++) {
					JSONObject estacion = estacionesArray.getJSONObject(i);
					// getString throws JSONException when an entry lacks "titulo" or "ruta". That
					// ends the loop, and the entries already added stay in the list.
					String titulo = estacion.getString("titulo");
					String ruta = estacion.getString("ruta");
					items.add(new CameraItem(titulo, ruta));
				}
			}
		} catch (ExecutionException e) {
		} catch (InterruptedException e) {
		} catch (JSONException e) {
		}

	} 
	@Override
	public int getCount() {
		 return items.size();
	}
	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}
	@Override
	public long getItemId(int pos) {
		// The id is simply the position, so ids shift if the list order changes.
		return pos;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		 // A recycled view is reused as given. A new one is inflated with attachToRoot false
		 // because the grid adds the returned view itself.
		 if (convertView == null)
			 convertView = inflater.inflate(R.layout.camera_preview_grid_item_layout, viewGroup,false);
		 try{
			 ImageView imageView =(ImageView) convertView.findViewById(R.id.camera_preview_image);
			 TextView textView = (TextView) convertView.findViewById(R.id.camera_preview_text_view);
			 CameraItem cameraItem = (CameraItem) getItem(position);
			 BitmapDownloader bitmapD = new BitmapDownloader();
			 bitmapD.execute(cameraItem.getRoute());
			 // get() waits here until the bitmap download for this item's route finishes.
			 Bitmap imageBit = bitmapD.get();
			 imageView.setImageBitmap(imageBit);
			
			 Resources resources=context.getResources();
			 Drawable backGround = resources.getDrawable(R.drawable.selector_color_horizontal_1);
			  // Positions pair up per background, and the pattern repeats every eight. Position 10
			  // gives 10 % 8 = 2, so selector 2; position 7 gives selector 4. Non-negative
			  // positions always land in 0..7, so the default branch is not reached for them.
			  switch (position%8){
				  case 0:
				  case 1:
					  backGround = resources.getDrawable(R.drawable.selector_color_horizontal_1);
				  
					  break;
				  case 2:
				  case 3:
					  backGround = resources.getDrawable(R.drawable.selector_color_horizontal_2);		  
					  break;
				  case 4:
				  case 5:
					  backGround = resources.getDrawable(R.drawable.selector_color_horizontal_3);
					  break;
				  case 6:
				  case 7:
					  backGround = resources.getDrawable(R.drawable.selector_color_horizontal_4);
					  break;
				  default:
					  backGround = resources.getDrawable(R.drawable.selector_color_horizontal_1);
					  break;
				  
			  }
			  textView.setBackgroundDrawable(backGround);
			  textView.setText(cameraItem.getTitle());

		 } catch (ExecutionException e) {
	    } catch (InterruptedException e) {
		}
		return convertView;
	}

}
