/*
 * Builds a tappable toolbar image for one NPButtonAction. The constructor sizes the view from the
 * action type, then setViewData starts an AsyncTask that downloads the icon and adds an ImageView
 * whose click handler depends on the type. When the icon arrives, its real width, scaled to the
 * target height, resizes both this layout and the image; a failed download is retried through
 * imagehandler. Taps send message 1 to the menu handler, then open the action URL in NPToolWebView
 * or, after ResetUrl fills and signs it, in an external viewer.
 */
package com.aldatia.niceplaytoollist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;

public class NPToolImageButton extends RelativeLayout{
	Context mContext;
	NPButtonAction mbuttonaction;
	NPToolImageButton mimgbutton;
	ImageView imgv;
	ImageView Pressed;
	int imagewidth=0;
	int mheight;
	int mtopmargin;
	/**
	 * Counts download retries over the button's whole life; nothing resets it.
	 */
	int retries=0;
	Handler mmenucontrol;
	public NPToolImageButton(Context context,int topmargin,final int height,final int layoutheight,NPButtonAction buttonaction,Handler menucontrol) {
		super(context);
		mimgbutton=this;
		mbuttonaction=buttonaction;
		mheight=height;
		mContext=context;
		mtopmargin=topmargin;
		mmenucontrol=menucontrol;
        // The starting width assumes an icon 135 high and 178 wide (288 for type 4), scaled to the
        // requested height; any other type leaves it 0 until an icon loads.
        switch (mbuttonaction.getActionType()) {
		case 1:
			imagewidth=CountwidthByHeight(135, height, 178);
			break;
		case 2:
			imagewidth=CountwidthByHeight(135, height,178);
			break;
		case 3:
			imagewidth=CountwidthByHeight(135, height, 178);
			break;
		case 4: 
			imagewidth=CountwidthByHeight(135, height,288);
			break;
		case 5:
			imagewidth=CountwidthByHeight(135, height,178);
			break;
		default:
			break;
		} 
        
		// Unqualified LayoutParams is RelativeLayout's inherited nested class; layoutheight may
		// differ from height, since the image sits mtopmargin down inside this layout.
		LayoutParams adaptLayout = new LayoutParams(imagewidth,layoutheight);
		adaptLayout.setMargins(0, 0, 0, 0);
		setLayoutParams(adaptLayout);
		setViewData();		
	}	
	
	Bitmap bitmap;
	
	private class LoadImage extends AsyncTask<String, String, Bitmap> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(String... args) {
			try {
				// Try-with-resources closes the stream after decoding; decodeStream returns null
				// for data it cannot decode.
				try (InputStream in = (InputStream) new URL(args[0]).getContent()) {
					bitmap = BitmapFactory.decodeStream(in); 
				}
			} catch (Exception e) { 
				e.printStackTrace();
			}
			// The result goes through the shared bitmap field, so if the download throws, the
			// value returned is whatever an earlier run left there, null before any success.
			return bitmap;	
		}
		
