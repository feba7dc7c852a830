package com.aldatia.niceplaytoollist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NPToolImageButtonTest {

	private Activity activity;
	private HttpServer iconServer;
	private final List<Integer> menuMessages = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// a 270 x 135 icon, served as plain bytes so that the JVM hands back a stream
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(270, 135, BufferedImage.TYPE_INT_RGB), "png", png);
		iconServer = Loopback.serve("/icon.bin", "application/octet-stream", png.toByteArray());
	}

	@After
	public void tearDown() {
		iconServer.stop(0);
	}

	/** A tool bar button of 90 px icon height, clicked once its icon has loaded. */
	private Intent click(int type, String actionUrl) throws Exception {
		NPButtonAction action = new NPButtonAction(type, Loopback.url(iconServer, "/icon.bin"), actionUrl,
				"app", "acc", "pwd", "apikey");
		Handler menu = new Handler(Looper.getMainLooper(), msg -> menuMessages.add(msg.what));
		LinearLayout toolbar = new LinearLayout(activity);
		NPToolImageButton button = new NPToolImageButton(activity, 5, 90, 100, action, menu);
		toolbar.addView(button);
		Loopback.await(() -> button.getLayoutParams().width == 180);
		button.getChildAt(0).performClick();
		Loopback.await(() -> !menuMessages.isEmpty());
		assertEquals(Integer.valueOf(1), menuMessages.get(0));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void inAppPageButtonOpensWebView() throws Exception {
		Intent started = click(1, "http://example.test/news");
		assertEquals(NPToolWebView.class.getName(), started.getComponent().getClassName());
		assertEquals("http://example.test/news", started.getStringExtra("url"));
	}

	@Test
	public void browserButtonFillsPlaceholders() throws Exception {
		Intent started = click(2, "http://example.test/go?a={0}&u={1}&p={2}&t={3}&s={4}");
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		Uri url = started.getData();
		assertEquals("app", url.getQueryParameter("a"));
		assertEquals("acc", url.getQueryParameter("u"));
		assertEquals("pwd", url.getQueryParameter("p"));
		String time = url.getQueryParameter("t");
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("apikeyappaccpwd" + time + "apikey").getBytes(StandardCharsets.US_ASCII));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), url.getQueryParameter("s"));
	}

	@Test
	public void brokenIconIsRetriedAFewTimesOnly() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		iconServer.createContext("/missing.png", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		NPButtonAction action = new NPButtonAction(1, Loopback.url(iconServer, "/missing.png"), "http://example.test/",
				"app", "acc", "pwd", "apikey");
		new NPToolImageButton(activity, 5, 90, 100, action, new Handler(Looper.getMainLooper()));
		Loopback.await(() -> requests.get() >= 4);
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(10);
		}
		// the first try and three more
		assertEquals(4, requests.get());
	}
}
