package com.aldatia.niceplaytoollist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h600dp-mdpi")
public class NPToolWebViewTest {

	@Test
	public void pageLoadsInsetAndClosesOnClosePage() {
		Intent intent = new Intent().putExtra("url", "http://example.test/start");
		NPToolWebView activity = Robolectric.buildActivity(NPToolWebView.class, intent).setup().get();
		WebView web = activity.webView;
		assertEquals("http://example.test/start", shadowOf(web).getLastLoadedUrl());

		// inset by 1/20 of the shorter side (400 px) on every edge
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) web.getLayoutParams();
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		assertEquals(20, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(360, params.width);
		assertEquals(height - 40, params.height);

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.test/next");
		assertEquals("http://example.test/next", shadowOf(web).getLastLoadedUrl());
		assertFalse(activity.isFinishing());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://contact-service.example/Contact/Close");
		assertTrue(activity.isFinishing());
	}
}
