// Stand-in for Play services' GoogleApiClient: connect reports onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private ConnectionCallbacks cb;

		public Builder(Context context) {}
		public Builder addConnectionCallbacks(ConnectionCallbacks c) { cb = c; return this; }
		/**
		 * The listener is dropped, so connecting never fails here, whereas Play services reports
		 * failures to it.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { return this; }
		public Builder addApi(Object api) { return this; }
		public Builder addScope(Object scope) { return this; }
		public Builder setViewForPopups(View v) { return this; }
		public GoogleApiClient build() { return new GoogleApiClient(cb); }
	}

	private final Handler h = new Handler(Looper.getMainLooper());
	private final Runnable done;
	private boolean connected;

	GoogleApiClient(ConnectionCallbacks cb) {
		done = () -> { connected = true; cb.onConnected(null); };
	}
	public void connect() { if (!connected) { h.removeCallbacks(done); h.post(done); } }
	public void disconnect() { h.removeCallbacks(done); connected = false; }
	public boolean isConnected() { return connected; }
}
