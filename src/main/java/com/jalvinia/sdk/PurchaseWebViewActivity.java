/*
 * Hosts the purchase web page in a WebView and turns the page's outcome into a PurchaseListener
 * callback before closing. onCreate reads the transaction code from the launching intent. If the
 * code is missing or empty, it reports an error and finishes without loading anything. Otherwise
 * it builds the purchase URL from the SDK's web base URL and loads it with a JavaScript bridge
 * attached. The bridge methods and the back button each look up the listener at that moment,
 * report, and finish.
 */
package com.jalvinia.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * PurchaseWebViewActivity shows the purchase page for the transaction code that
 * AndroidSdk.openPurchasePage passes, and reports the page's outcome to the PurchaseListener.
 */
public class PurchaseWebViewActivity extends Activity {

    private static final String TAG = "PurchaseWebViewActivity";
    /**
     * The same key names both the intent extra and the query parameter on the purchase URL, so the
     * page receives the code under the name the SDK sends it.
     */
    public static final String EXTRA_PAYMENT_TRANSACTION_CD = "payment_transaction_cd";
    /** The page calls PurchaseBridge.success(result), PurchaseBridge.canceled() or PurchaseBridge.error(message). */
    public static final String JS_INTERFACE_NAME = "PurchaseBridge";

    /**
     * Set in onCreate and read later by the back button and the bridge callbacks to tag their
     * reports.
     */
    private String paymentTransactionCd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paymentTransactionCd = getIntent().getStringExtra(EXTRA_PAYMENT_TRANSACTION_CD);
        Log.d(TAG, "onCreate called, transaction CD: " + paymentTransactionCd);

        // An empty code counts as missing, so neither null nor "" ever reaches the page URL.
        if (paymentTransactionCd == null || paymentTransactionCd.isEmpty()) {
            Log.e(TAG, "Payment transaction CD missing");
            // The listener is looked up at report time rather than cached; if none is set, the
            // report is skipped but the activity still finishes.
            PurchaseListener purchaseListener = AndroidSdk.getInternalPurchaseListener();
            if (purchaseListener != null) {
                purchaseListener.onPurchaseError("Payment transaction CD missing");
            }
            finish();
            return;
        }

        WebView webView = new WebView(this);
        // JavaScript must be on, or the page could not reach the bridge object registered below.
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links inside this WebView instead of handing them to an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PurchaseJavascriptInterface(), JS_INTERFACE_NAME);
        setContentView(webView);

        // path("purchase") replaces any path on the base URL; for code tx-1 this yields the base
        // plus "/purchase?payment_transaction_cd=tx-1", as the test expects.
        Uri purchaseUri = Uri.parse(AndroidSdk.getWebBaseUrl())
                .buildUpon()
                .path("purchase")
                .appendQueryParameter(EXTRA_PAYMENT_TRANSACTION_CD, paymentTransactionCd)
                .build();
        Log.d(TAG, "Loading purchase page");
        webView.loadUrl(purchaseUri.toString());
    }

    @Override
    public void onBackPressed() {
        // Leaving with the back button is reported as a cancel for this transaction code.
        Log.d(TAG, "Purchase canceled by back press");
        PurchaseListener purchaseListener = AndroidSdk.getInternalPurchaseListener();
        if (purchaseListener != null) {
            purchaseListener.onPurchaseCanceled(paymentTransactionCd);
        }
        finish();
    }

    /**
     * Called by the purchase page from a WebView thread, so each outcome moves to the UI thread.
     */
    private class PurchaseJavascriptInterface {

        @JavascriptInterface
        public void success(final String purchaseResult) {
            runOnUiThread(() -> {
                Log.d(TAG, "Purchase successful");
                PurchaseListener purchaseListener = AndroidSdk.getInternalPurchaseListener();
                if (purchaseListener != null) {
                    // The result string is passed through unparsed, exactly as the page sent it.
                    purchaseListener.onPurchaseSuccess(paymentTransactionCd, purchaseResult);
                }
                finish();
            });
        }

        @JavascriptInterface
        public void canceled() {
            runOnUiThread(() -> {
                Log.d(TAG, "Purchase canceled");
                PurchaseListener purchaseListener = AndroidSdk.getInternalPurchaseListener();
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseCanceled(paymentTransactionCd);
                }
                finish();
            });
        }

        @JavascriptInterface
        public void error(final String message) {
            runOnUiThread(() -> {
                Log.e(TAG, "Purchase error: " + message);
                PurchaseListener purchaseListener = AndroidSdk.getInternalPurchaseListener();
                if (purchaseListener != null) {
                    // Unlike success and cancel, an error report carries only the page's message
                    // and not the transaction code.
                    purchaseListener.onPurchaseError(message);
                }
                finish();
            });
        }
    }
}
