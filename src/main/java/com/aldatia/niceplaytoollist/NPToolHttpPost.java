/*
 * Sends a login request as a form-encoded POST and reports the outcome through an
 * OnToolHttpListener. toolHttpConnection checks the static AppID/AppKey and the network, then
 * builds the parameter map with an MD5 sign. Next, an AsyncTask fetches the advertising ID,
 * advertIdHandler adds it as DeviceID, and a worker thread posts the form. httpPostToHandler turns
 * the reply into a message with Code 1, 2 or 3 for httpPostHandler, which parses the JSON Status
 * or reports an error code. setToolHttpListener must be called first, since every outcome goes to
 * the listener.
 */
package com.aldatia.niceplaytoollist;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/** NP.Tool API POST HTTP連線  **/

public class NPToolHttpPost{


	/**
	 * Receives every result of toolHttpConnection; it stays null until setToolHttpListener, and
	 * each callback site dereferences it without a check.
	 */
	private OnToolHttpListener onToolHttpListener;
	/**
	 * Static, so shared by all instances; both must be non-null and non-empty. AppKey only goes
	 * into the sign and is never sent as a parameter.
	 */
	public static String AppID = "";
	public static String AppKey = "";
	
	/**
	 * Set true by the posting thread, and set back to false when httpPostToHandler ends, whether
	 * it succeeds or fails.
	 */
	public static boolean isNetWorking = false;
	
	private static final String WebAccountLoginUrl = "https://api.game-service.example/api/MemberV3/GetWebAccountLogin";
	final String TAG = "NPhttpLog";
	private static final String OSTYPE = "1";
	
	/**
	 * act supplies system services and the package name; mAct is used for the advertising ID
	 * lookup and is replaced on each toolHttpConnection call.
	 */
	private Activity act;
	private Activity mAct;
	
	public NPToolHttpPost(Activity activity) {
		this.act = activity;
		Log.i(TAG,"deviceIdTask.execute()");
	}
	
	/** NPToolListService 中斷回傳介面  */
	public interface OnToolHttpListener {
		/**  登入後事件回傳  */
		public abstract void onEvent(int eventID, String message, String data);
		 
	}
	
