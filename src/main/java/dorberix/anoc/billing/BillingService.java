/*
 * Connects to the in-app billing client, looks up one one-time product and records ownership of it
 * as the shared-preferences flag "prefIsAnocPro". init builds the client with the purchase
 * listener and starts the connection. When setup reports OK, the product details are fetched into
 * productDetail and existing purchases are read again. Purchases from that query and from the
 * purchase flow both go through finishPurchase, which sets the flag and acknowledges what is still
 * unacknowledged. startPurchase can launch the flow only after the asynchronous details query has
 * filled productDetail. A disconnect schedules a reconnect on the main looper after three seconds.
 */
package dorberix.anoc.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class BillingService {

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Used both to build the details query and to pick the matching entry out of its response.
     */
    private static final String PRODUCT_ID = "dorberix.anoclite.upgrade";
    /**
     * Bound to the main looper, so each delayed reconnect runs on the main thread whichever thread
     * reported the disconnect.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Assigned by init. The private query methods run only from the connection callback, so they
     * see it set.
     */
    private BillingClient billingClient;
    /**
     * Stays null until a details response contains PRODUCT_ID, and startPurchase refuses to launch
     * while it is null.
     */
    private ProductDetails productDetail;

    /**
     * Receives the outcome of flows launched by startPurchase. OK with a non-null list goes to
     * finishPurchase. ITEM_ALREADY_OWNED sets the flag directly, since no purchase list is needed
     * for it. Cancel and other codes are only logged. The catch keeps exceptions from escaping
     * into the billing library's callback.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        try {
            logger.info("[onPurchasesUpdated] Result: " + billingResult.getResponseCode() + ".");
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                finishPurchase(purchases);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                logger.info("[onPurchasesUpdated] Already owned.");
                PreferenceManager.getDefaultSharedPreferences(AnocApplication.getAppContext()).edit()
                        .putBoolean("prefIsAnocPro", true).apply();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                logger.warn("[onPurchasesUpdated] User canceled.");
            } else {
                logger.error("[onPurchasesUpdated] Purchase failed.");
            }
        } catch (Exception exc) {
            logger.error(exc, "[purchasesUpdatedListener] Could not update.");
        }
    };

    /**
     * Only logs the response code, whatever it is; nothing else depends on the acknowledgement
     * result.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult ->
            logger.debug("[onAcknowledgePurchaseResponse] Acknowledged: " + billingResult.getResponseCode() + ".");

    /**
     * Only PURCHASED entries set the flag, and PENDING or other states are just logged; nothing
     * here clears the flag. Example: a PENDING entry and an unacknowledged PURCHASED entry give
     * the flag true and exactly one acknowledgePurchase call.
     */
    private void finishPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                logger.info("[onPurchasesUpdated] Purchased.");
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                PreferenceManager.getDefaultSharedPreferences(AnocApplication.getAppContext()).edit()
                        .putBoolean("prefIsAnocPro", true).apply();
                // Skipping purchases that are already acknowledged avoids a second acknowledge
                // when the same purchase comes back from queryPurchases on a later connection.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                } else {
                    logger.debug("[onPurchasesUpdated] Already acknowledged.");
                }
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                logger.info("[onPurchasesUpdated] Pending.");
            } else {
                logger.info("[onPurchasesUpdated] State: " + purchase.getPurchaseState() + ".");
            }
        }
    }

    /**
     * Builds a single-product INAPP details query; the callback keeps the returned entry whose id
     * equals PRODUCT_ID.
     */
    private void queryProduct() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        products.add(product);
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.unmodifiableList(products))
                .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                logger.info("[onProductDetailsResponse] Result: " + billingResult.getResponseCode() + ".");
                // An empty list leaves productDetail as it was, so startPurchase keeps refusing.
                for (ProductDetails pd : list) {
                    logger.info("[onProductDetailsResponse] Product: " + pd.getName() + "/" + pd.getProductId() + ".");
                    if (pd.getProductId().equals(PRODUCT_ID)) {
                        productDetail = pd;
                    }
                }
            }
        });
    }

    /**
     * Reads purchases the account already holds, so earlier purchases pass through finishPurchase
     * on each successful connection: the flag is set and any unacknowledged ones are acknowledged.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    logger.info("[onQueryPurchasesResponse] Result: " + billingResult.getResponseCode() + ".");
                    finishPurchase(purchases);
                });
    }

    /**
     * Asynchronous: the outcome arrives in the listener below, not as a return value.
     */
    private void startConnection() {
        logger.info("[startConnection]");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                logger.info("[startConnection] Disconnected.");
                // Each disconnect schedules another attempt after 3000 ms with no limit, and each
                // attempt registers a new listener.
                retryHandler.postDelayed(() -> startConnection(), 3000);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logger.info("[startConnection] Finished: " + billingResult.getResponseCode() + ".");
                // Queries run only after an OK setup; any other result is logged and nothing is
                // scheduled from here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProduct();
                    queryPurchases();
                }
            }
        });
    }

    /**
     * Must run before startPurchase can succeed. enablePendingPurchases lets PENDING states reach
     * finishPurchase. If building throws, the error is logged and billingClient stays unassigned.
     */
    public void init(Context context) {
        try {
            logger.info("[init]");
            billingClient = BillingClient.newBuilder(context)
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            startConnection();
        } catch (Exception exc) {
            logger.error(exc, "[init] Could not init.");
        }
    }

    /**
     * Needs a non-null activity and a productDetail already loaded; otherwise it logs and returns.
     * The flow carries that one product only.
     */
    public void startPurchase(Activity activity) {
        try {
            logger.info("[startPurchase]");
            if (activity == null || productDetail == null) {
                logger.error("[startPurchase] Missing activity and product.");
                return;
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetail)
                    .build();
            productDetailsParamsList.add(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    Collections.unmodifiableList(productDetailsParamsList)
            ).build();
            // Returns once the flow is launched; the purchase result arrives later in
            // purchasesUpdatedListener.
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
            logger.info("[startPurchase] Result: " + result.getResponseCode() + ".");
        } catch (Exception exc) {
            logger.error(exc, "[startPurchase] Could not start purchase.");
        }
    }

}
