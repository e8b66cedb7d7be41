// Stand-in for Play services' LocationRequest: only the interval is handed on, to the GPS provider.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	private long interval;

	public static LocationRequest create() { return new LocationRequest(); }
	public void setPriority(int priority) {}
	public void setInterval(long millis) { interval = millis; }
	public void setFastestInterval(long millis) {}
	public long getInterval() { return interval; }
}