	/**
	 * Bound to the looper of the thread that constructs this object, so listener callbacks run
	 * there and not on the posting thread. Code 1 goes to JSON parsing, 2 reports -1001 with the
	 * status text, 3 reports -1000, and anything else reports -100099.
	 */
	Handler httpPostHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int httpStatus = msg.getData().getInt("Code");
			switch (httpStatus) {
			case 1:
				String cmdstr = msg.getData().getString("ToolValue");
				Log.i(TAG,"cmdstr = "+cmdstr);
				try {
					processToolBackData(cmdstr);
					System.out.println("getDtaFromJSON--------");
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				break;
			case 2:
				onToolHttpListener.onEvent(-1001, msg.getData().getString("ToolStatusCode"), "");
				
				break;
			case 3:
				onToolHttpListener.onEvent(-1000, msg.getData().getString("ToolException"), "");
				break;
			default:
				onToolHttpListener.onEvent(-100099, "error", "");
				break;
			}
		}
	};
	
	public void setToolHttpListener(OnToolHttpListener listener){
		this.onToolHttpListener = listener;
		
	}
	
	/** 檢查網路 */
	public boolean isInternetAvailable() {
		// Wi-Fi is tried first, then mobile, and a link that is still connecting counts as
		// available. Any other transport yields false.
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null && wifiInfo.isConnectedOrConnecting() == true)
			return true;
		
		NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null)
			if (networkInfo.isConnectedOrConnecting() == true)
			 return true;

		return false;
	}
	
	private boolean isApiInfoExists(){
		if( AppID == null || AppKey == null )
			return false;
		else
			return !(AppID.length()==0) && !(AppKey.length()==0);
	}

	
	/** NPMobileService HTTP POST */
	private void httpPostToHandler(final String url, final Map<String, String> params) {
		
		try {
			String[] httpResponse = httpPost(url, params);
			Log.i(TAG,"httpResponse after ");
			Log.i(TAG,"status code= "+ httpResponse[0]);
			// httpPost reports "200" only when the body is non-empty, so this branch means a body
			// arrived. The else branch carries "-100000" for an empty body.
			if (httpResponse[0].compareTo("200")==0) {
				String toolValue = httpResponse[1];

				Message message = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 1);
				data.putString("ToolValue", toolValue);
				message.setData(data);
				httpPostHandler.sendMessage(message);
				
			} else {
				Log.i(TAG,"status NO OK");
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("Code", 2);
				data.putString("ToolStatusCode", "ServerHttpStatusError : "+httpResponse[0]);
				msg.setData(data);
				httpPostHandler.sendMessage(msg);
				
			}
				isNetWorking = false;
		} catch (Exception e) {
			
			// SSL failures get an extra log line but still follow the same Code 3 path as every
			// other exception.
			if( e instanceof SSLException ){
				Log.i("AldaTiaSSLexception", e.toString());
			}
			
			
			
			isNetWorking = false;
			e.printStackTrace();

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("Code", 3);
			data.putString("ToolException", "HttpPostError");
			msg.setData(data);
			httpPostHandler.sendMessage(msg);

		}		

	}
	
	/**
	 * Looks the class up by name so that, when it is absent from the app, the ID task returns
	 * "None_googleclass" without touching it.
	 */
	private boolean CheckAdvertisingClassExist(){
		try {
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
			Log.i(TAG, "Advertising class exist!");
			return true;
		}
		catch (ClassNotFoundException e) {
			Log.i(TAG, "Advertising class not exist!");
			return false;
		}
		
	}
	
	public Locale getCurrentLocale(){
		 return Locale.getDefault();
	}
	
	private String getPackageName( Context context ){
		return context.getApplicationContext ().getPackageName ();
	}
	
	private int getOSVersion(){
		return Build.VERSION.SDK_INT;
	}
		

	/**
	 * Returns at once; the result arrives later through the listener. Empty strings leave their
	 * parameter out, but a null argument throws NullPointerException at compareTo.
	 */
	public void toolHttpConnection(Activity mAct, String openID, String openIDChannel, String npGameUID) {
		
		this.mAct = mAct;
		
		//handle Appid, Appkey error
		if( ! isApiInfoExists() ){
			onToolHttpListener.onEvent(-501, "Appid or Appkey error", "");
			return;
		}
		
		if( !isInternetAvailable() ){
			onToolHttpListener.onEvent(-500, "網路連線失敗", "");
			return;
		}
		
		
		
		// Final because the AsyncTask captures it and hands it on through msg.obj. advertIdHandler
		// then adds DeviceID to this same map.
		final Map<String, String> params = new HashMap<String, String>();
		
		if(openID.compareTo("")!=0)
			params.put("OpenID", openID);		
		if(openIDChannel.compareTo("")!=0)
			params.put("OpenIDChannel", openIDChannel);		
		if(npGameUID.compareTo("")!=0)
			params.put("NPUID", npGameUID);
		params.put("AppID", AppID);
		params.put("OSType",OSTYPE );
		params.put("OSVersion", "Android API level " + getOSVersion());
		params.put("PackageName", getPackageName( act ));
		params.put("Languages", getCurrentLocale().toString());
		// Hashes the concatenation npGameUID, AppKey, package, AppID, AppKey. For example,
		// npGameUID "", AppKey "K", package "p" and AppID "A" hash "KpAK". An empty npGameUID is
		// still part of the hash even though NPUID is not sent.
		params.put("sign", MD5(npGameUID+AppKey+getPackageName( act )+AppID+AppKey));
		

		Log.i(TAG,"openID = "+openID+"　, openIDChannel = "+openIDChannel);
		
		//取得deviceID
		AsyncTask<Void, Void, String> deviceIdTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				
				if( CheckAdvertisingClassExist() == false)
					return "None_googleclass";
				
				String advertisingId = null;
				
				try {
					Log.i(TAG,"getAdvertisingIdInfo");
					AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo (mAct);
					if(info == null ){
						advertisingId = "None_advertising";
						Log.i(TAG,"advertisingId = None_advertising");
					}
					else {
						advertisingId = info.getId ();
					}					
					
				} catch (IOException e) {
				    // Connection to Google Play services failed.
					Log.i(TAG,e.toString());
					Log.i(TAG,"signaling connection to Google Play Services failed.");
					advertisingId = "None_advertising";
				
				} catch (GooglePlayServicesNotAvailableException e) {
				    // Google Play services is not available entirely.
					Log.i(TAG,e.toString());
					Log.i(TAG,"indicating that Google Play is not installed on this device.");				   
					advertisingId = "None_advertising";
				
				} catch (GooglePlayServicesRepairableException e) {
					Log.i(TAG,e.toString());
					Log.i(TAG,"	indicating that there was a recoverable error connecting to Google Play Services.");
					advertisingId = "None_advertising";
				
				} catch (IllegalStateException e) {
					Log.i(TAG,e.toString());
					Log.i(TAG,"indicating this method was called on the main thread.");
					advertisingId = "None_advertising";
				} catch (Exception e) {
					Log.i(TAG,e.toString());
					advertisingId = "None_advertising";
				}
				
				
				return advertisingId;
			}

			@Override
			protected void onPostExecute(String advertId) {
				Log.i(TAG,"AuthHttpClient.deviceID = advertId");

				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString("advertId", advertId);
				msg.setData(data);
				// The map travels as msg.obj, and advertIdHandler casts it back without a check.
				msg.obj = params;
				advertIdHandler.sendMessage(msg);
				
				
			}
		};
		
			deviceIdTask.execute();
	}
	
	private Handler advertIdHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String advertId = msg.getData().getString("advertId");
			authHttpConnectionAfterADID(advertId, (Map<String, String>) msg.obj);
		}
		
	};
	
	/**
	 * Mutates the caller's map by adding DeviceID. Each call starts a new thread, because Android
	 * forbids network I/O on the main thread.
	 */
	private void authHttpConnectionAfterADID(String advertId, final Map<String, String> params){
		params.put("DeviceID", advertId);
		for (String key : params.keySet()) {
		    String value = params.get(key);
		    Log.i(TAG," 參數: KEY = " + key + " , Value = " + value);
		}
		
		Thread tPost = new Thread(new Runnable() {
			public void run() {
				isNetWorking = true;
				httpPostToHandler(WebAccountLoginUrl, params);
			}
		});
		tPost.start();
	}

	/** 解析JSON */
	private void processToolBackData(String Data) {
		try {
			Log.i("NPNetWork","qa");
			// convert Json object
			
			JSONObject json = new JSONObject(Data);

			int code = Integer.parseInt(json.getString("Status"));

			Log.i(TAG,"code : "+ code);
			
			//执行接口回调
			onToolHttpListener.onEvent(code, "連線回傳", Data);

		} catch (Exception e) {
			onToolHttpListener.onEvent(-1002, "DataParseError", "");
		}

	}
	
	/**
	 * Each char is cast to a byte, keeping only its low 8 bits, so characters above U+00FF do not
	 * hash as their UTF-8 bytes. Returns "" if MD5 is unavailable.
	 */
	public static String MD5(String source) {
	    MessageDigest digest = null;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	    } catch (Exception e) {
	        e.printStackTrace();
	        return "";
	    }

	    char[] chars = source.toCharArray();
	    byte[] b = new byte[chars.length];
	    for (int i=0; i<chars.length; i++) {
	        b[i] = (byte) chars[i];
	    }

	    byte[] md5 = digest.digest(b);

	    StringBuffer hexValue = new StringBuffer();
	    for (int i = 0; i < md5.length; i++) {
	        int val = md5[i] & 0xff;
	        // Pads to two lowercase hex digits per byte: 0x0a gives val 10, which becomes "0a".
	        // The result is always 32 characters.
	        if (val < 16)
	            hexValue.append("0");
	        hexValue.append(Integer.toHexString(val));
	    }
	    return hexValue.toString();
	}
	
	/**
	 * Copies the stream in 8 KB chunks until read returns 0 or -1. Returns null if an IOException
	 * occurs before toByteArray.
	 */
	private byte[] getBytesByInputStream(InputStream is) {
		byte[] bytes = null;
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);

		byte[] buffer = new byte[1024 * 8];
		int length = 0;
		try {
			while ((length = bis.read(buffer)) > 0) {
				bos.write(buffer, 0, length);
			}
			bos.flush();
			bytes = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}
	
	/**
	 * The status in the returned array is derived from the body, not read from the connection. An
	 * HTTP error status makes getInputStream throw, which reaches httpPostToHandler as Code 3.
	 */
	public String[] httpPost(String targeturl,Map<String,String> params) throws Exception{	
		Log.i(TAG,"httpPost start");
		Log.i(TAG,"targeturl = "+targeturl);

		String resultData = "" ,inputLine = null;
		URL url = new URL(targeturl);
		HttpURLConnection urlConn = (HttpURLConnection) url
				.openConnection();
		urlConn.setDoOutput(true);
		urlConn.setDoInput(true);
		urlConn.setRequestMethod("POST");
		urlConn.setUseCaches(false);
		urlConn.setInstanceFollowRedirects(true);
		urlConn.setRequestProperty("Content-Type",
		"application/x-www-form-urlencoded");//加入UTF-8
		urlConn.setRequestProperty("charset", "utf-8");
		
		String urlParameters = "";//建立參數
		
		// Pairs follow HashMap iteration order, which is unspecified; only values are URL-encoded,
		// not keys. For example, AppID "a b" gives "AppID=a+b&", which deleteLastChar trims to
		// "AppID=a+b".
		for(String key : params.keySet()){
			String value = params.get(key);		
			String Str = key+"="+URLEncoder.encode(value,"UTF-8")+"&";
			urlParameters = urlParameters + Str;
		}
		
		if(!urlParameters.isEmpty()){
			urlParameters = deleteLastChar(urlParameters);
		}
		
		byte[] postDataBytes = urlParameters.getBytes(Charset.forName("UTF-8"));//產生資料串流
		int postDataLength = postDataBytes.length;
		// Uses the UTF-8 byte count, which differs from the character count for non-ASCII values.
		urlConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
		urlConn.connect();
		BufferedReader in = null;
		try {
			// Send POST output.
			DataOutputStream printout = new DataOutputStream(urlConn.getOutputStream());
			printout.write(postDataBytes);
			printout.flush();
			printout.close();
			in = new BufferedReader(
				new InputStreamReader(
				urlConn.getInputStream()));

			// Every line gets "\n" appended, so a body "{}" becomes "{}\n" and CRLF endings are
			// normalised.
			while ((inputLine = in.readLine()) != null) {
				resultData += inputLine+"\n";			
			}
		} finally {
			// Runs even when the write or read throws, so the reader is closed and the connection
			// released before the exception propagates.
			if (in != null)
				in.close();
			urlConn.disconnect();
		}
		
		String[] httpResponse = null;
		if(!resultData.equals("")){
			httpResponse = new String[] { "200", resultData } ;
		}
		else{
			httpResponse = new String[] { "-100000", "" };			
		}
			
		return httpResponse;
			
	} 
	
	/** Removes the trailing parameter separator */
	private static String deleteLastChar(String params){
		// Removes at most one trailing '&'; null or empty input is returned unchanged.
		if( params != null && params.length() > 0 && params.charAt(params.length() - 1) == '&' ){
			params = params.substring(0, params.length() - 1);
		}
		return params;
	}
	
	
	
	
}