		@Override
		protected void onPostExecute(Bitmap image) {
			if(image != null){
				imgv.setImageBitmap(image);
				LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) mimgbutton.getLayoutParams();
				// The width comes from the real bitmap width scaled from height 135 to mheight: a
				// 270-wide icon with mheight 90 gives 180.
				params.width = CountwidthByHeight(135, mheight, image.getWidth());			
				mimgbutton.setLayoutParams(params);
				mimgbutton.requestLayout();
				
				RelativeLayout.LayoutParams imgbuttonparams=(RelativeLayout.LayoutParams) imgv.getLayoutParams();
				imgbuttonparams.width = CountwidthByHeight(135, mheight, image.getWidth());			
				imgv.setLayoutParams(imgbuttonparams);
				imgv.requestLayout();
				
				Log.i("tag", "finish download set image "+CountwidthByHeight(135, mheight, image.getWidth()) + " old width " + image.getWidth());
			}else if(retries++ < 3){ 
				// download failed: ask the handler to try again, three times at most, a second apart
				imagehandler.sendEmptyMessageDelayed(1, 1000);
			}
		}
	}
	
	/**
	 * Field initialisers run after super(context) and before the constructor body, so this handler
	 * exists when the constructor reaches RefreshView; the no-argument Handler binds to the
	 * constructing thread's Looper.
	 */
	Handler imagehandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {  
			super.handleMessage(msg);
			if(msg.what == 1){
				RefreshView();
			} 
        }
	};
	
	private void RefreshView(){
		new LoadImage().execute(mbuttonaction.getIconurl());
	}
	
	/**
	 * Scales width by wantheight/height and truncates: (135, 90, 178) gives 178 * 0.667 = 118.67,
	 * returned as 118. Callers always pass 135 as height, so it is never 0.
	 */
	private int CountwidthByHeight(int height ,int wantheight, int width){
		int wantwidth=0;
		double limit = (double)wantheight / height;
		wantwidth = (int) (width*limit);
		return wantwidth;
	}

	private void setViewData(){
		// The download starts before imgv is created; onPostExecute, which uses imgv, is delivered
		// later through the main thread's queue.
		RefreshView();
		imgv = new ImageView(mContext);		
		
		int imgwidth = 0;
		int imgheight = 0;
		
		// Type 1 opens the URL unchanged in NPToolWebView; types 2, 4 and 5 open it in an external
		// viewer after ResetUrl; type 3 and other types get no listener.
		switch (mbuttonaction.getActionType()) {
			case 1:
				imgv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) { 
						ShowWebView(mbuttonaction.getActionUrl());
					}
				});    		
				break;
			case 2:
				imgv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) { 
						ShowWebBrowser(mbuttonaction.getActionUrl());
					}
				});    
			break;
			case 4:
				imgv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) { 
						ShowWebBrowser(mbuttonaction.getActionUrl());
					}
				});    
			break;
			case 5:
				imgv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) { 
						ShowWebBrowser(mbuttonaction.getActionUrl());
					}
				});   
			break;
			default:
			break;
		}		
		
	    RelativeLayout.LayoutParams param_imgview = new RelativeLayout.LayoutParams(imagewidth,mheight);
	    param_imgview.setMargins(0, mtopmargin, 0, 0);
	    imgv.setLayoutParams(param_imgview);
	    // FIT_XY stretches the bitmap to the params' size, so it fills the width set later in
	    // onPostExecute.
	    imgv.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imgv);		 
	} 
	
	private void ShowWebBrowser(String url){ 
		mmenucontrol.sendEmptyMessage(1);		
		String lasturl = ResetUrl(url);		
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(lasturl)); 
		// NEW_TASK is required when starting an activity from a context that may not be an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
	
	private void ShowWebView(String url){  
		mmenucontrol.sendEmptyMessage(1);		
		Intent i = new Intent();
		i.setClass(mContext.getApplicationContext(), NPToolWebView.class);
		// NPToolWebView reads this extra as the page to load; no placeholders are filled on this
		// path.
		i.putExtra("url", url);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i); 
	} 
	 
	/**
	 * Each char is narrowed to its low 8 bits before hashing; each digest byte becomes two
	 * lowercase hex digits, zero-padded so 0x0a gives "0a", 32 characters in all. If MD5 is
	 * unavailable the result is empty.
	 */
	private static  String MD5(String input) {	 
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace(); 
			return "";
		}	   
		char[] charArray = input.toCharArray();
		byte[] byteArray = new byte[charArray.length];	 	  
		for (int i = 0; i < charArray.length; i++)
			byteArray[i] = (byte) charArray[i];
		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5Bytes.length; i++) {
			int val = md5Bytes[i] & 0xff;
			if (val < 16){
				hexValue.append("0");
			}	
			hexValue.append(Integer.toHexString(val));
		}	  	   
		return hexValue.toString();
	}	
	
	// replaces the {0}..{4} placeholders with app id, account, password, timestamp and signature
	private String ResetUrl(String url){
		String AppId = mbuttonaction.getAppId();
		String Account = mbuttonaction.getUseraccount();
		String Password = mbuttonaction.getUserpwd();
		String TimeSpan = String.valueOf(System.currentTimeMillis());
		// The signature hashes the API key, app id, account, password and millisecond timestamp,
		// with the key repeated at the end; the same TimeSpan fills {3}.
		String Sign = MD5(mbuttonaction.getApikey() + AppId + Account + Password + TimeSpan + mbuttonaction.getApikey());		 
		String lasturl = url;
		// Indexes run 0 to 9 but only 0 to 4 have cases. Each pass replaces every occurrence, so a
		// value inserted earlier is searched by later passes; a null value makes replace throw,
		// the empty catch swallows it, and that placeholder stays.
		for (int cn = 0; cn < 10; cn++) {			
			switch (cn) {
				case 0:				
					if (lasturl.contains("{"+cn+"}")) {
						try {
							lasturl = lasturl.replace("{"+cn+"}", AppId);
						} catch (Exception e) {

						}
					}
				break;
				case 1:
					if (lasturl.contains("{"+cn+"}")) {
						try {
							lasturl = lasturl.replace("{"+cn+"}", Account);
						} catch (Exception e) {

						}
					}
				break;
				case 2:
					if (lasturl.contains("{"+cn+"}")) {
						try {
							lasturl = lasturl.replace("{"+cn+"}", Password);
						} catch (Exception e) {

						}
					}
				break;	
				case 3:
					if (lasturl.contains("{"+cn+"}")) {
						try {
							lasturl = lasturl.replace("{"+cn+"}", TimeSpan);
						} catch (Exception e) {

						}
					}
				break;	
				case 4:
					if (lasturl.contains("{"+cn+"}")) {
						try {
							lasturl = lasturl.replace("{"+cn+"}", Sign);
						} catch (Exception e) {

						}
					}
				break;					
				default:
					break;
			}
		} 
		return lasturl;
	}
	
}
