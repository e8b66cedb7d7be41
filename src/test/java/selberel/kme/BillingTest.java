/*
 * Exercises in-app billing through the static entry points of MobileEngine, with the billing
 * service GameLauncher binds. It checks the native events and the log, including the cases where
 * the service is absent and where a purchase fails verification.
 */
package selberel.kme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** In-app billing through MobileEngine's entry points, with the unpaid billing stand-in bound. */
public class BillingTest extends EngineTestBase
{
	/**
	 * Searches every log entry of any tag for the text.
	 */
	static boolean logged(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains(text))
				return true;
		return false;
	}

	@Test
	public void setupQueriesInventory()
	{
		// The launch already ran billing setup, so a ready status is expected without any further
		// calls.
		assertTrue(kme().contains("MobileEngine.EventBillingStatus(true)"));
	}

	@Test
	public void itemNotOwned()
	{
		MobileEngine.QueryIfOwned("gold");
		idle();
		assertTrue(kme().contains("MobileEngine.EventItemNotOwned(gold)"));
	}

	@Test
	public void unpaidPurchasesFail()
	{
		MobileEngine.PurchaseConsumableItem("gold");
		idle();
		MobileEngine.PurchaseNonConsumableItem("sword");
		idle();
		List<String> calls = kme();
		assertTrue(calls.contains("MobileEngine.EventConsumablePurchaseFailed(UNKNOWN)"));
		assertTrue(calls.contains("MobileEngine.EventNonConsumablePurchaseFailed(UNKNOWN)"));
	}

	@Test
	public void noServiceMeansBillingUnavailable()
	{
		// Rebinding the billing intent to a null binder makes asInterface return null. Setup then
		// keeps UNAVAILABLE, and IabResult adds "(response: 3)" to its message.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), null);
		MobileEngine.SetupInAppBilling();
		idle();
		assertTrue(logged("Error setting up the billing"));
		assertTrue(logged("(response: 3)"));
		// With no service, every later billing call is expected to fail: the purchase reports
		// UNKNOWN, the inventory query logs a failure, and the status is false.
		MobileEngine.PurchaseConsumableItem("gold");
		MobileEngine.RefreshInventory();
		MobileEngine.IsBillingReady();
		idle();
		List<String> calls = kme();
		assertTrue(calls.contains("MobileEngine.EventConsumablePurchaseFailed(UNKNOWN)"));
		assertTrue(logged("Failed to query inventory"));
		assertTrue(calls.contains("MobileEngine.EventBillingStatus(false)"));
	}

	@Test
	public void unverifiedPurchaseFailsInventory() throws Exception
	{
		// This owned purchase's signature is expected to fail verify(), so queryPurchases returns
		// VERIFY_FAILED and hands over no inventory.
		InAppBillingService.addOwnedPurchase("gold", "{\"productId\":\"gold\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
		int before = kme().size();
		MobileEngine.RefreshInventory();
		idle();
		MobileEngine.IsBillingReady();
		idle();
		// Only events after the refresh count, because the launch already logged a true status.
		List<String> calls = kme().subList(before, kme().size());
		assertFalse(calls.contains("MobileEngine.EventBillingStatus(true)"));
		assertTrue(calls.contains("MobileEngine.EventBillingStatus(false)"));
		assertTrue(logged("Failed to query inventory"));
	}
}
