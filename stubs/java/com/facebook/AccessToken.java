// Stand-in for the Facebook SDK's AccessToken: a token string and its permissions.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	final String token;
	final List<String> permissions;

	private AccessToken(String t, List<String> p) { token = t; permissions = p; }

	public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh, AccessTokenSource source, List<String> permissions) {
		return new AccessToken(token, permissions);
	}
}
