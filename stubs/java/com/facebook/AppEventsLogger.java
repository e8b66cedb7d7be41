// Stand-in for the Facebook SDK's AppEventsLogger: app events go nowhere here.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
	public static void activateApp(Context c) {}
	public static void deactivateApp(Context c) {}
}
