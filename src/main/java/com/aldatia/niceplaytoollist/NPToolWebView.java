/*
 * Shows one web page, named by the "url" intent extra, in a WebView inset from the screen edges on
 * a transparent full-screen layout. onCreate builds the layout, configures the WebView and loads
 * the page. The client keeps every link inside this WebView and ends the activity when navigation
 * reaches one close page.
 */
package com.aldatia.niceplaytoollist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("SetJavaScriptEnabled")
public class NPToolWebView extends Activity{

	WebView webView;
	RelativeLayout layout_base;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();

		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		layout_base = new RelativeLayout(this);

		layout_base.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams param_base = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout_base.setPadding(0, 0, 0, 0);
		layout_base.setLayoutParams(param_base); 
		
		// Null when the extra is absent; ShowWebView in NPToolImageButton always sets it.
		final String loadurl = this.getIntent().getStringExtra("url");		
		webView = new WebView(this);
		// The inset is one twentieth of the shorter screen side on all four edges: 1080x1920 gives
		// 54, so the WebView is 972x1812.
		int limit = 0;
        if (width > height) {
        	limit = height/20;
        } else {
			limit = width/20;
		}
        Log.i("tag", "limit" + limit);
		RelativeLayout.LayoutParams webviewparams = new RelativeLayout.LayoutParams(
				width - (limit * 2), height - (limit * 2));	
		webviewparams.setMargins(limit, limit, limit, limit);
		webView.setLayoutParams(webviewparams);			
		webView.setKeepScreenOn(true);
		webView.getSettings().setAllowFileAccess(true); 
		webView.getSettings().setAllowContentAccess(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// A wide viewport with overview mode lets wide pages zoom out to fit the inset width.
		webView.getSettings().setUseWideViewPort(true); 
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		webView.requestFocus();		
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				Log.e("tag", "url " + url);
				// the close page ends this activity
				if (url.compareTo("http://contact-service.example/Contact/Close") == 0) {
					finish();
				} 
				// Loading the URL here and returning true keeps every navigation, the close page
				// included, inside this WebView instead of handing it to another app.
				view.loadUrl(url); 
				return true;
			}
		});
		webView.loadUrl(loadurl);
		layout_base.addView(webView);
		setContentView(layout_base); 
	}
 
}
