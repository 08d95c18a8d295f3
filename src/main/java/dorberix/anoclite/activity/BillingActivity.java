/*
 * Runs the purchase screen for a single upgrade product through the Play Billing client. onCreate
 * builds the client, shows the loading state and connects. A successful connection queries the
 * product details, and that query moves the screen to Initialized or InitializedError through
 * setStatus. The upgrade button launches the billing flow with the stored product; new purchases
 * arrive in purchasesUpdatedListener and are acknowledged in handlePurchase, and an OK
 * acknowledgement sets the prefIsAnocPro preference. The restore button scans owned purchases and
 * sets the same preference, which showPurchaseStatus reads to show the Pro or Lite text.
 */
package dorberix.anoclite.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.BaseActivity;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class BillingActivity extends BaseActivity {
    // IAB
    static final String SKU_UPGRADE = "dorberix.anoclite.upgrade";

    // Logger
    private static final ILogger logger = LogManager.getLogger();

    // IAB
    private BillingClient billingClient = null;
    /**
     * Set by the inventory query only when the upgrade SKU comes back; while it is still null,
     * taps on the upgrade button do nothing.
     */
    private SkuDetails product = null;

    // IAB listeners
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, list) -> {
        // An OK code with a null list does not match here or in the next two branches, so it falls
        // to the final else and resets the screen to Initialized.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            logger.info("[purchasesUpdatedListener] Purchase was successful. Let's acknowledge it.");
            // Each purchase goes through handlePurchase, which only sends an acknowledge call; the
            // preference is set later, in acknowledgePurchaseResponseListener.
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            logger.error("[purchasesUpdatedListener] User canceled purchase flow.");
            setStatus(SetupState.Initialized);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already owned upgrade counts as bought: purchased() sets the preference and
            // redraws the screen without acknowledging anything.
            purchased();
        } else {
            logger.error("[purchasesUpdatedListener] Could not finish purchase.");
            setStatus(SetupState.Initialized);
        }
    };

    /**
     * Called by the billing client once acknowledgePurchase completes; only an OK code records the
     * upgrade, and any other code is just logged.
     */
    private final AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
        logger.info("[acknowledgePurchaseResponseListener] Billing result: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchased();
        }
    };
    // Enumerations / UI
    private enum SetupState {
        None,
        /**
         * In setStatus, Initializing shows only the loading text and spinner, InitializedError
         * adds the retry button, and Initialized shows the upgrade and restore buttons.
         */
        Initializing,
        InitializedError,
        Initialized
    }

    /**
     * Only opens the Play purchase UI; the outcome arrives later in purchasesUpdatedListener. A
     * launch that does not return OK is logged and the screen is left as it was.
     */
    private void purchase(SkuDetails skuDetails) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        int responseCode = billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            logger.info("Billing successfully started.");
        } else {
            logger.error("Billing could not start: " + responseCode);
        }
    }

    /**
     * Writes true under prefIsAnocPro, the same key showPurchaseStatus reads, then redraws the
     * Initialized state so the status text switches to Pro. apply() updates the in-memory
     * preferences at once, so the read in setStatus already sees true.
     */
    private void purchased () {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("prefIsAnocPro", true);
        edit.apply();
        setStatus(SetupState.Initialized);
    }

    private void setStatus(final SetupState newStatus) {
        // Every view change happens inside runOnUiThread, so billing callbacks and click handlers
        // can all call setStatus.
        runOnUiThread(() -> {

            logger.info("[setStatus] " + newStatus);

            View tvLoading = findViewById(R.id.tvLoading);
            View pbLoading = findViewById(R.id.pbLoading);
            View tvPurchaseStatus = findViewById(R.id.tvPurchaseStatus);
            View tvStatus = findViewById(R.id.tvStatus);
            View btnPurchaseRetry = findViewById(R.id.btnPurchaseRetry);
            View btnPurchaseUpgrade = findViewById(R.id.btnPurchaseUpgrade);
            View btnPurchaseRestore = findViewById(R.id.btnPurchaseRestore);

            // None matches no branch, so passing it leaves every view unchanged.
            if (newStatus == SetupState.Initializing) {
                tvLoading.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.VISIBLE);
                tvPurchaseStatus.setVisibility(View.GONE);
                tvStatus.setVisibility(View.GONE);
                btnPurchaseRetry.setVisibility(View.GONE);
                btnPurchaseUpgrade.setVisibility(View.GONE);
                btnPurchaseRestore.setVisibility(View.GONE);
            } else if (newStatus == SetupState.InitializedError) {
                tvLoading.setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);
                // The Pro or Lite text is refreshed from the preference each time the error or
                // ready state is drawn.
                showPurchaseStatus();
                tvPurchaseStatus.setVisibility(View.VISIBLE);
                showStatus(getString(R.string.iabStatusError));
                tvStatus.setVisibility(View.VISIBLE);
                btnPurchaseRetry.setVisibility(View.VISIBLE);
                btnPurchaseUpgrade.setVisibility(View.GONE);
                btnPurchaseRestore.setVisibility(View.GONE);
            } else if (newStatus == SetupState.Initialized) {
                tvLoading.setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);
                showPurchaseStatus();
                tvPurchaseStatus.setVisibility(View.VISIBLE);
                showStatus(getString(R.string.iabStatusSuccess));
                tvStatus.setVisibility(View.VISIBLE);
                btnPurchaseRetry.setVisibility(View.GONE);
                btnPurchaseUpgrade.setVisibility(View.VISIBLE);
                btnPurchaseRestore.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Asynchronous: the result arrives in onBillingSetupFinished. onCreate calls it first, and the
     * retry button calls it again on the same client.
     */
    private void setupBilling() {
        logger.info("[setupBilling]");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                logger.info("[onBillingSetupFinished] Code: " + billingResult.getResponseCode());
                // Only an OK setup moves on to the product query, and the screen stays in
                // Initializing until that query reports back.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. Query the inventory of products for sale.
                    startQueryInventory();
                } else {
                    setStatus(SetupState.InitializedError);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection shows the error state, and the retry button then reconnects
                // through setupBilling.
                logger.info("[onBillingServiceDisconnected]");
                setStatus(SetupState.InitializedError);
            }
        });
    }

    /**
     * getBoolean defaults to false when the key has never been written, so a fresh install shows
     * the Lite text.
     */
    private void showPurchaseStatus() {
        TextView tvPurchaseStatus = (TextView) findViewById(R.id.tvPurchaseStatus);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isUpgraded = sp.getBoolean("prefIsAnocPro", false);
        tvPurchaseStatus.setText(getString(isUpgraded  ? R.string.iabStatusPro : R.string.iabStatusLite));
    }

    private void showStatus(String status) {
        TextView tvStatus = (TextView) findViewById(R.id.tvStatus);
        tvStatus.setText(status);
    }

    /**
     * Requests only the upgrade SKU, as an in-app product; the callback alone decides whether the
     * screen ends ready or in error.
     */
    private void startQueryInventory() {
        logger.info("[startQueryInventory]");
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU_UPGRADE);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // For our interaction with this library, a SkuDetailsParams should be of BillingClient.SkuType.INAPP
        params.setSkusList((skuList)).setType(BillingClient.SkuType.INAPP);

        // Let's execute the query asynchronously and set the parameters to handle with them
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    logger.info("[querySkuDetailsAsync] Result: " + billingResult.getResponseCode());
                    // Starts as the error state, so a null or empty list shows the retry button.
                    SetupState newState = SetupState.InitializedError;
                    // Process the result.
                    if (skuDetailsList == null || skuDetailsList.size() == 0) {
                        logger.error("[querySkuDetailsAsync] List not set");
                    } else {
                        // Just to iterate among the products we have in list
                        for (SkuDetails skuDetails : skuDetailsList) {
                            logger.info("[querySkuDetailsAsync] SKU: " + skuDetails.getSku());
                            String sku = skuDetails.getSku();
                            if (sku.equals(SKU_UPGRADE)) {
                                logger.info("[querySkuDetailsAsync] Price: " + skuDetails.getPrice());
                                logger.info("[querySkuDetailsAsync] Description: " + skuDetails.getDescription());
                                // Remember the upgrade product for the purchase button
                                product = skuDetails;
                                // Stops at the first match, so any later entries are neither
                                // logged nor stored.
                                break;
                            }
                        }
                        // Any non-empty list counts as success, even one without the upgrade SKU;
                        // product then stays null and the upgrade button stays inert.
                        newState = SetupState.Initialized;
                    }
                    setStatus(newState);
                }
        );
    }

    /**
     * Restores the upgrade by scanning owned in-app purchases; the restore button calls it, and it
     * leaves the screen untouched when nothing matches.
     */
    private void startQueryPurchases() {
        logger.info("[startQueryPurchases]");
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchasesList) -> {
        logger.info("[startQueryPurchases] Result: " + billingResult.getResponseCode());

        // The response code is only logged, and a null list changes nothing.
        if (purchasesList != null) {
            logger.info("[startQueryPurchases] Purchase count: " + purchasesList.size());
            for (Purchase purchase : purchasesList) {
                // A purchase can list several SKUs. Each match calls purchased(), so a later match
                // just writes true again.
                for (String sku : purchase.getSkus()) {
                    if (sku.equals(SKU_UPGRADE)) {
                        logger.info("[startQueryPurchases] Purchased: " + sku);
                        purchased();
                    }
                }
            }
        }
        });
    }

    /**
     * Pending purchases and purchases already acknowledged are skipped, so neither sets the
     * preference on this path.
     */
    void handlePurchase(Purchase purchase) {
        // Acknowledge completed purchases that have not been acknowledged yet.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The result goes to acknowledgePurchaseResponseListener, which records the
                // upgrade on OK.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }
    // Lifecycle / UI
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before setStatus, which looks up its views by id.
        setContentView(R.layout.purchase);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The client must exist before setupBilling uses it; every purchase update is routed to
        // purchasesUpdatedListener.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // The spinner stays visible until both the connection and the product query have finished.
        setStatus(SetupState.Initializing);
        setupBilling();

        // Button purchase
        Button btnPurchaseRetry = (Button) findViewById(R.id.btnPurchaseRetry);
        // Retry reconnects the same client; any exception is logged rather than propagated.
        btnPurchaseRetry.setOnClickListener(v -> {
            try {
                setupBilling();
            } catch (Exception e) {
                logger.error(e, "Could not retry");
            }
        });

        // Button purchase
        Button btnPurchaseUpgrade = (Button) findViewById(R.id.btnPurchaseUpgrade);
        btnPurchaseUpgrade.setOnClickListener(v -> {
            try {
                // product is null until the inventory query finds the upgrade SKU, so a tap before
                // then does nothing.
                if (product != null) {
                    purchase(product);
                }
            } catch (Exception e) {
                logger.error(e, "Could not upgrade");
            }
        });

        // Button purchase
        Button btnPurchaseRestore = (Button) findViewById(R.id.btnPurchaseRestore);
        // Restore re-reads owned purchases; any exception is logged.
        btnPurchaseRestore.setOnClickListener(v -> {
            try {
                startQueryPurchases();
            } catch (Exception e) {
                logger.error(e, "Could not restore");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stores the menu in a field inherited from the base activity before initSpinner, which is
        // also inherited, runs.
        this.menu = menu;

        // menu layout
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_empty, menu);
        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow enabled in onCreate acts as back; any other item returns false and is
        // left to default handling.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }
}
