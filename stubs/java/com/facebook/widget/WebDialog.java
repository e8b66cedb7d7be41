// Stand-in for the Facebook SDK's WebDialog: no web page here, so show() completes with the dialog's parameters on the main thread.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private static FacebookException failError;
	private final Bundle params;
	private final OnCompleteListener listener;

	WebDialog(Bundle p, OnCompleteListener l) { params = p; listener = l; }

	/** Test hook: the next dialog shown ends with this error. */
	public static void failNextDialog(FacebookException e) { failError = e; }

	public void show() {
		FacebookException e = failError;
		failError = null;
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(e == null ? params : null, e));
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Bundle params;
		private OnCompleteListener listener;
		Builder(Bundle p) { params = p; }
		public Builder setOnCompleteListener(OnCompleteListener l) { listener = l; return this; }
		public WebDialog build() { return new WebDialog(params, listener); }
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context c, Session s, Bundle p) { super(p); }
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context c, Session s, Bundle p) { super(p); }
	}
}
