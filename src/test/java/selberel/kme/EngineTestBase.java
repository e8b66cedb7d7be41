package selberel.kme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each test starts MobileEngine as the launcher does and reads what the engine stand-in logged. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase
{
	protected ActivityController<MobileEngine> controller;
	protected MobileEngine engine;

	@Before
	public void launch()
	{
		controller = GameLauncher.start();
		engine = controller.get();
	}

	/** The calls into native code, in order, as "Class.method(arguments)". */
	protected static List<String> kme()
	{
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KME"))
			calls.add(item.msg);
		return calls;
	}

	protected static void idle()
	{
		shadowOf(getMainLooper()).idle();
	}

	protected static void idle(long ms)
	{
		GameLauncher.idle(ms);
	}
}
