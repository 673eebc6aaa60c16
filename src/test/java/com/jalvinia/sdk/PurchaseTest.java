/*
 * Drives the purchase flow under Robolectric, with the test standing in for the page's JavaScript.
 * A host activity calls AndroidSdk.openPurchasePage, and the intent it starts is used to build a
 * PurchaseWebViewActivity. Reflection on the bridge object registered with that WebView then plays
 * the page's calls. Each listener callback is recorded as a string in events, so the tests can
 * check the order and content of outcomes together with whether each activity finished.
 */
package com.jalvinia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Robolectric is the Android host; the test plays the purchase page's part. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * JUnit makes a new test instance for each test, so this list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The one-argument initialize gives the sandbox base URL that the load assertion expects;
        // the listener is replaced before every test.
        AndroidSdk.initialize("client-1");
        AndroidSdk.setPurchaseListener(new PurchaseListener() {
            @Override public void onPurchaseSuccess(String code, String result) { events.add("success " + code + " " + result); }
            @Override public void onPurchaseCanceled(String code) { events.add("canceled " + code); }
            @Override public void onPurchaseError(String message) { events.add("error " + message); }
        });
    }

    private PurchaseWebViewActivity openPurchasePage(String code) {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidSdk.openPurchasePage(app, code);
        // The SDK starts the purchase activity through the host; Robolectric captures that intent
        // instead of launching it, so the test builds the activity itself.
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PurchaseWebViewActivity.class, started).setup().get();
    }

    private void pageCalls(PurchaseWebViewActivity activity, String method, String... args) throws Exception {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the only child of the content frame because onCreate passed it straight
        // to setContentView.
        Object bridge = shadowOf((WebView) content.getChildAt(0))
                .getJavascriptInterface(PurchaseWebViewActivity.JS_INTERFACE_NAME);
        // No arguments picks canceled(), and one picks the String overload used by success and
        // error; setAccessible is needed because the bridge class is private.
        Method call = bridge.getClass().getMethod(method,
                args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
    }

    @Test
    public void purchasePageLoadsAndReportsSuccess() throws Exception {
        PurchaseWebViewActivity activity = openPurchasePage("tx-1");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(BuildConfig.SANDBOX_WEB_BASE_URL + "/purchase?payment_transaction_cd=tx-1",
                shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        pageCalls(activity, "success", "{\"status\":\"paid\"}");

        assertEquals(List.of("success tx-1 {\"status\":\"paid\"}"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelErrorBackAndMissingCodeReachTheirCallback() throws Exception {
        PurchaseWebViewActivity canceled = openPurchasePage("tx-2");
        pageCalls(canceled, "canceled");
        PurchaseWebViewActivity failed = openPurchasePage("tx-3");
        pageCalls(failed, "error", "card declined");
        PurchaseWebViewActivity back = openPurchasePage("tx-4");
        back.onBackPressed();
        // With a null code the activity still starts, then reports the missing code and finishes
        // inside onCreate.
        PurchaseWebViewActivity missing = openPurchasePage(null);

        // The expected list is in call order, which shows that each outcome reached its own
        // callback exactly once and in sequence.
        assertEquals(List.of("canceled tx-2", "error card declined", "canceled tx-4",
                "error Payment transaction CD missing"), events);
        assertTrue(canceled.isFinishing() && failed.isFinishing() && back.isFinishing()
                && missing.isFinishing());
    }
}
