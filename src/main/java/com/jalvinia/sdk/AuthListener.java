package com.jalvinia.sdk;

/**
 * Interface for handling authentication events from the SDK.
 * Implement this interface to receive authorization results and handle error scenarios.
 */
public interface AuthListener {
    /**
     * Called when the authorization process completes successfully.
     *
     * @param authorizationCode The OAuth authorization code received from the server
     * @param codeVerifier      The PKCE code verifier used for this authorization request
     */
    void onSuccess(String authorizationCode, String codeVerifier);

    /**
     * Called when an error occurs during the authorization process.
     *
     * @param errorMessage Description of the error that occurred
     */
    void onError(String errorMessage);

    /**
     * Called when the user cancels the authorization process.
     */
    void onCanceled();
}
