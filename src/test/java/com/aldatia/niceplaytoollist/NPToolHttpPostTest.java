package com.aldatia.niceplaytoollist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import memberapi.MemberApiStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NPToolHttpPostTest {

	private Activity activity;
	private final SSLSocketFactory defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final List<Object[]> events = new ArrayList<Object[]>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		NPToolHttpPost.AppID = "app";
		NPToolHttpPost.AppKey = "key";
	}

	@After
	public void tearDown() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls);
	}

	/** The login as a game makes it, with the member API reached through the JVM's HTTPS proxy settings. */
	private Object[] login(int proxyPort) throws Exception {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(proxyPort));
		NPToolHttpPost post = new NPToolHttpPost(activity);
		post.setToolHttpListener((eventID, message, data) -> events.add(new Object[] { eventID, message, data }));
		post.toolHttpConnection(activity, "openid", "channel", "uid");
		Loopback.await(() -> !events.isEmpty());
		return events.remove(0);
	}

	@Test
	public void loginPostsSignedFormToMemberApi() throws Exception {
		MemberApiStandIn server = MemberApiStandIn.start(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
		try {
			// only a TLS connection to the API's host reaches the stand-in
			Object[] event = login(server.proxyPort());
			assertEquals(1, event[0]);
			assertEquals("連線回傳", event[1]);
			JSONObject body = new JSONObject((String) event[2]);
			assertEquals("app", body.getString("AppID"));
			assertEquals("1", body.getString("OSType"));
			assertEquals("openid", body.getString("OpenID"));
			assertEquals("channel", body.getString("OpenIDChannel"));
			assertEquals("uid", body.getString("NPUID"));
			assertEquals("None_advertising", body.getString("DeviceID"));
			// MD5 of npGameUID + AppKey + package name + AppID + AppKey
			assertEquals("org.robolectric.default", body.getString("PackageName"));
			assertEquals("5adf0ebf2ef235ca69b8df5c5fcd6858", body.getString("sign"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void errorPaths() throws Exception {
		int closedPort = Loopback.closedPort();
		assertEquals(-1000, login(closedPort)[0]);

		NPToolHttpPost.AppKey = "";
		assertEquals(-501, login(closedPort)[0]);
		NPToolHttpPost.AppKey = "key";

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(-500, login(closedPort)[0]);
	}
}
