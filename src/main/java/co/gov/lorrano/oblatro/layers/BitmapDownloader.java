/*
 * Downloads an image with an HTTP POST on an AsyncTask worker thread and decodes it at a reduced
 * size. The same request is sent twice. The first response is decoded only for its width and
 * height, which give a power-of-two sample size, and the second response is decoded with that
 * size. An IOException or ClientProtocolException gives a null result.
 */
package co.gov.lorrano.oblatro.layers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class BitmapDownloader extends AsyncTask<String, Void, Bitmap>{

    private Bitmap downloadBitmap(String url, String[] campos, String[] valores) {
        InputStream stream = null;
        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            stream = httpEntity.getContent();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the dimensions into options, so no pixels are allocated for this pass.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            int scale = 1;
            int imageHeight = options.outHeight;
            int imageWidth = options.outWidth;
            int minimumImageSize = 70;
            // Halves both sides while each half stays at least 70 px. For 1000x600 the sides go to
            // 500x300, 250x150 and 125x75, then 62 ends the loop, so scale is 8. A side under 140
            // keeps scale at 1.
            while ((imageWidth / 2 >= minimumImageSize) && (imageHeight / 2 >= minimumImageSize)) {
                scale *= 2;
                imageWidth /= 2;
                imageHeight /= 2;
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    return null;
                }
            }
            // The first stream has already been read, so the image is requested again for the real
            // decode.
            httpResponse = httpClient.execute(httpPost);
            httpEntity = httpResponse.getEntity();
            stream = httpEntity.getContent();
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            return BitmapFactory.decodeStream(stream, null, decodeOptions);
        } catch (ClientProtocolException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {

                }
            }
        }
    }

    /**
     * Only params[0] is used, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public Bitmap loadBitmap(String... params){
        String url = params[0];
        return this.downloadBitmap(url, null, null);
    }

    /**
     * Runs on the AsyncTask worker thread; the result reaches onPostExecute on the UI thread.
     */
    public Bitmap doInBackground(String... urls) {
        return this.loadBitmap(urls);
    }
}
