// Stand-in for the Facebook SDK's Settings: nothing reads the app id here.
package com.facebook;

public class Settings {
	public static void setApplicationId(String id) {}
}
