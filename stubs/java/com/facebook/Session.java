// Stand-in for the Facebook SDK's Session (v3): signs in at once, keeps the token in SharedPreferences, reports each state change on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	private static Session active;
	private static SessionState failState;
	private static Exception failError;
	private final SharedPreferences prefs;
	private final String appId;
	private SessionState state;
	private String token;
	private final List<String> permissions = new ArrayList<>();
	private StatusCallback callback;

	private Session(Context c, String id) {
		prefs = c.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
		appId = id;
		token = prefs.getString(id, null);
		state = token == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	/** Test hook: the next state change of any session ends in state s with exception e. */
	public static void failNextStateChange(SessionState s, Exception e) { failState = s; failError = e; }

	public static Session getActiveSession() { return active; }
	public static void setActiveSession(Session s) { active = s; }
	public String getApplicationId() { return appId; }
	public String getAccessToken() { return token; }
	public SessionState getState() { return state; }
	public boolean isOpened() { return state.isOpened(); }
	public boolean isClosed() { return state.isClosed(); }
	public boolean isPermissionGranted(String p) { return permissions.contains(p); }
	/**
	 * This ignores the result and returns false, while the SDK's Session finishes a pending login
	 * from it.
	 */
	public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) { return false; }

	public void openForRead(OpenRequest r) {
		callback = r.callback;
		// This signs in at once without showing a login, reusing any saved token or else a random
		// UUID. It goes straight to OPENED, whereas the SDK passes through OPENING first.
		signIn(token != null ? token : UUID.randomUUID().toString(), r.permissions);
	}

	public void open(AccessToken t, StatusCallback cb) {
		callback = cb;
		signIn(t.token, t.permissions);
	}

	private void signIn(String t, List<String> p) {
		token = t;
		if (p != null) permissions.addAll(p);
		change(SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest r) {
		permissions.addAll(r.permissions);
		change(SessionState.OPENED_TOKEN_UPDATED);
	}

	public void close() { change(SessionState.CLOSED); }

	public void closeAndClearTokenInformation() {
		token = null;
		permissions.clear();
		prefs.edit().remove(appId).apply();
		change(SessionState.CLOSED);
	}

	private void change(SessionState s) {
		Exception e = failError;
		if (e != null) { s = failState; failError = null; }
		if (s == state && e == null) return;
		state = s;
		if (s.isOpened()) prefs.edit().putString(appId, token).apply();
		StatusCallback cb = callback;
		SessionState st = s;
		if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.call(this, st, e));
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;
		private String id;
		public Builder(Context c) { context = c; }
		public Builder setApplicationId(String i) { id = i; return this; }
		public Session build() { return new Session(context, id); }
	}

	public static class OpenRequest {
		StatusCallback callback;
		List<String> permissions;
		public OpenRequest(Activity a) {}
		public OpenRequest setCallback(StatusCallback cb) { callback = cb; return this; }
		public void setPermissions(List<String> p) { permissions = p; }
		public void setDefaultAudience(SessionDefaultAudience a) {}
		public void setLoginBehavior(SessionLoginBehavior b) {}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		public NewPermissionsRequest(Activity a, List<String> p) { permissions = p; }
	}
}
