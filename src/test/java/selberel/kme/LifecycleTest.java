/*
 * Checks how MobileEngine and its renderer follow the app lifecycle: graphics start only after the
 * deferred initialisation, and later surfaces reload assets without restarting the game. It also
 * checks pause and resume reaching the game and its music, back, battery and memory alerts, and
 * the confirmed exit.
 */
package selberel.kme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class LifecycleTest extends EngineTestBase
{
	private static int count(String call)
	{
		return Collections.frequency(kme(), call);
	}

	@Test
	public void rendersOnceInitialisedAndReloadsOnLaterSurfaces()
	{
		// Clearing the log drops the calls of the engine started before each test, so the counts
		// cover only this engine.
		ShadowLog.clear();
		KMERenderer renderer = GameLauncher.renderer(GameLauncher.create().get());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		// The first frame comes before the 300 ms initialisation, so no graphics setup is expected
		// yet.
		assertEquals(0, count("KMERenderer.nativeInitGraphics()"));
		idle(300);
		// Passing the initialisation time alone is not enough. Setup happens on the next drawn
		// frame, together with the pending 800x480 resize and a single render.
		assertEquals(0, count("KMERenderer.nativeInitGraphics()"));
		renderer.onDrawFrame(null);
		assertEquals(1, count("KMERenderer.nativeInitGraphics()"));
		assertEquals(1, count("KMERenderer.nativeResize(800, 480)"));
		assertEquals(1, count("KMERenderer.nativeRender()"));
		assertEquals(1, count("GameInterface.InitGame()"));
		// A later surface reloads the graphic assets and sets up graphics a second time, but the
		// game is initialised only once.
		renderer.onSurfaceCreated(null, null);
		assertEquals(1, count("GameInterface.nativeReloadGraphicAssets()"));
		assertEquals(2, count("KMERenderer.nativeInitGraphics()"));
		assertEquals(1, count("GameInterface.InitGame()"));
	}

	@Test
	public void resizesOnlyAfterTheDeferredSurfaceSetup()
	{
		ShadowLog.clear();
		KMERenderer renderer = GameLauncher.renderer(GameLauncher.create().get());
		renderer.onSurfaceCreated(null, null);
		idle(300);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		int setup = kme().indexOf("KMERenderer.nativeInitGraphics()");
		// Even when the size arrives after the initialisation delay, the resize must follow
		// graphics setup.
		assertTrue(setup >= 0 && setup < kme().indexOf("KMERenderer.nativeResize(800, 480)"));
	}

	@Test
	public void pausesAndResumesTheGameAndItsSound()
	{
		SoundManager.PlayMusic("theme");
		idle();
		controller.pause();
		assertEquals(1, count("MobileEngine.nativeOnPause()"));
		assertFalse(SoundManager.instanceOf.musicMP.isPlaying());
		controller.resume();
		assertEquals(1, count("MobileEngine.nativeOnResume()"));
		assertTrue(SoundManager.instanceOf.musicMP.isPlaying());
		// arg1 of 1 asks for a pause and arg1 of 0 for a resume, and each is expected exactly
		// once.
		Message.obtain(GameInterface.PauseHandler, 0, 1, 0).sendToTarget();
		Message.obtain(GameInterface.PauseHandler, 0, 0, 0).sendToTarget();
		idle();
		assertEquals(1, count("GameInterface.nativePause(true)"));
		assertEquals(1, count("GameInterface.nativePause(false)"));
	}

	@Test
	public void backKeyBatteryLowAndLowMemoryReachTheGame()
	{
		engine.onBackPressed();
		assertEquals(1, count("GameInterface.nativeBack()"));
		engine.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		idle();
		engine.onLowMemory();
		// A battery-low broadcast and a low-memory callback both raise the battery alert, giving
		// 2.
		assertEquals(2, count("GameInterface.nativeBatteryAlert()"));
	}

	@Test
	public void exitAsksFirst()
	{
		MobileEngine.DoExitApp();
		idle();
		// Declining leaves the activity running and the game intact.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(engine.isFinishing());
		assertEquals(0, count("GameInterface.nativeDestroyGame()"));
		MobileEngine.DoExitApp();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming destroys the game once, releases the sound pool and finishes the activity.
		assertEquals(1, count("GameInterface.nativeDestroyGame()"));
		assertNull(SoundManager.instanceOf.sounds);
		assertTrue(engine.isFinishing());
	}
}
