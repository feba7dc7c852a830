package com.aldatia.niceplaytoollist;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NPToolHttpGetTest {

	private String get(String url) throws Exception {
		List<String> data = new ArrayList<String>();
		NPToolHttpGet task = new NPToolHttpGet();
		task.sethandler(new Handler(Looper.getMainLooper(), msg -> data.add(msg.getData().getString("data"))));
		task.execute(url);
		Loopback.await(() -> !data.isEmpty());
		return data.get(0);
	}

	@Test
	public void bodyReachesHandlerAsData() throws Exception {
		HttpServer server = Loopback.serve("/menu", "application/json", "{\"menu\":[1,2]}".getBytes(StandardCharsets.UTF_8));
		try {
			assertEquals("{\"menu\":[1,2]}", get(Loopback.url(server, "/menu")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedRequestGivesEmptyData() throws Exception {
		assertEquals("", get("http://127.0.0.1:" + Loopback.closedPort() + "/menu"));
	}
}
