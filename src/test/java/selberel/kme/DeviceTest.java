/*
 * Feeds device input into a launched MobileEngine (accelerometer events, connectivity broadcasts,
 * vibration, splash changes, native heap figures and activity results) and checks the native calls
 * or device state each one produces.
 */
package selberel.kme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.ViewGroup;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;

public class DeviceTest extends EngineTestBase
{
	@Test
	public void accelerometerReadingsReachTheEngineInG()
	{
		SensorManager sensors = (SensorManager) engine.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
				new float[] { SensorManager.GRAVITY_EARTH, 0, -SensorManager.GRAVITY_EARTH / 2 }).build());
		// Readings are expected in units of standard gravity. GRAVITY_EARTH gives 1 and minus half
		// of it gives -0.5.
		assertTrue(kme().contains("Accelerometer.queueAccelerometerData(1, 0, -0.5)"));
	}

	@Test
	public void startsOnADeviceWithoutAnAccelerometer()
	{
		// create() returns before the 300 ms initialisation, so the accelerometer is removed
		// first, and the second engine must still initialise.
		MobileEngine second = GameLauncher.create().get();
		SensorManager sensors = (SensorManager) engine.getSystemService(Context.SENSOR_SERVICE);
		for (Sensor accelerometer : sensors.getSensorList(Sensor.TYPE_ACCELEROMETER))
			shadowOf(sensors).removeSensor(accelerometer);
		idle(300);
		assertTrue(second.IsInitialized());
	}

	@Test
	public void networkChangesReportUpOrDown()
	{
		MobileEngine.CreateNetworkReceiver();
		// Registering twice must still yield exactly one true event for a single broadcast.
		MobileEngine.CreateNetworkReceiver();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		engine.sendBroadcast(change);
		idle();
		assertEquals(1, Collections.frequency(kme(), "NetworkListener.onNetworkStatusChanged(true)"));
		// Marking every network disconnected makes the next broadcast report false.
		for (NetworkInfo network : ((ConnectivityManager) engine.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		engine.sendBroadcast(change);
		idle();
		assertTrue(kme().contains("NetworkListener.onNetworkStatusChanged(false)"));
	}

	@Test
	public void vibratesAndShowsAndHidesTheSplash()
	{
		MobileEngine.Vibrate();
		// One vibration lasts 100 ms.
		assertEquals(100, shadowOf((Vibrator) engine.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ViewGroup content = engine.findViewById(android.R.id.content);
		int views = content.getChildCount();
		MobileEngine.HideSplash();
		// Hiding the splash removes one child from the content view, and showing it adds one back.
		assertEquals(views - 1, content.getChildCount());
		MobileEngine.ShowSplash();
		assertEquals(views, content.getChildCount());
	}

	@Test
	public void logsNativeHeapFiguresOnlyWhenTheyChange()
	{
		DeviceShadows.Heap.size = 4096000;
		MemoryTracker.LogMemory("first");
		MemoryTracker.LogMemory("same");
		DeviceShadows.Heap.free = 1000;
		MemoryTracker.LogMemory("freed");
		assertEquals(4, ShadowLog.getLogsForTag("Memory").size());
		// 4096000 bytes reads as 4096.0K and 1000 as 1.0K, so sizes are divided by 1000. Four
		// Memory entries are expected, with the heap change at index 0 and the free change at
		// index 2, and the unchanged call adds none.
		assertEquals("Native Heap Changed 4096.0K To 4096.0K", ShadowLog.getLogsForTag("Memory").get(0).msg);
		assertEquals("Native Free Heap Changed 1.0K To 1.0K", ShadowLog.getLogsForTag("Memory").get(2).msg);
	}

	@Test
	public void activityResultsReachTheEngine()
	{
		engine.onActivityResult(5, Activity.RESULT_OK, null);
		// -1 is Activity.RESULT_OK, and a null Intent is passed on as null.
		assertTrue(kme().contains("MobileEngine.nativeOnActivityResult(" + engine + ", 5, -1, null)"));
	}
}
