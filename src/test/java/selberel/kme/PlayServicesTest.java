/*
 * Robolectric tests of how the engine activity handles ads, GPS location and Play services
 * connection failures. Each test drives the main looper through idle() or single tasks and then
 * checks views, the sound pool's recorded calls, or the call log from kme(). The helpers reduce
 * that log to ad events, fetch the banner view, and read the last call on the effects pool.
 */
package selberel.kme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayServicesTest extends EngineTestBase
{
	/**
	 * Only log entries with the Advertisement.Event prefix are kept. substring(19) drops that
	 * 19-character prefix, so "Advertisement.EventOnAdOpened()" becomes "OnAdOpened()".
	 */
	private static List<String> adEvents()
	{
		List<String> events = new ArrayList<String>();
		for (String call : kme())
			if (call.startsWith("Advertisement.Event"))
				events.add(call.substring(19));
		return events;
	}

	/**
	 * idle() lets the AdView stub's posted onAdLoaded run. The banner is taken as the content
	 * view's last child, so the cast fails if anything is added after it.
	 */
	private AdView banner()
	{
		Advertisement.RequestBannerAd();
		idle();
		ViewGroup content = engine.findViewById(android.R.id.content);
		return (AdView) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * The call list comes from the DeviceShadows.Pool shadow of the effects pool, and get throws
	 * if no call has been recorded yet.
	 */
	private static String lastSoundCall()
	{
		List<String> calls = ((DeviceShadows.Pool) Shadow.extract(SoundManager.instanceOf.sounds)).calls;
		return calls.get(calls.size() - 1);
	}

	@Test
	public void interstitialPausesSoundAndHidesTheBannerWhileOpen()
	{
		AdView banner = banner();
		Advertisement.RequestInterstitialAd();
		idle();
		Advertisement.ShowInterstitialAd();
		// Running single tasks instead of idle() stops between the opened and closed callbacks
		// that the interstitial stub posts separately. This lets the paused, hidden state be
		// checked before the close undoes it.
		shadowOf(getMainLooper()).runOneTask();
		shadowOf(getMainLooper()).runOneTask();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals("autoPause", lastSoundCall());
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("autoResume", lastSoundCall());
		// The events must arrive in exactly this order: banner load, interstitial load, open,
		// close.
		assertEquals(List.of("BannerAdLoaded()", "OnAdSucceedToLoaded()", "OnAdOpened()", "OnAdClosed()"), adEvents());
	}

	@Test
	public void showBeforeLoadReportsFailure()
	{
		Advertisement.ShowInterstitialAd();
		idle();
		// Showing with nothing loaded must produce exactly one failure event and no open.
		assertEquals(List.of("OnAdFailedToLoad(-2)"), adEvents());
	}

	@Test
	public void bannerSitsTopLeftAndHidesOnRequest()
	{
		AdView banner = banner();
		assertEquals(0, banner.getLeft());
		assertEquals(0, banner.getTop());
		assertEquals(List.of("BannerAdLoaded()"), adEvents());
		Advertisement.ChangeBannerState(true);
		idle();
		assertEquals(View.GONE, banner.getVisibility());
		Advertisement.ChangeBannerState(false);
		idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void connectsAndPassesGpsFixesToTheGame()
	{
		// Setup has already run the GoogleApiClient stub's posted onConnected.
		assertTrue(engine.mGoogleApiClient.isConnected());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		// The LocationClient stub takes GPS fixes from LocationManager, so a simulated fix reaches
		// the engine once idle() delivers it.
		shadowOf((LocationManager) engine.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertTrue(kme().contains("MobileEngine.nativeLocationChanged(48.85, 2.35)"));
	}

	@Test
	public void gpsOffOffersTheLocationSettings()
	{
		LocationManager manager = (LocationManager) engine.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Pausing and resuming re-runs the resume-time GPS check with the provider now off.
		controller.pause().resume();
		assertFalse(MobileEngine.bGPSActive);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(engine).getNextStartedActivity().getAction());
	}

	@Test
	public void failedConnectionStartsItsResolution()
	{
		PendingIntent fix = PendingIntent.getActivity(engine, 0, new Intent("update"), PendingIntent.FLAG_IMMUTABLE);
		engine.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, fix));
		assertEquals(8001, shadowOf(engine).getLastIntentSenderRequest().requestCode);
	}
}
