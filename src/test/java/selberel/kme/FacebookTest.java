/*
 * Runs sign-in, logout, timeline posts and invites through the static entry points of
 * FacebookManager. It compares the native events each run logs against expected strings built by
 * fb(). Dialog cancellations count as success, while other dialog or session errors are reported
 * with the exception's hashCode and leave the session closed.
 */
package selberel.kme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.List;

import org.junit.Test;

/** Facebook sign-in, posts and invites through FacebookManager's static entry points. */
public class FacebookTest extends EngineTestBase
{
	/** The native calls made while r runs and the main looper idles. */
	static List<String> during(Runnable r)
	{
		// Only calls logged after this count are returned, so events from the launch or earlier
		// runs are left out.
		int n = kme().size();
		r.run();
		idle();
		List<String> calls = kme();
		return calls.subList(n, calls.size());
	}

	static String fb(String event, Object error)
	{
		// An empty error argument stands for an event without an error, giving for example
		// "FacebookManager.EventReady()".
		return "FacebookManager." + event + "(" + error + ")";
	}

	@Test
	public void freshSessionIsReady()
	{
		List<String> calls = during(FacebookManager::CheckInitialStatus);
		assertTrue(calls.contains(fb("EventReady", "")));
		assertFalse(calls.contains(fb("EventUserLoggedIn", "")));
	}

	@Test
	public void loginGrantsPublishThenLogout()
	{
		assertTrue(during(FacebookManager::Login).contains(fb("EventUserLoggedIn", "")));
		// Login is expected to leave publish_actions granted on the active session.
		assertTrue(Session.getActiveSession().isPermissionGranted("publish_actions"));
		assertTrue(during(FacebookManager::Logout).contains(fb("EventUserLoggedOut", "")));
		assertTrue(Session.getActiveSession().isClosed());
	}

	@Test
	public void keptTokenSignsInSilently()
	{
		during(FacebookManager::Login);
		// Starting again after a login must find the token loaded, so CheckInitialStatus reports a
		// login without calling Login.
		GameLauncher.start(); // the app starts again
		assertEquals(SessionState.CREATED_TOKEN_LOADED, Session.getActiveSession().getState());
		List<String> calls = during(FacebookManager::CheckInitialStatus);
		assertTrue(calls.contains(fb("EventUserLoggedIn", "")));
	}

	@Test
	public void postAndInviteSucceed()
	{
		assertTrue(during(FacebookManager::SendTimelinePost).contains(fb("EventUserPostedSuccess", "")));
		assertTrue(during(FacebookManager::SendInviteReminder).contains(fb("EventUserInviteSuccess", "")));
	}

	/** A cancelled dialog counts as success; any other error reports Failed with its hashCode. */
	static void dialogErrors(Runnable send, String event)
	{
		WebDialog.failNextDialog(new FacebookOperationCanceledException());
		assertTrue(during(send).contains(fb(event + "Success", "")));
		FacebookException error = new FacebookException();
		WebDialog.failNextDialog(error);
		// The Failed event carries the exception's hashCode, so the test compares against that
		// same instance.
		assertTrue(during(send).contains(fb(event + "Failed", error.hashCode())));
	}

	@Test
	public void dialogCancelIsSuccessOtherErrorsFail()
	{
		dialogErrors(FacebookManager::SendTimelinePost, "EventUserPosted");
		dialogErrors(FacebookManager::SendInviteReminder, "EventUserInvite");
	}

	@Test
	public void failedSessionChangeReportsByState()
	{
		// Each session state that ends a login in error maps to its own event. In every case, no
		// login is reported and the session ends closed.
		Object[][] cases = { { SessionState.CLOSED_LOGIN_FAILED, "EventUserLoginFailed" },
				{ SessionState.CLOSED, "EventUserLoggedOutWithError" },
				{ SessionState.OPENING, "EventUnknownSessionError" } };
		for (Object[] c : cases) {
			FacebookException error = new FacebookException();
			Session.failNextStateChange((SessionState) c[0], error);
			List<String> calls = during(FacebookManager::Login);
			assertTrue(calls.toString(), calls.contains(fb((String) c[1], error.hashCode())));
			assertFalse(calls.contains(fb("EventUserLoggedIn", "")));
			assertTrue(Session.getActiveSession().isClosed());
		}
	}
}
