/*
 * Tests the sign-in flow: launchLogin builds an OAuth2 authorization request with a PKCE
 * challenge, and CallbackHandlerActivity checks the redirect and reports to the AuthListener. In
 * sandbox the request opens the web authorize URI. In production it goes to the store app if
 * installed, or otherwise to its install page. Between launch and callback, AndroidSdk keeps the
 * state and code verifier in static fields that the tests read directly. Because of this,
 * launchLogin has to run before each redirect for a state to exist to compare against.
 */
package com.jalvinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Robolectric is the Android host; the test plays the browser and the store app. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        AndroidSdk.initialize("client-1");
        // Static fields outlive a single test, so clearing them stops a previous test's pending
        // state from matching this test's callbacks, and it lets assertNull show that nothing was
        // generated.
        AndroidSdk.lastGeneratedState = null;
        AndroidSdk.lastGeneratedCodeVerifier = null;
        AndroidSdk.setAuthListener(new AuthListener() {
            @Override public void onSuccess(String code, String verifier) { events.add("success " + code + " " + verifier); }
            @Override public void onError(String message) { events.add("error " + message); }
            @Override public void onCanceled() { events.add("canceled"); }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Uri launchLogin() {
        AndroidSdk.launchLogin(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Returns the URI the browser would open, after checking that the intent was a plain VIEW.
        return started.getData();
    }

    @Test
    public void sandboxLoginOpensAuthorizeUriWithS256Challenge() throws Exception {
        Uri uri = launchLogin();

        assertEquals(BuildConfig.SANDBOX_WEB_BASE_URL + "/oauth2/authorize",
                uri.buildUpon().clearQuery().build().toString());
        assertEquals("client-1", uri.getQueryParameter("client_id"));
        assertEquals(AndroidSdk.lastGeneratedState, uri.getQueryParameter("state"));
        assertEquals("S256", uri.getQueryParameter("code_challenge_method"));
        // The challenge is recomputed independently: the SHA-256 of the verifier's ASCII bytes,
        // base64url-encoded without padding, so the 32-byte hash becomes 43 characters.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(AndroidSdk.lastGeneratedCodeVerifier.getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash),
                uri.getQueryParameter("code_challenge"));
        assertFalse(uri.getQueryParameter("nonce").isEmpty());
        assertEquals("openid payment profile", uri.getQueryParameter("scope"));
        assertEquals("code", uri.getQueryParameter("response_type"));
        // The redirect URI uses the app's package name as its scheme, and the callback tests reuse
        // it to build their redirects.
        assertEquals(activity.getPackageName() + "://store-login-callback",
                uri.getQueryParameter("redirect_uri"));
    }

    @Test
    public void productionLoginGoesToStoreAppOrElseToItsInstallPage() {
        AndroidSdk.initialize("client-1", "production");

        AndroidSdk.launchLogin(activity);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse(BuildConfig.STORE_INSTALL_URL), install.getData());
        // With no store app installed, only the install page opens and no state is generated.
        assertNull(AndroidSdk.lastGeneratedState);

        PackageInfo store = new PackageInfo();
        store.packageName = BuildConfig.PRODUCTION_STORE_PACKAGE;
        // Registers the store package with the shadow package manager, after which
        // isStoreAppInstalled returns true.
        shadowOf(activity.getPackageManager()).installPackage(store);
        assertTrue(AndroidSdk.isStoreAppInstalled(activity));
        AndroidSdk.launchLogin(activity);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("animatego", login.getData().getScheme());
        assertEquals("store-login", login.getData().getHost());
        assertEquals(AndroidSdk.lastGeneratedState, login.getData().getQueryParameter("state"));
        // The intent is pinned to the store package, so only that app can receive the login
        // request.
        assertEquals(BuildConfig.PRODUCTION_STORE_PACKAGE, login.getPackage());
    }

    private Activity redirect(Uri uri) {
        // Only create() runs, so onCreate handles the redirect; isFinishing then shows that the
        // activity closed itself.
        return Robolectric.buildActivity(CallbackHandlerActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).create().get();
    }

    @Test
    public void callbackDeliversCodeWithVerifierOnce() {
        Uri request = launchLogin();
        String verifier = AndroidSdk.lastGeneratedCodeVerifier;
        // Builds the redirect the way the authorization server would, from the requested
        // redirect_uri plus a code and the echoed state.
        Uri callback = Uri.parse(request.getQueryParameter("redirect_uri")).buildUpon()
                .appendQueryParameter("code", "auth-code")
                .appendQueryParameter("state", request.getQueryParameter("state"))
                .build();

        assertTrue(redirect(callback).isFinishing());
        assertEquals("success auth-code " + verifier, events.get(0));
        // Both values are cleared after one successful callback, so the same redirect cannot be
        // redeemed twice.
        assertNull(AndroidSdk.lastGeneratedState);
        assertNull(AndroidSdk.lastGeneratedCodeVerifier);

        // Replaying the identical callback now fails, because no saved state is left to compare
        // against.
        redirect(callback);
        assertEquals("error Security error: Original state missing.", events.get(1));
    }

    @Test
    public void rejectedCallbacksEndInTheirError() {
        String base = activity.getPackageName() + "://store-login-callback";
        launchLogin();
        // A state that differs from the freshly generated one is rejected as a mismatch.
        redirect(Uri.parse(base + "?code=c&state=other"));
        launchLogin();
        // A server error is reported using its decoded error_description as the message.
        redirect(Uri.parse(base + "?error=access_denied&error_description=User%20denied"));
        launchLogin();
        // The state matches, but the host is not store-login-callback, so the URI itself is
        // rejected.
        redirect(Uri.parse(activity.getPackageName() + "://elsewhere?code=c&state="
                + AndroidSdk.lastGeneratedState));
        launchLogin();
        // The state matches, but the decoded code contains a control character, which fails the
        // format check.
        redirect(Uri.parse(base + "?code=c%01&state=" + AndroidSdk.lastGeneratedState));

        assertEquals(List.of(
                "error Security error: State parameter mismatch.",
                "error User denied",
                "error Invalid callback URI received",
                "error Security error: Invalid parameter format"), events);
    }
}
