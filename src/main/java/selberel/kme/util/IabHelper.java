// In-app billing helper: binds the Play billing service (API 3) for setup, inventory query, purchase
// and consumption, and accepts a purchase only when its signature verifies with the app's key.
package selberel.kme.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Every other call reaches the service through mService, which is set only by a successful
 * startSetup. When it is null, those calls throw, and failure() reports UNAVAILABLE. Queries and
 * consumes are posted to the main looper, and each listener runs after end(), so mAsyncInProgress
 * is already updated when it is called.
 */
public class IabHelper {
	public static final String ITEM_TYPE_INAPP = "inapp";
	// Play billing response codes; negative ones are the helper's own
	public static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3;
	static final int HELPER_ERROR = -1001, BAD_RESPONSE = -1002, VERIFY_FAILED = -1003, PURCHASE_FAILED = -1006;

	/**
	 * True while mOps is above zero. For example, two begin() calls and one end() leave mOps at 1
	 * and this flag still true.
	 */
	public boolean mAsyncInProgress;
	int mOps;
	final Context mContext;
	final String mKey;
	final Handler mHandler = new Handler(Looper.getMainLooper());
	IInAppBillingService mService;
	/**
	 * The request code and listener of the one purchase awaiting its activity result.
	 * handleActivityResult matches against these and then clears the listener.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context keeps the service binding independent of the context object that
		// was passed in.
		mContext = ctx.getApplicationContext();
		mKey = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Starting at UNAVAILABLE means a null binder, for which asInterface yields null,
				// reports response 3.
				int r = UNAVAILABLE;
				try {
					if (mService != null)
						r = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					r = HELPER_ERROR;
				}
				// Clearing the service on any non-OK code makes later calls fail through failure()
				// as UNAVAILABLE rather than reaching an unsupported service.
				if (r != OK)
					mService = null;
				listener.onIabSetupFinished(new IabResult(r, r == OK ? "Setup successful" : "In-app billing v3 unavailable"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		boolean bound = false;
		try {
			bound = mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e("IabHelper", "Cannot bind billing service: " + e);
		}
		// When binding fails, the listener is called synchronously, before startSetup returns.
		if (!bound)
			listener.onIabSetupFinished(new IabResult(UNAVAILABLE, "Billing service unavailable"));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// begin() runs before posting, so mAsyncInProgress is already true when this method
		// returns.
		begin();
		mHandler.post(() -> {
			Inventory inv = new Inventory();
			IabResult r;
			try {
				r = queryPurchases(inv);
			} catch (Exception e) {
				r = failure(e);
			}
			end();
			// The inventory is handed over only on success. Otherwise the listener gets null.
			listener.onQueryInventoryFinished(r, r.isSuccess() ? inv : null);
		});
	}

	IabResult queryPurchases(Inventory inv) throws Exception {
		String token = null;
		// Purchases come in pages. Each response's continuation token requests the next page,
		// until the token is null or empty.
		do {
			Bundle b = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
			int r = response(b);
			if (r != OK)
				return new IabResult(r, "Error refreshing inventory");
			List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are parallel by index. One purchase that fails
			// verification fails the whole query and drops the purchases already added.
			for (int i = 0; i < data.size(); i++) {
				Purchase p = verify(data.get(i), sigs.get(i));
				if (p == null)
					return new IabResult(VERIFY_FAILED, "Purchase signature verification failed");
				inv.addPurchase(p);
			}
			token = b.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(token));
		return new IabResult(OK, "Inventory refreshed");
	}

	/**
	 * On an OK buy intent, the operation stays open and the listener is stored for
	 * handleActivityResult to end and call. Any error code or exception ends it here and reports a
	 * null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		begin();
		IabResult fail;
		try {
			Bundle b = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			int r = response(b);
			fail = new IabResult(r, "Unable to buy " + sku);
			if (r == OK) {
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				PendingIntent pi = b.getParcelable("BUY_INTENT");
				act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			fail = failure(e);
		}
		mPurchaseListener = null;
		end();
		listener.onIabPurchaseFinished(fail, null);
	}

	/**
	 * Returns false, touching nothing, for another request code or when no purchase is pending.
	 * For example, null data gives BAD_RESPONSE (-1002) and no purchase. RESULT_CANCELED with code
	 * 0 becomes USER_CANCELED (1), and any other non-OK result code with code 0 becomes
	 * PURCHASE_FAILED.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null)
			return false;
		// The listener is cleared before it runs, so a repeated result for the same request
		// returns false.
		mPurchaseListener = null;
		end();
		int r = response(data == null ? null : data.getExtras());
		Purchase p = null;
		if (resultCode == Activity.RESULT_OK && r == OK) {
			p = verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			r = p == null ? VERIFY_FAILED : OK;
		} else if (r == OK)
			r = resultCode == Activity.RESULT_CANCELED ? USER_CANCELED : PURCHASE_FAILED;
		listener.onIabPurchaseFinished(new IabResult(r, r == OK ? "Purchase successful" : "Purchase failed"), p);
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		begin();
		mHandler.post(() -> {
			IabResult r;
			try {
				// The purchase is consumed by its token, not its SKU.
				int c = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
				r = new IabResult(c, (c == OK ? "Consumed " : "Error consuming ") + purchase.getSku());
			} catch (Exception e) {
				r = failure(e);
			}
			end();
			listener.onConsumeFinished(purchase, r);
		});
	}

	// The purchase if its data verifies against its signature with the app's key, else null
	Purchase verify(String data, String signature) {
		try {
			// The public key is decoded from base64 as an X.509 key on every call. A null data or
			// signature throws here and is reported as unverified.
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mKey, Base64.DEFAULT))));
			s.update(data.getBytes(StandardCharsets.UTF_8));
			if (s.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(data);
		} catch (Exception e) {
			Log.e("IabHelper", "Purchase check error: " + e);
		}
		Log.e("IabHelper", "Purchase not verified: " + data);
		return null;
	}

	static int response(Bundle b) {
		if (b == null)
			return BAD_RESPONSE;
		Object o = b.get("RESPONSE_CODE");
		// A bundle without RESPONSE_CODE counts as OK, and a null bundle counts as BAD_RESPONSE.
		return o instanceof Number ? ((Number) o).intValue() : OK;
	}

	IabResult failure(Exception e) {
		// Reports a disconnected service as UNAVAILABLE and any other exception as HELPER_ERROR.
		return mService == null ? new IabResult(UNAVAILABLE, "Billing service not connected")
				: new IabResult(HELPER_ERROR, "Billing error: " + e);
	}

	void begin() {
		mOps++;
		mAsyncInProgress = true;
	}

	void end() {
		// For example, with mOps at 1, this sets mOps to 0 and the flag to false.
		mAsyncInProgress = --mOps > 0;
	}
}
