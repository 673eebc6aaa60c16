package com.jalvinia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * CallbackHandlerActivity handles the OAuth login callback.
 */
public class CallbackHandlerActivity extends Activity {

    private static final String TAG = "CallbackHandlerActivity";
    public static final String CALLBACK_SCHEME = "animatego-sdk";
    public static final String CALLBACK_HOST = "store-login-callback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called, intent: " + getIntent());
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent called, intent: " + intent);
        handleIntent(intent);
    }

    private boolean isValidParameter(String param) {
        if (param == null) return false;
        if (param.contains("\u0000")) { // Null byte
            return false;
        }
        // Check for control characters - \u0000-\u001F and \u007F (DEL)
        if (param.matches(".*[\\x00-\\x1F\\x7F].*")) {
            return false;
        }
        if (param.length() >= 2048) { // Max length
            return false;
        }
        return true;
    }

    private void handleIntent(Intent intent) {
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
        }

        Log.d(TAG, "Handling OAuth callback");

        if (uri != null && getPackageName().equals(uri.getScheme()) && CALLBACK_HOST.equals(uri.getHost())) {
            String receivedCode = uri.getQueryParameter("code");
            String receivedState = uri.getQueryParameter("state");
            String error = uri.getQueryParameter("error");
            String errorDescription = uri.getQueryParameter("error_description");

            // 1. Validate received parameters
            if (receivedCode != null && !isValidParameter(receivedCode)) {
                Log.e(TAG, "Invalid code parameter detected");
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onError("Security error: Invalid parameter format");
                }
                finish();
                return;
            }
            if (receivedState != null && !isValidParameter(receivedState)) {
                Log.e(TAG, "Invalid state parameter detected");
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onError("Security error: Invalid parameter format");
                }
                finish();
                return;
            }
            
            // 2. Handle explicit error from OAuth provider
            if (error != null || errorDescription != null) {
                String errorMsg = errorDescription != null ? errorDescription : 
                                (error != null ? error : "Unknown error during authentication");
                Log.e(TAG, "Authentication error in callback: " + errorMsg);
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onError(errorMsg);
                }
                finish();
                return;
            }

            // --- CSRF Mitigation ---
            // 3. Validate the 'state' parameter against the one stored in AndroidSdk
            if (AndroidSdk.lastGeneratedState == null) {
                Log.e(TAG, "No stashed state found in SDK. Cannot verify callback.");
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onError("Security error: Original state missing.");
                }
                finish();
                return;
            }
            if (!AndroidSdk.lastGeneratedState.equals(receivedState)) {
                Log.e(TAG, "State mismatch! Possible CSRF attack.");
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onError("Security error: State parameter mismatch.");
                }
                finish();
                return;
            }
            // If we reach here, the state matches the one we stashed.

            // 4. Retrieve the code verifier from AndroidSdk
            if (AndroidSdk.lastGeneratedCodeVerifier == null) {
                Log.e(TAG, "No stashed code verifier found in SDK. Cannot verify callback.");
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onError("Security error: Code verifier missing.");
                }
                finish();
                return;
            }
            String verifierToUse = AndroidSdk.lastGeneratedCodeVerifier;

            // 5. Clear stashed values in AndroidSdk to prevent reuse.
            AndroidSdk.lastGeneratedState = null;
            AndroidSdk.lastGeneratedCodeVerifier = null;

            // 6. If state is valid and we have the code and verifier, proceed with success
            if (receivedCode != null && verifierToUse != null) {
                Log.d(TAG, "Authentication successful (code and state verified)");
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onSuccess(receivedCode, verifierToUse);
                }
            } else {
                String errorMsg = "Code or state missing in callback after validation";
                Log.e(TAG, errorMsg);
                AuthListener authListener = AndroidSdk.getInternalListener();
                if (authListener != null) {
                    authListener.onError(errorMsg);
                }
            }
        } else {
            Log.w(TAG, "Intent data is null or scheme/host mismatch");
            AuthListener authListener = AndroidSdk.getInternalListener();
            if (authListener != null) {
                authListener.onError("Invalid callback URI received");
            }
        }
        finish();
    }
}
