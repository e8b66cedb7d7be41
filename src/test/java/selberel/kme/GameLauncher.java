package selberel.kme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.android.vending.billing.InAppBillingService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: `mvn -q test -Dtest=GameLauncher` launches MobileEngine under Robolectric and plays
 * only the device's part: an accelerometer, location granted, the billing stand-in bound, and the
 * GL thread's calls to the renderer. It prints the log to standard output and never destroys the
 * activity (onDestroy ends the JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher
{
	/** MobileEngine created on a device that plays media, with the user's grants, before its 300 ms initialisation. */
	static ActivityController<MobileEngine> create()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				new InAppBillingService().onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		return Robolectric.buildActivity(MobileEngine.class).setup();
	}

	/** The renderer that the GL thread would call. */
	static KMERenderer renderer(MobileEngine engine)
	{
		return ReflectionHelpers.getField(engine.findViewById(21), "mRenderer");
	}

	static void idle(long ms)
	{
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** MobileEngine initialised, with its first surface created, sized and drawn. */
	static ActivityController<MobileEngine> start()
	{
		ActivityController<MobileEngine> engine = create();
		idle(300);
		KMERenderer renderer = renderer(engine.get());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1280, 736);
		for (int frame = 0; frame < 3; frame++)
			renderer.onDrawFrame(null);
		shadowOf(getMainLooper()).idle();
		return engine;
	}

	@Test
	public void launch()
	{
		ShadowLog.stream = System.out;
		start();
		idle(2000);
	}
}
