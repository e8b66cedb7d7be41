/*
 * Tests that TouchableWrapper offers each touch to its context, which must implement
 * MapTouchEvent, before its children. Children get only what the host declines, and a context
 * without the interface is refused.
 */
package selberel.kme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchableWrapperTest
{
	private final List<String> seen = new ArrayList<String>();

	private class Host extends ContextWrapper implements TouchableWrapper.MapTouchEvent
	{
		Host()
		{
			super(RuntimeEnvironment.getApplication());
		}

		public boolean onMapTouchEvent(MotionEvent ev)
		{
			seen.add("host " + ev.getAction());
			// The host consumes only moves, so downs and ups fall through to the child.
			return ev.getAction() == MotionEvent.ACTION_MOVE;
		}
	}

	@Test
	public void theHostGetsEachTouchFirstAndChildrenWhatItDeclines()
	{
		TouchableWrapper wrapper = new TouchableWrapper(new Host());
		View child = new View(wrapper.getContext());
		child.setOnTouchListener((v, ev) -> seen.add("child " + ev.getAction()));
		wrapper.addView(child);
		// Both views are laid out so that the touch at 10,10 lands inside the child.
		wrapper.layout(0, 0, 100, 100);
		child.layout(0, 0, 100, 100);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
		// Action codes are MotionEvent's 0 for down, 2 for move and 1 for up. The move the host
		// took never reaches the child.
		assertEquals(List.of("host 0", "child 0", "host 2", "host 1", "child 1"), seen);
	}

	@Test
	public void aContextWithoutMapTouchEventIsRefused()
	{
		Context plain = RuntimeEnvironment.getApplication();
		// The message is the context's toString followed by " must implement MapTouchEvent".
		assertEquals(plain + " must implement MapTouchEvent",
				assertThrows(ClassCastException.class, () -> new TouchableWrapper(plain)).getMessage());
	}
}
