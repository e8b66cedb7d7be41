// Stand-in for Play services' Games: the API and scope tokens a GoogleApiClient.Builder takes.
package com.google.android.gms.games;

public final class Games {
	public static final Object API = new Object(), SCOPE_GAMES = new Object();
}
