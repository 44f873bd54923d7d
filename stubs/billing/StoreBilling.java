// Stand-in for the store's billing service: the payment SDK that the tree's billing/*, payment/*
// and app/payment fragments belong to, which can't be built here. It answers "not purchased" to
// every query and ends every purchase flow unpaid. Only a test's own call to setPurchasedForTest
// may report a product as bought.
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class StoreBilling {

    /** Told on the main thread whether the product is bought when the purchase flow ends. */
    public interface PurchaseListener {
        void onPurchaseFinished(boolean purchased);
    }

    private static final Set<String> purchasedForTest = new HashSet<>();

    private StoreBilling() {
    }

    public static synchronized boolean isPurchased(Context context, String productId) {
        return purchasedForTest.contains(productId);
    }

    public static void purchase(final Activity activity, final String productId, final PurchaseListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(isPurchased(activity, productId));
            }
        });
    }

    /** For tests only: marks the product as bought (or not) in this process. */
    public static synchronized void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased)
            purchasedForTest.add(productId);
        else
            purchasedForTest.remove(productId);
    }
}
