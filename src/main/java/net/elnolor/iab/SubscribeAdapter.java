package net.elnolor.iab;

import android.content.Context;
import android.os.Handler;

import billingstub.StoreBilling;

import net.elnolor.replica.HttpConnectionListener;
import net.elnolor.replica.RSSManager;
import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscriptions bought in one market's store. Every receipt the store returns is sent to the
 * content server with RSSManager.saveSubscriptionTransaction, which answers with message 16 to
 * the handler given to initialize.
 */
public class SubscribeAdapter {

    private final Logger logger = LoggerFactory.getLogger(S.log.activityMain);
    private final U.MARKET market;
    private Context context;
    private Handler handler;

    SubscribeAdapter(U.MARKET market) {
        this.market = market;
    }

    public void initialize(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Reports every subscription the store says is owned; nothing is sent when none is.
     */
    public void restore() {
        for (StoreBilling.Purchase purchase : StoreBilling.queryPurchases(market.getName())) {
            saveTransaction(purchase);
        }
    }

    /**
     * @return false when the store refused the purchase (not paid); true when it was bought and
     *         its receipt has been sent to the server
     */
    boolean subscribe(String productId) {
        StoreBilling.Purchase purchase = StoreBilling.purchase(market.getName(), productId);
        if (purchase == null) {
            logger.info("Subscription {} was not bought in {}", productId, market.getName());
            return false;
        }
        saveTransaction(purchase);
        return true;
    }

    private void saveTransaction(StoreBilling.Purchase purchase) {
        logger.info("Saving subscription transaction {} ({})", purchase.productId, market.getName());
        RSSManager.getInstance(context).saveSubscriptionTransaction(handler, purchase.productId,
                purchase.receipt, purchase.time, new HttpConnectionListener.DefaultImplementation());
    }
}
