// Stand-in for Google Play services' advertising-id client (an ad service, not rebuilt here).
// It answers as a device without Google Play does; it is compiled with the library but kept
// out of its jar, so an app's real Play services take its place.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {

	public static Info getAdvertisingIdInfo(Context context) throws IOException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		throw new GooglePlayServicesNotAvailableException();
	}

	public static final class Info {
		private String id;

		public String getId() {
			return id;
		}
	}
}
