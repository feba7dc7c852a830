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

	WebView NPToolWebView;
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
		
		final String loadurl = this.getIntent().getStringExtra("url");		
		NPToolWebView = new WebView(this);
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
		NPToolWebView.setLayoutParams(webviewparams);			
		NPToolWebView.setKeepScreenOn(true);
		NPToolWebView.getSettings().setAllowFileAccess(true); 
		NPToolWebView.getSettings().setAllowContentAccess(true);
		NPToolWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		NPToolWebView.getSettings().setUseWideViewPort(true); 
		NPToolWebView.getSettings().setLoadWithOverviewMode(true);
		NPToolWebView.getSettings().setJavaScriptEnabled(true);
		NPToolWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		NPToolWebView.setScrollbarFadingEnabled(false);
		NPToolWebView.requestFocus();		
		NPToolWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) { 
				Log.e("tag", "url " + url);
				// the close page ends this activity
				if (url.compareTo("http://contact-service.example/Contact/Close") == 0) {
					finish();
				} 
				view.loadUrl(url); 
				return true;
			}
		});
		NPToolWebView.loadUrl(loadurl);
		layout_base.addView(NPToolWebView);
		setContentView(layout_base); 
	}
 
}
