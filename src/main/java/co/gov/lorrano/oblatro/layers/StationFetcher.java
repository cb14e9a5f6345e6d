package co.gov.lorrano.oblatro.layers;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs synchronously on the caller's thread and maps the "estaciones" array into StationDetail
 * objects, or into none when one of them can't be read.
 */
public class StationFetcher implements FeatureQuery{
	
	/**
	 * Inner class so it can call the enclosing requestJson with the parameter arrays it holds.
	 */
	private class RequestRunner {
		private String[] paramNames, paramValues;
		
		public RequestRunner(String[] names, String[] values){
			this.paramNames = names;
			this.paramValues = values;
		}
		
		protected JSONObject loadJson(String... arg){
			String url = arg[0];
			return StationFetcher.this.requestJson(url, this.paramNames, this.paramValues);
		}
	}
	
	@Override
	public ArrayList<StationDetail> query(String url, String[] names, String[] values) {
		ArrayList<StationDetail> items = new ArrayList<StationDetail>();
		try {			
			RequestRunner runner = new RequestRunner(names, values);
			//the request runs synchronously on the calling thread
			JSONObject json = runner.loadJson(url);
			
			if (json != null){
				JSONArray array = json.getJSONArray("estaciones");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					
					StationDetail station = new StationDetail();
					// getString returns a JSON null as the text "null"; the StationDetail setters
					// below turn that into "", but code and name keep it.
					station.setCode(jsonObject.getString("codigo"));
					station.setName(jsonObject.getString("nombre"));
					station.setCity(jsonObject.getString("ciudad"));
					station.setComuna(jsonObject.getString("comuna"));
					station.setNeighborhood(jsonObject.getString("barrio"));
					station.setSubBasin(jsonObject.getString("subcuenca"));
					// getDouble also accepts numeric strings and throws JSONException for anything
					// else.
					station.setLongitude(jsonObject.getDouble("longitud"));
					station.setLatitude(jsonObject.getDouble("latitud"));
					
					items.add(station);
				}
			}
		} catch(JSONException e) {
			// A station that can't be read fails the whole list, so the caller keeps the stations
			// it has rather than take a part of them for all.
			items.clear();
		}
		return items;
	}
	
	/**
	 * Same as JsonLoadTask.requestJson: ISO-8859-1 body, lines rejoined with "\n", null on any
	 * failure.
	 */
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

		return object;
	}

}
