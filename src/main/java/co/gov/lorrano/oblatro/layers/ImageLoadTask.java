package co.gov.lorrano.oblatro.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Background task that fetches an image from the URL in the first argument and returns a
 * downsampled Bitmap, or null if any step fails.
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap>{
	
	/**
	 * Minimum target size in pixels; the image is halved only while both halves stay at or above
	 * these.
	 */
	private int minHeight = 280, minWidth = 280;
	
	private Bitmap requestBitmap(String url, String[] paramNames, String[] paramValues) {
		InputStream is = null;
		Bitmap bitmap = null;
		int scaleFactor = 1;

		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost  request = new HttpPost(url);
			
			HttpResponse response = client.execute(request);

			HttpEntity entity = response.getEntity();

			is = entity.getContent();

			//Only the bounds of the image are decoded in this first pass
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, bitmapOptions);  //here we have no bitmap, but options will be setted

			// Example: 1200x900 halves once to 600x450 (scaleFactor 2), then stops because 900/4 =
			// 225 is below 280.
			int photoWidth = bitmapOptions.outWidth;
			int photoHeight = bitmapOptions.outHeight;

			//Determine how much to scale down the image
			while ((photoWidth / 2) >= minWidth && (photoHeight /2) >= minHeight) {
				photoWidth /= 2;
				photoHeight /= 2;

				scaleFactor *= 2;
			}

			//closing inputstream and release resources
			if(is != null) {
				try {
					is.close();
				} catch (IOException e2) {
					return null;
				}
			}

			//Decode again the bitmap with the specified scaleFactor
			try {
				// The bounds pass already consumed the first stream, so the same request is sent
				// again to read the pixels.
				HttpResponse response1 = client.execute(request);
				HttpEntity entity1 = response1.getEntity();

				is = entity1.getContent();

				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inSampleSize = scaleFactor;  //here we set the scaleFactor so we can decode the bitmap
				bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
			} catch(ClientProtocolException e) {			    
			} catch(IOException e) {	
			}
			// bitmap is still null here if the second fetch or the decode failed.
			return bitmap;

		} catch(ClientProtocolException e) { 
		} catch(IOException e) {}
		finally{
			if(is != null) {
				try { 
					is.close();
				} catch (IOException e) {
					
				}
			}
		}
		return null;
	}
	
	public Bitmap loadBitmap(String... params){
		String address = params[0];
		return requestBitmap(address, null, null);
	}
	
	@Override
	public Bitmap doInBackground(String... urls) {
		return this.loadBitmap(urls);
	}

}
