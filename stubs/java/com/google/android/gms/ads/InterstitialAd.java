// Stand-in for Play services' InterstitialAd: loads on the main thread; show, having no ad, reports opened then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler h = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {}
	public void setAdUnitId(String id) {}
	public void setAdListener(AdListener l) { listener = l; }
	public boolean isLoaded() { return loaded; }

	public void loadAd(AdRequest request) {
		AdListener l = listener;
		h.post(() -> { loaded = true; l.onAdLoaded(); });
	}

	public void show() {
		loaded = false;
		h.post(listener::onAdOpened);
		h.post(listener::onAdClosed);
	}
}
