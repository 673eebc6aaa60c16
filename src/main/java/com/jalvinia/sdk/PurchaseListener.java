package com.jalvinia.sdk;

/**
 * Interface for receiving purchase completion callbacks.
 */
public interface PurchaseListener {
    /**
     * Called when a purchase is successfully completed.
     *
     * @param paymentTransactionCd The transaction code that was used to initiate the purchase
     * @param purchaseResult The purchase result data.
     */
    void onPurchaseSuccess(String paymentTransactionCd, String purchaseResult);
    
    /**
     * Called when a purchase is canceled by the user or the platform.
     *
     * @param paymentTransactionCd The transaction code that was used to initiate the purchase
     */
    void onPurchaseCanceled(String paymentTransactionCd);
    
    /**
     * Called when an error occurs during the purchase process.
     *
     * @param errorMessage Description of the error that occurred
     */
    void onPurchaseError(String errorMessage);
}
