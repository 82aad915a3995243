package com.taltevel.chatflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.AuthManager;
import com.taltevel.chatflix.managers.ShowsManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.BackendServer;

/**
 * Runs the app's code under Robolectric against the backend replacement, started on a free
 * loopback port for each test class and named by the chatflix.server setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class BackendTestBase {
    protected static BackendServer server;
    /** What the server printed: the e-mails it would have sent. */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private static PrintStream originalOut;

    @BeforeClass
    public static void startServer() {
        originalOut = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) {
                synchronized (console) { console.write(b); }
                originalOut.write(b);
            }
        }, true));
        server = new BackendServer(0);
        server.start();
        System.setProperty("chatflix.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("chatflix.server");
        System.setOut(originalOut);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after 20 s. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idleStep();
        }
    }

    /** Runs the main looper for a while, for work that has no visible end. */
    protected static void idleFor(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) idleStep();
    }

    /** 50 ms of the main looper's clock, then a moment for the server and the network threads. */
    private static void idleStep() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The showData of the ShowVC that the activity starts, once it does. */
    protected static JSONObject startedShow(Activity activity) throws JSONException {
        idleUntil("ShowVC", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowVC.class.getName(), show.getComponent().getClassName());
        return new JSONObject(show.getStringExtra("showData"));
    }

    /** The last six-digit code the server e-mailed to that address. */
    protected static String emailedCode(String email) {
        String printed;
        synchronized (console) { printed = console.toString(); }
        Matcher m = Pattern.compile("E-MAIL para " + Pattern.quote(email) + " \\|[^\\n]*?(\\d{6})").matcher(printed);
        String code = null;
        while (m.find()) code = m.group(1);
        assertNotNull("no code e-mailed to " + email, code);
        return code;
    }

    /** Signs up and confirms an account through the app's AccountManager, which stores the login. */
    protected static JSONObject signedInUser(String name, String email, String password) {
        Context ctx = context();
        AtomicReference<String> hash = new AtomicReference<>();
        AccountManager.signUp(name, email, null, password, ctx, new AuthManager.OnSignUpCompletion() {
            @Override public void onSuccess(String hash_user_id) { hash.set(hash_user_id); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        idleUntil("sign-up", () -> hash.get() != null);
        AtomicReference<JSONObject> confirmed = new AtomicReference<>();
        AccountManager.confirmAccountWithCodeAndLogin(emailedCode(email), hash.get(), ctx, new AlanCall.OnAlanCallCompletion() {
            @Override public void onSuccess(JSONObject data) { confirmed.set(data); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        idleUntil("confirmation", () -> confirmed.get() != null);
        return confirmed.get();
    }

    /** The signed-in reader's entry for the show in the home reply's read_shows_completion. */
    protected static JSONObject homeCompletion(int showId) {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        ShowsManager.loadShowsWithCompletion(context(), new AlanCall.OnAlanCallCompletion() {
            @Override public void onSuccess(JSONObject data) { reply.set(data); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        idleUntil("home reply", () -> reply.get() != null);
        JSONArray completion = reply.get().optJSONArray("read_shows_completion");
        for (int i = 0; completion != null && i < completion.length(); i++) {
            if (completion.optJSONObject(i).optInt("show_id") == showId) return completion.optJSONObject(i);
        }
        return new JSONObject();
    }
}
