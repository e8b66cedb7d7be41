/*
 * Checks that a launcher-style start leaves the engine initialized, with the renderer surface view
 * first in the content view, an ImageView last, a view with id 21 present, and each native setup
 * call in the kme() log.
 */
package selberel.kme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

public class StartTest extends EngineTestBase
{
	@Test
	public void startsAsTheLauncherStartsIt()
	{
		assertTrue(engine.IsInitialized());
		ViewGroup content = engine.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof KMERendererSurfaceView);
		assertNotNull(content.findViewById(21));
		assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof ImageView);
		String log = String.join("\n", kme());
		// Passing the call as the assertion message names whichever setup call is missing.
		for (String call : new String[] { "MobileEngine.nativeInit(", "Assets.SetAssetManager(",
				"MobileEngine.nativeInternalSaveLocation(", "GameInterface.InitGame()", "KMERenderer.nativeRender()" })
			assertTrue(call, log.contains(call));
	}
}
