/*
 * Static entry point for login and purchase. It holds the client id, the chosen Environment and
 * the listeners, and builds a PKCE authorization request that opens in a browser for sandbox or in
 * the store app for production. launchLogin stashes the generated state and code verifier in
 * package-visible static fields. CallbackHandlerActivity later compares the returned state with
 * lastGeneratedState, passes the verifier to AuthListener.onSuccess and clears both. initialize
 * should run before launchLogin, since clientId is otherwise still null when the request URI is
 * built. All state is static, so it is shared across the process and lost when the process ends.
 */
package com.jalvinia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class AndroidSdk {
    private static final String TAG = "AuthSdk";
    /**
     * Shared with CallbackHandlerActivity through getInternalListener, and also given the errors
     * from openPurchasePage and the install-page path.
     */
    private static AuthListener listener = null;
    private static PurchaseListener purchaseListener = null;
    private static String clientId = null;
    /**
     * Compared by reference against Environment.SANDBOX and Environment.PRODUCTION, and stays
     * SANDBOX until initialize replaces it.
     */
    private static Environment environment = Environment.SANDBOX;
    private static final String STORE_LOGIN_SCHEME = "animatego";
    private static final String STORE_LOGIN_HOST = "store-login";

    /**
     * These hold the values from the most recent launchLogin, and a newer launch overwrites them,
     * so only the latest request's callback can match. CallbackHandlerActivity nulls both after a
     * state match, so a repeated callback fails with a missing-state error.
     */
    static String lastGeneratedState = null;
    static String lastGeneratedCodeVerifier = null;

    static AuthListener getInternalListener() {
        return listener;
    }

    static void setInternalListener(AuthListener authListener) {
        listener = authListener;
    }

    static PurchaseListener getInternalPurchaseListener() {
        return purchaseListener;
    }

    static void setInternalPurchaseListener(PurchaseListener purchaseListener) {
        AndroidSdk.purchaseListener = purchaseListener;
    }

    public static void initialize(String clientId) {
        initialize(clientId, "sandbox");
    }

    public static void initialize(String clientId, String environment) {
        AndroidSdk.clientId = clientId;
        // Environment.fromString turns null or unknown names into SANDBOX, while the log line
        // still prints the raw string passed in.
        AndroidSdk.environment = Environment.fromString(environment);
        Log.d(TAG, "SDK initialized with clientId: " + clientId + ", environment: " + environment);
    }

    public static void setAuthListener(AuthListener authListener) {
        listener = authListener;
    }

    public static void setPurchaseListener(PurchaseListener purchaseListener) {
        AndroidSdk.purchaseListener = purchaseListener;
    }

    public static boolean isStoreAppInstalled(Context context) {
        // Sandbox login goes through the browser, so no store app is needed and this reports true.
        if (environment == Environment.SANDBOX) {
            return true;
        }

        String storePackage = environment.getStorePackage();
        if (storePackage == null || storePackage.isEmpty()) {
            return false;
        }

        try {
            // A missing package throws NameNotFoundException, which maps to false; the returned
            // package info is not used.
            context.getPackageManager().getPackageInfo(storePackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The transaction code travels as an extra to PurchaseWebViewActivity, and a launch failure is
     * reported through the AuthListener rather than the PurchaseListener.
     */
    public static void openPurchasePage(Activity activity, String paymentTransactionCd) {
        Intent intent = new Intent(activity, PurchaseWebViewActivity.class);
        intent.putExtra(PurchaseWebViewActivity.EXTRA_PAYMENT_TRANSACTION_CD, paymentTransactionCd);
        try {
            Log.d(TAG, "Opening purchase page with transaction CD: " + paymentTransactionCd);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open purchase page", e);
            if (listener != null) {
                listener.onError("Failed to open purchase page: " + e.getMessage());
            }
        }
    }

    static String getWebBaseUrl() {
        return environment.getWebBaseUrl();
    }

    /**
     * Encodes byteLength random bytes as unpadded URL-safe Base64 on one line, so the result fits
     * in a URI query unescaped; for example, 32 bytes give 43 characters.
     */
    private static String generateRandomString(int byteLength) {
        SecureRandom random = new SecureRandom();
        byte[] randomBytes = new byte[byteLength];
        random.nextBytes(randomBytes);
        return Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static String generateRandomString() {
        return generateRandomString(32);
    }

    private static String generateCodeVerifier(int byteLength) {
        return generateRandomString(byteLength);
    }

    /**
     * 64 random bytes encode to 86 characters, which is inside the 43 to 128 characters a PKCE
     * verifier may have.
     */
    private static String generateCodeVerifier() {
        return generateCodeVerifier(64);
    }

    /**
     * Builds the S256 challenge by hashing the verifier's ASCII bytes with SHA-256 and encoding
     * the 32-byte hash as unpadded URL-safe Base64, which always gives 43 characters.
     */
    private static String generateCodeChallenge(String codeVerifier) {
        try {
            byte[] bytes = codeVerifier.getBytes("US-ASCII");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes, 0, bytes.length);
            byte[] hash = digest.digest();

            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate code challenge", e);
            return "";
        }
    }

    public static void launchLogin(Activity activity) {
        // In production the store app performs the login, so without it the user is sent to the
        // install page and no state or verifier is generated.
        if (environment == Environment.PRODUCTION && !isStoreAppInstalled(activity)) {
            Log.d(TAG, "Store app not installed, redirecting to install page");
            openStoreInstallPage(activity);
            return;
        }

        // state is checked later against the callback, while nonce is only sent with the request
        // and not kept here.
        final String state = generateRandomString();
        final String nonce = generateRandomString();
        final String codeVerifier = generateCodeVerifier();
        final String codeChallenge = generateCodeChallenge(codeVerifier);

        // These are stored before the activity starts so that the callback, which arrives later in
        // CallbackHandlerActivity, can verify state and fetch the verifier.
        lastGeneratedState = state;
        lastGeneratedCodeVerifier = codeVerifier;

        Log.d(TAG, "PKCE parameters generated successfully");

        Intent intent = buildLoginIntent(state, codeChallenge, nonce, activity);
        intent.putExtra("package", activity.getPackageName());
        
        try {
            Log.d(TAG, "Launching login flow");
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to launch store login", e);
            if (listener != null) {
                listener.onError("Failed to start login process: " + e.getMessage());
            }
        }
    }

    private static void openStoreInstallPage(Activity activity) {
        String installUrl = environment.getStoreInstallUrl();
        // Sandbox has an empty install URL, so that case ends in onError instead of launching
        // anything.
        if (installUrl == null || installUrl.isEmpty()) {
            Log.e(TAG, "Store app not installed and no install URL configured");
            if (listener != null) {
                listener.onError("Store app is not installed. Please install the store app first.");
            }
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(installUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            Log.d(TAG, "Opened store install page");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open store install page", e);
            if (listener != null) {
                listener.onError("Failed to open store install page: " + e.getMessage());
            }
        }
    }

    @NonNull
    private static Intent buildLoginIntent(String state, String codeChallenge, String nonce, Activity activity) {
        // Sandbox opens the web authorize endpoint, with a redirect_uri whose scheme is the app's
        // package name and whose host is store-login-callback, which is exactly the form
        // CallbackHandlerActivity accepts. Calling path replaces any path the base URL had.
        if (environment == Environment.SANDBOX) {
            Uri.Builder loginUriBuilder = Uri.parse(environment.getWebBaseUrl())
                    .buildUpon()
                    .path("oauth2/authorize")
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("state", state)
                    .appendQueryParameter("code_challenge", codeChallenge)
                    .appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("scope", "openid payment profile")
                    .appendQueryParameter("nonce", nonce)
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("redirect_uri", activity.getPackageName() + "://store-login-callback");
            Intent intent = new Intent(Intent.ACTION_VIEW, loginUriBuilder.build());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } else {
            // Production sends the same parameters, without redirect_uri, as a custom-scheme URI.
            // setPackage limits resolution to the store app, whose presence launchLogin has
            // already checked.
            Uri.Builder loginUriBuilder = new Uri.Builder()
                    .scheme(STORE_LOGIN_SCHEME)
                    .authority(STORE_LOGIN_HOST)
                    .appendQueryParameter("client_id", clientId)
                    .appendQueryParameter("state", state)
                    .appendQueryParameter("code_challenge", codeChallenge)
                    .appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("scope", "openid payment profile")
                    .appendQueryParameter("nonce", nonce)
                    .appendQueryParameter("response_type", "code");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(loginUriBuilder.build());
            intent.setPackage(environment.getStorePackage());
            return intent;
        }
    }
}
