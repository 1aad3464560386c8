/*
 * Stand-in for the app stores' in-app billing services (Google Play Billing, Amazon In-App
 * Purchasing), which this build does not include. It answers unpaid: a store owns no purchases and
 * a purchase attempt fails as not paid. Only tests make a product owned, with addOwned.
 */
package billingstub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StoreBilling {

    public static final class Purchase {
        public final String productId;
        public final String receipt;
        public final long time;

        Purchase(String productId, String receipt, long time) {
            this.productId = productId;
            this.receipt = receipt;
            this.time = time;
        }
    }

    private static final Map<String, List<Purchase>> owned = new HashMap<String, List<Purchase>>();

    private StoreBilling() {
    }

    /** The purchases the store (a market name) holds for this user. */
    public static synchronized List<Purchase> queryPurchases(String store) {
        List<Purchase> purchases = owned.get(store);
        return purchases == null ? new ArrayList<Purchase>() : new ArrayList<Purchase>(purchases);
    }

    /** @return the purchase, or null when it was not paid */
    public static synchronized Purchase purchase(String store, String productId) {
        for (Purchase purchase : queryPurchases(store)) {
            if (purchase.productId.equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /** Tests only: the store will answer that productId is owned, with this receipt. */
    public static synchronized void addOwned(String store, String productId, String receipt, long time) {
        List<Purchase> purchases = owned.get(store);
        if (purchases == null) {
            owned.put(store, purchases = new ArrayList<Purchase>());
        }
        purchases.add(new Purchase(productId, receipt, time));
    }
}
