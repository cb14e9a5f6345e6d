package co.gov.lorrano.oblatro.layers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that POSTs to the URL in the first argument, with the names and values given
 * to the constructor as form fields, and returns the parsed JSONObject, or null if the request,
 * read or parse fails.
 */
public class JsonLoadTask extends AsyncTask<String, Void, JSONObject>{
	private String[] paramNames, paramValues;
	
	public JsonLoadTask(String[] names, String[] values){
		this.paramNames = names;
		this.paramValues = values;
	}
	
	public JSONObject requestJson(String urlServer, String[] paramNames, String[] paramValues) {

		InputStream is = null;
		BufferedReader br = null;
		JSONObject object = null;
		
		try {
			//here the http request is executed (using HttpPost)
			HttpClient client = new DefaultHttpClient();
			HttpPost  request = new HttpPost(urlServer);
			// the names and values go as the form fields of the POST
			if (paramNames != null && paramNames.length > 0) {
				ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
				for (int i = 0; i < paramNames.length; i++) {
					fields.add(new BasicNameValuePair(paramNames[i], paramValues[i]));
				}
				request.setEntity(new UrlEncodedFormEntity(fields));
			}
			HttpResponse response = client.execute(request);
			
			//now we can saving the entity of the response into another object
			HttpEntity entity = response.getEntity();
			
			is = entity.getContent();
			// The body is decoded as ISO-8859-1 and rejoined with "\n"; line breaks are only
			// whitespace between JSON tokens, so parsing is unaffected.
			br = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			
			//here the lines of the reader are appended to jsonText in order to obtain the json text
			StringBuilder jsonText = new StringBuilder();
			String line;
			while((line = br.readLine()) != null){
				jsonText.append(line + "\n");
			}
			is.close();
			
			//Parse the String jsonText into a JSONObject
			String json = jsonText.toString();
			object = new JSONObject(json);
			
		} catch(JSONException e1) {
		} catch (UnsupportedEncodingException e1) {
		} catch (ClientProtocolException e1) {
		} catch (IOException e1) { }
		finally{
			//Closing streams and objects
			try { 
				if (br != null) {
					br.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) { }
		}

		// Every exception is swallowed above, so null is the only failure signal.
		return object;
	}
	
	protected JSONObject loadJson(String... arg){
		String url = arg[0];
		return requestJson(url, this.paramNames, this.paramValues);
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		return this.loadJson(urls);
	}

}
