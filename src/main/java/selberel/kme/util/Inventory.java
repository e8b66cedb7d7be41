// The owned in-app purchases, by SKU.
package selberel.kme.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-app purchases owned, keyed by SKU.
 */
public class Inventory {
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/**
	 * A second purchase with the same SKU replaces the first.
	 */
	public void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
	/**
	 * Returns a copy, so changes to the list leave the map unchanged.
	 */
	public List<String> getAllOwnedSkus() { return new ArrayList<String>(mPurchases.keySet()); }
	public boolean hasPurchase(String sku) { return mPurchases.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
	public void erasePurchase(String sku) { mPurchases.remove(sku); }
}
