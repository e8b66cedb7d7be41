// Stand-in for Play services' AdListener: ad events, each ignored unless overridden.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdOpened() {}
	public void onAdClosed() {}
	public void onAdLeftApplication() {}
}
