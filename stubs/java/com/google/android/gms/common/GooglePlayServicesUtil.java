// Stand-in for Google Play services' GooglePlayServicesUtil: answers from the system property
// "stubs.gms.available": SUCCESS unless it is "false", then SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return "false".equalsIgnoreCase(System.getProperty("stubs.gms.available"))
				? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
	}
}
