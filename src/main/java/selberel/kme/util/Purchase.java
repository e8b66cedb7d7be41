// A verified in-app purchase, read from the billing service's purchase data json.
package selberel.kme.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	final String mSku, mToken;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
}
