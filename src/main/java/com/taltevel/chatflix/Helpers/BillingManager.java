/*
 * Buys a product by its id and consumes a purchase token through one Play Billing client,
 * reporting every outcome to the listener. Each request goes through whenReady, which runs it at
 * once on a connected client or connects first and sends a failed connection to that request's own
 * failure path. The purchase listener set at construction keeps only updates in the PURCHASED
 * state and turns every other outcome into onDidNotPurchase. The constructor also starts a
 * connection right away, so a later request often finds the client already ready.
 */
package com.taltevel.chatflix.Helpers;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Google Play billing: one client per manager, every result goes to the listener.
 */
public class BillingManager {

    /**
     * Adds nothing to the package-level listener; it lets callers write
     * BillingManager.BillingUpdatesListener.
     */
    public interface BillingUpdatesListener extends com.taltevel.chatflix.Helpers.BillingUpdatesListener {}

    private final Activity activity;
    private final BillingUpdatesListener listener;
    /**
     * One client for the manager's whole life; purchase and consume requests all share its
     * connection.
     */
    private final BillingClient billingClient;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // The lambda below receives the outcome of every purchase flow launched on this client,
        // not the result of launchBillingFlow itself.
        this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener((billingResult, purchases) -> {
            // Only purchases Google reports as paid go on; pending ones are not bought yet.
            List<Purchase> purchased = new ArrayList<>();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) purchased.add(purchase);
                }
            }
            // An OK update that holds only pending purchases leaves purchased empty, so the
            // listener gets onDidNotPurchase with code OK.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchased.isEmpty()) {
                listener.onPurchasesUpdatedSuccess(purchased);
            } else {
                listener.onDidNotPurchase(billingResult.getResponseCode());
            }
        }).build();
        // Warm-up connection with empty callbacks: a failure here stays silent, while success
        // still fires onBillingClientSetupFinished.
        whenReady(() -> {}, responseCode -> {});
    }

    /**
     * Runs the request once the client is connected, connecting first if needed; a failed
     * connection hands its response code to onFail instead.
     */
    private void whenReady(Runnable request, IntConsumer onFail) {
        if (billingClient.isReady()) {
            request.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            // One flag per startConnection call, so each request's callbacks fire at most once; a
            // disconnect after a successful setup does not report a failure for a request that
            // already ran.
            private boolean answered = false;

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (answered) return;
                answered = true;
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Fires for every connection this manager makes, including the warm-up one.
                    listener.onBillingClientSetupFinished();
                    request.run();
                } else {
                    onFail.accept(billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (answered) return;
                answered = true;
                // A disconnect before setup finishes fails the pending request with
                // SERVICE_DISCONNECTED.
                onFail.accept(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
            }
        });
    }

    public void initiatePurchaseFlow(String skuId, String skuType) {
        whenReady(() -> {
            // Queries only the single requested SKU; its details are needed to build the flow
            // parameters.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(skuId)).setType(skuType).build();
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.isEmpty()) {
                    // An OK reply with no details becomes ITEM_UNAVAILABLE, so the listener never
                    // gets OK for a product that was not found.
                    listener.onDidNotPurchase(responseCode == BillingClient.BillingResponseCode.OK ? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : responseCode);
                    return;
                }
                SkuDetails skuDetails = skuDetailsList.get(0);
                // launchBillingFlow opens a screen from the activity, so it is posted to the UI
                // thread.
                activity.runOnUiThread(() -> {
                    BillingResult launchResult = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                    // Only a failed launch is reported here; the outcome of the purchase itself
                    // arrives in the listener at construction.
                    if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onDidNotPurchase(launchResult.getResponseCode());
                    }
                });
            });
        }, listener::onDidNotPurchase);
    }

    public void consumeAsync(String purchaseToken) {
        whenReady(() -> {
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            // The token from the callback is echoed, and a failed connection reports the caller's
            // token, so either way the listener can match the result to its token.
            billingClient.consumeAsync(params, (billingResult, token) -> listener.onConsumeFinished(token, billingResult.getResponseCode()));
        }, responseCode -> listener.onConsumeFinished(purchaseToken, responseCode));
    }
}
