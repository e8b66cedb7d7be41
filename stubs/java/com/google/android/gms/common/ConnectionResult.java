// Stand-in for Play services' ConnectionResult: an error code and the PendingIntent that resolves it, if any.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0, SERVICE_MISSING = 1, SERVICE_VERSION_UPDATE_REQUIRED = 2,
			SERVICE_DISABLED = 3, SERVICE_INVALID = 9;
	private final int code;
	private final PendingIntent resolution;

	public ConnectionResult(int code, PendingIntent resolution) {
		this.code = code;
		this.resolution = resolution;
	}
	public boolean hasResolution() { return resolution != null; }
	public int getErrorCode() { return code; }

	public void startResolutionForResult(Activity a, int requestCode) throws IntentSender.SendIntentException {
		// With no resolution this throws NullPointerException, whereas Play services returns
		// without starting anything.
		a.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}
}
