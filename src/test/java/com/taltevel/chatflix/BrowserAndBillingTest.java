/*
 * Exercises three parts of the app against the stub backend: the in-app browser activity, the
 * purchase flow in MainActivity, and the order in which AlanCall.post calls its completion. The
 * browser tests drive the WebView through Robolectric's shadow, which records loaded URLs and a
 * history the test pushes by hand, so the navigation buttons can be checked without a real page.
 * The billing test reaches the activity's private billing listener by reflection to act as billing
 * after a consumed purchase. The call test records each completion callback in a list and checks,
 * in three cases, that onDoneBefore comes first and exactly one result follows.
 */
package com.taltevel.chatflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.Helpers.BillingManager;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;
import com.taltevel.chatflix.customs.CustomBrowser;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class BrowserAndBillingTest extends BackendTestBase {
    /**
     * PAGE is the first page the browser loads and NEXT is a second page pushed into the shadow's
     * history; the shadow WebView records these URLs rather than fetching them.
     */
    private static final String PAGE = "https://app.example/business/ai/chat/?t=abc", NEXT = "https://app.example/outra";

    @Test
    public void theBrowserGoesBackAndForwardSharesOpensOutsideAndCloses() {
        CustomBrowser browser = browser();
        WebView web = browser.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(web);
        // The browser loaded the url extra that browser() gave it, and with no history pushed yet
        // both arrow buttons start disabled.
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        Button back = browser.findViewById(R.id.leftButton), forward = browser.findViewById(R.id.rightButton);
        assertFalse(back.isEnabled());
        assertFalse(forward.isEnabled());
        // the reader follows a link on the page; the WebView reports each page it finishes
        shadow.pushEntryToHistory(PAGE);
        shadow.pushEntryToHistory(NEXT);
        shadow.getWebViewClient().onPageFinished(web, NEXT);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        // After going back, the shadow reports PAGE as current, but the arrows change only once
        // onPageFinished is delivered again for that page.
        back.performClick();
        assertEquals(PAGE, web.getUrl());
        shadow.getWebViewClient().onPageFinished(web, PAGE);
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(NEXT, web.getUrl());

        // Share wraps an ACTION_SEND carrying the current URL as EXTRA_TEXT inside a chooser
        // Intent, so the test unwraps EXTRA_INTENT to check it.
        browser.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(NEXT, send.getStringExtra(Intent.EXTRA_TEXT));

        // Opening outside starts ACTION_VIEW on the current URL, which is NEXT because forward was
        // the last step.
        browser.findViewById(R.id.openInBrowserButton).performClick();
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse(NEXT), outside.getData());

        // the back key steps back through the pages before it leaves
        browser.onBackPressed();
        assertEquals(PAGE, web.getUrl());
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.closeButton).performClick();
        assertTrue(browser.isFinishing());

        // with no page there is nothing to open outside
        CustomBrowser blank = Robolectric.buildActivity(CustomBrowser.class).setup().get();
        blank.findViewById(R.id.openInBrowserButton).performClick();
        assertNull(shadowOf(blank).getNextStartedActivity());
    }

    @Test
    public void aSeriesLinkInTheBrowserOpensThatShow() throws Exception {
        CustomBrowser browser = browser();
        WebView web = browser.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary https link is left to the WebView (false), while a chatflix series link is
        // taken over (true) and starts ShowVC for the number after the slash, 3 here, whose data
        // from the backend holds one episode.
        assertFalse(client.shouldOverrideUrlLoading(web, request(NEXT)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("chatflix://series/3")));
        JSONObject data = startedShow(browser);
        assertEquals(3, data.getInt("id"));
        assertEquals(1, data.getJSONArray("episodes").length());
    }

    @Test
    public void aSubscriptionPurchaseEndsUnpaid() throws Exception {
        // Purchases need a signed-in user, whose stored record supplies the subscription_id passed
        // to makePurchase.
        signedInUser("Fabi", "fabi@example.com", "segredo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> answers = new ArrayList<>();
        activity.makePurchase(AccountManager.user(context()).getString("subscription_id"), new Helper.OnCompletion() {
            @Override public void onSuccess(JSONObject data) { answers.add("success"); }
            @Override public void onError(String message) { answers.add(message); }
        });
        // An unpaid purchase signals no end, so the test idles two seconds and then checks that no
        // callback fired and no transaction was stored.
        idleFor(2000);
        assertTrue("unpaid: nothing is consumed or reported", answers.isEmpty());
        assertEquals(0, ChatflixHelper.getAllSuccessfulTransaction(context()).length());

        // set to paid here, in the test: billing consumed the purchase, the report goes out
        Field listener = MainActivity.class.getDeclaredField("billingUpdatesListener");
        listener.setAccessible(true);
        ((BillingManager.BillingUpdatesListener) listener.get(activity)).onConsumeFinished("pago-123", BillingClient.BillingResponseCode.OK);
        idleUntil("the report's answer", () -> !answers.isEmpty());
        // The reported message is checked by its prefix and by containing the token pago-123, and
        // the stored list of successful transactions grows from zero to one.
        assertTrue(answers.get(0), answers.get(0).startsWith("Erro ao tentar fazer a compra!") && answers.get(0).contains("pago-123"));
        assertEquals(1, ChatflixHelper.getAllSuccessfulTransaction(context()).length());
    }

    @Test
    public void aCallEndsOnceAfterOnDoneBeforeEvenWithTheServerDown() throws Exception {
        String retrieve = "https://service.example/v2/apis/learning/mobile/retrieve.php";
        // Each call yields done from onDoneBefore and then one event; the reply's token is
        // decrypted to check its status and its three categories.
        List<Object> events = call(retrieve);
        assertEquals(2, events.size());
        assertEquals("done", events.get(0));
        JSONObject reply = SecureDataCommunication.decrypt(((JSONObject) events.get(1)).getString("token"));
        assertEquals(APIResponse.SUCCESS, reply.getInt("status"));
        assertEquals(3, reply.getJSONArray("categories").length());

        // An unknown path ends through onError with the HTTP status in the message, after the same
        // done event.
        events = call("https://service.example/v2/nothing.php");
        assertEquals(2, events.size());
        assertEquals("done", events.get(0));
        assertEquals("error Server error 404", events.get(1));

        // Binding a ServerSocket to port 0 on loopback and closing it yields a port with nothing
        // listening, so pointing chatflix.server there makes the connection fail.
        String running = System.getProperty("chatflix.server");
        int freed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freed = socket.getLocalPort();
        }
        // Only the trailing :port is swapped, and the finally block restores the running server's
        // address so later tests in the class still reach it.
        System.setProperty("chatflix.server", running.replaceFirst(":\\d+$", ":" + freed));
        try {
            events = call(retrieve);
        } finally {
            System.setProperty("chatflix.server", running);
        }
        // Even with no server the call ends the same way: done first, then a single event whose
        // message starts with error.
        assertEquals(2, events.size());
        assertEquals("done", events.get(0));
        assertTrue(String.valueOf(events.get(1)), events.get(1).toString().startsWith("error "));
    }

    /**
     * Each browser gets PAGE as its url extra and goes through setup, so onCreate has already
     * loaded it.
     */
    private static CustomBrowser browser() {
        return Robolectric.buildActivity(CustomBrowser.class, new Intent(context(), CustomBrowser.class).putExtra("url", PAGE)).setup().get();
    }

    /**
     * WebResourceRequest is an interface, so a dynamic proxy answers getUrl with the given Uri and
     * returns null for every other method; shouldOverrideUrlLoading in these tests reads only the
     * URL.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** What the completion of one home request heard, in order. */
    private static List<Object> call(String url) {
        // Events are appended in callback order: done for onDoneBefore, the JSONObject for
        // onSuccess, and error plus the message for onError.
        List<Object> events = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("f", "home");
        AlanCall.post(url, SecureDataCommunication.genEncParamsWithToken(params), context(), new AlanCall.OnAlanCallCompletion() {
            @Override public void onSuccess(JSONObject data) { events.add(data); }
            @Override public void onError(String message) { events.add("error " + message); }
            @Override public void onDoneBefore() { events.add("done"); }
        });
        // After the first two events the test idles another 300 ms, so a late extra completion
        // would appear as a third event and fail the caller's size checks.
        idleUntil("the answer", () -> events.size() >= 2);
        idleFor(300);
        return events;
    }
}
