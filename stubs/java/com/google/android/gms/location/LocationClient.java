// Stand-in for Play services' LocationClient: hands GPS fixes from Android's LocationManager to the listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.GooglePlayServicesClient;
import java.util.HashMap;
import java.util.Map;

public class LocationClient {
	private final Handler h = new Handler(Looper.getMainLooper());
	private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();
	private final LocationManager lm;
	private final Runnable done;
	private boolean connected;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks cb,
			GooglePlayServicesClient.OnConnectionFailedListener failed) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		done = () -> { connected = true; cb.onConnected(null); };
	}
	public void connect() { if (!connected) { h.removeCallbacks(done); h.post(done); } }
	public boolean isConnected() { return connected; }

	public void disconnect() {
		h.removeCallbacks(done);
		connected = false;
		for (android.location.LocationListener a : updates.values())
			lm.removeUpdates(a);
		updates.clear();
	}

	// The same listener keeps its adapter, so the LocationManager replaces its earlier request.
	public void requestLocationUpdates(LocationRequest request, LocationListener l) {
		// Fixes come only from LocationManager's GPS provider with no minimum distance, and
		// priority and fastest interval play no part.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
				updates.computeIfAbsent(l, k -> k::onLocationChanged), Looper.getMainLooper());
	}
}
