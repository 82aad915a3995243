package com.taltevel.chatflix.Helpers;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Listener that receives billing client setup, purchase and consume results.
 **/
public interface BillingUpdatesListener {
    void onBillingClientSetupFinished();
    void onPurchasesUpdatedSuccess(List<Purchase> purchases);
    /**
     * Token of the consumed purchase and the result code of the consume call.
     */
    void onConsumeFinished(String token, int result);
    void onDidNotPurchase(int result);
}
