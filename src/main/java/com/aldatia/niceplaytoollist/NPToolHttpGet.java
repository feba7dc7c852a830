/*
 * Runs an HTTP GET on a background thread for the URL given as the first argument to execute, and
 * hands the response body to a handler. doInBackground fetches the body through connectHttpGet,
 * and onPostExecute wraps the result in a Bundle under key "data" and sends it to the handler.
 * sethandler must be called before execute.
 */
package com.aldatia.niceplaytoollist;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class NPToolHttpGet extends AsyncTask<String, Void, String> {

	
	private Handler mhandler;
	
	private String TAG = "NPToolListService";
	
	public void sethandler(Handler mhandler){
		this.mhandler = mhandler;
	}
	

	@Override
	protected String doInBackground(String... params) {
		Log.i(TAG, "URL "+params[0]);
		String cmdstr = "";
		try {
			cmdstr = connectHttpGet(params[0]);
			Log.i(TAG, "URL "+cmdstr);
			
			return cmdstr;
		} catch (Exception e) {
			Log.i(TAG, "DOINBACK "+e.toString());
			// Any exception becomes an empty string, so the receiving handler cannot tell a
			// failure from an empty response body.
			return "";
		}
		
	}
	
	@Override
	protected void onPostExecute(String result) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("data", result);
		msg.setData(data);
		// Throws NullPointerException on the main thread if sethandler was never called.
		mhandler.sendMessage(msg);
		
	}



	private String connectHttpGet(final String strUrl) throws IOException,JSONException {		
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(strUrl);
		HttpResponse httpResponse = null;
		try {
			httpResponse = client.execute(get);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		String result = EntityUtils.toString(httpEntity);//取出應答字串
		return result;
	}
	
	
}
