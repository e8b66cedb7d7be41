// Stand-in for the Play billing service: answers unpaid (nothing owned, every purchase cancelled);
// only a test's own addOwnedPurchase call makes an item owned, in the service bound last.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService extends Service {
	static List<String[]> sOwned = new ArrayList<String[]>(); // {sku, data, signature, token}

	/** For tests only: the service bound last owns this purchase. */
	public static void addOwnedPurchase(String sku, String data, String signature) throws JSONException {
		sOwned.add(new String[] { sku, data, signature, new JSONObject(data).getString("purchaseToken") });
	}

	@Override
	public IBinder onBind(Intent intent) {
		final List<String[]> owned = sOwned = new ArrayList<String[]>();
		return new IInAppBillingService.Stub() {
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return apiVersion >= 3 ? 0 : 3;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 1);
				return b;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
				for (String[] p : owned) {
					skus.add(p[0]);
					data.add(p[1]);
					sigs.add(p[2]);
				}
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 0);
				b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
				return b;
			}

			public int consumePurchase(int apiVersion, String packageName, String token) {
				for (String[] p : owned)
					if (p[3].equals(token)) {
						owned.remove(p);
						return 0;
					}
				return 8;
			}
		};
	}
}
