/*
 * Drives the Profile tab of a signed-in user through Robolectric against the backend that the
 * chatflix.server property names, and also calls the app's chunked uploader directly. Most tests
 * start with openProfile, which stores a signed-up user, starts MainActivity, switches to Profile
 * and keeps the activity in main for the dialog helpers imported from AccountTest. The upload
 * tests can put a local proxy in front of the backend that answers upload_chunk posts from a
 * scripted queue and forwards every other request. The upload helpers wait for the completion
 * callbacks and then check that no .splitPart chunk files are left in the cache.
 */
package com.taltevel.chatflix;

import static com.taltevel.chatflix.AccountTest.alert;
import static com.taltevel.chatflix.AccountTest.answer;
import static com.taltevel.chatflix.AccountTest.assertNoDialogShowing;
import static com.taltevel.chatflix.AccountTest.click;
import static com.taltevel.chatflix.AccountTest.fragment;
import static com.taltevel.chatflix.AccountTest.loginError;
import static com.taltevel.chatflix.AccountTest.pages;
import static com.taltevel.chatflix.AccountTest.pick;
import static com.taltevel.chatflix.AccountTest.startApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.room.Room;

import com.sun.net.httpserver.HttpServer;
import com.taltevel.chatflix.communications.chunksuploader.ChunksUploader;
import com.taltevel.chatflix.communications.chunksuploader.database.UploadsDatabase;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.UploadRequest;
import com.taltevel.chatflix.communications.chunksuploader.database.entities.Media;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.tabs.ProfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The Profile tab of a signed-in user, password reset from Profile included. */
public class ProfileTest extends BackendTestBase {

    /**
     * Set by openProfile and used by the rest of the same test to look up strings, dialogs and
     * started activities; JUnit 4 makes a new instance for each test, so nothing carries over
     * between tests.
     */
    private MainActivity main;

    /** Signs the user up, starts the app (which signs in with the stored token) and opens Profile. */
    private View openProfile(String name, String email) {
        signedInUser(name, email, "senha123");
        main = startApp(null);
        // Two pages is the signed-in layout; the log-out test below expects one page once the app
        // restarts signed out.
        idleUntil("the Profile tab", () -> pages(main) == 2);
        main.findViewById(R.id.tab_profile).performClick();
        // The tab click must come before this lookup, because the helper finds the fragment that
        // the click shows.
        return fragment(main, ProfileFragment.class).getView();
    }

    /**
     * The cast throws ClassCastException if the id is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void profileTabShowsTheAccount() {
        // Two passes are stored before the app starts, so the count line read below ends in "x 2".
        ChatflixHelper.addFreePassTicket(context());
        ChatflixHelper.addFreePassTicket(context());
        View profile = openProfile("Vera Lima", "vera@example.com");
        assertEquals("Vera Lima", text(profile, R.id.name));
        assertTrue(text(profile, R.id.text1).endsWith("vera@example.com"));
        assertTrue(text(profile, R.id.text2).endsWith("x 2"));
        ImageView avatar = profile.findViewById(R.id.author_pic);
        // The avatar image arrives asynchronously, so the test waits until the ImageView has a
        // drawable.
        idleUntil("the avatar", () -> avatar.getDrawable() != null);
        // a title and a My Space row per business of catalogue.json
        LinearLayout sections = profile.findViewById(R.id.businessSections);
        // Four children means two businesses: child 2 is the title of the second business and
        // child 3 is its My Space row.
        assertEquals(4, sections.getChildCount());
        assertEquals("Café Lisboa", ((TextView) sections.getChildAt(2)).getText().toString());
        // The link is carried as the tag of the row's first child, with the login token added as a
        // query parameter.
        String link = (String) ((ViewGroup) sections.getChildAt(3)).getChildAt(0).getTag();
        assertTrue(link, link.contains("/myspace/c42e9d05/?token="));
    }

    @Test
    public void passwordResetFromProfile() {
        View profile = openProfile("Ivo Sales", "ivo@example.com");
        profile.findViewById(R.id.resetPassword).performClick();
        // The prompt is answered with the account's email, and the next alert's message must
        // contain that same address.
        answer(alert(main.getString(R.string.reset_password_message)), "ivo@example.com");
        alert(main.getString(R.string.reset_password_email_sent_message, "ivo@example.com"));
    }

    @Test
    public void changeName() throws Exception {
        View profile = openProfile("Rui Costa", "rui@example.com");
        profile.findViewById(R.id.changeName).performClick();
        answer(alert(main.getString(R.string.user_profile_enter_your_name)), "Rui Costa Neto");
        // The rename reaches the label asynchronously, so the test polls the label and then checks
        // that the stored user record was also updated.
        idleUntil("the new name", () -> text(profile, R.id.name).equals("Rui Costa Neto"));
        assertEquals("Rui Costa Neto", AccountManager.user(context()).getString("name"));
    }

    @Test
    public void changePictureUploadsItAndTellsTheAvatar() throws Exception {
        View profile = openProfile("Eva Torres", "eva@example.com");
        // The old picture URL is saved so the final assertion can show that the upload replaced
        // it.
        String before = AccountManager.user(context()).getString("pic_media_url");
        List<String> commands = new ArrayList<>();
        // The receiver is registered before the click, so the broadcast cannot be sent before
        // anything is listening; it records each command extra.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { commands.add(intent.getStringExtra("command")); }
        }, new IntentFilter("broadcast_reload_avatar"));

        profile.findViewById(R.id.changePic).performClick();
        // pick, from AccountTest, completes the picture choice that the changePic click started.
        pick(main);
        idleUntil("the avatar broadcast", () -> !commands.isEmpty());
        assertEquals("update_avatar", commands.get(0));
        assertNotEquals(before, AccountManager.user(context()).getString("pic_media_url"));
        // Once the upload has ended, no progress or error dialog should still be showing.
        assertNoDialogShowing();
    }

    @Test
    public void logOutRestartsSignedOutAndEndsTheToken() {
        View profile = openProfile("Leo Braga", "leo@example.com");
        // The token and hash are saved before logging out so they can be restored afterwards, to
        // ask whether the server still accepts them.
        String token = AccountManager.loginToken(context()), hash = AccountManager.hashUserId(context());
        profile.findViewById(R.id.logOutButton).performClick();
        click(alert(main.getString(R.string.ask_logout_message)), DialogInterface.BUTTON_POSITIVE);
        idleUntil("the restart", main::isFinishing);
        assertNull(AccountManager.loginToken(context()));
        assertNull(AccountManager.hashUserId(context()));
        assertFalse(AccountManager.hasUser(context()));
        assertNull(AccountManager.userBusinesses(context()));
        // The activity that the restart started is built here and must show the one-page
        // signed-out layout.
        assertEquals(1, pages(startApp(shadowOf(main).getNextStartedActivity())));

        AccountManager.saveLoginToken(token, context());
        AccountManager.saveHashUserId(hash, context());
        // With the old credentials restored on the device, loginError(null, null) must return an
        // error, which shows that log-out ended the token on the server too.
        assertNotNull("the old token no longer signs in", loginError(null, null));
    }

    @Test
    public void deleteAccountRequestEndsSignedOut() {
        View profile = openProfile("Bia Rocha", "bia@example.com");
        profile.findViewById(R.id.deleteAccount).performClick();
        click(alert(main.getString(R.string.ask_delete_acc_message)), DialogInterface.BUTTON_POSITIVE);
        // Deleting takes two positive answers: first the question, then the success message that
        // names the account's email.
        click(alert(main.getString(R.string.ask_delete_acc_success_email_x, "bia@example.com")), DialogInterface.BUTTON_POSITIVE);
        idleUntil("the restart", main::isFinishing);
        assertFalse(AccountManager.hasUser(context()));
        assertNull(AccountManager.loginToken(context()));
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Signing in with the deleted account's email and password must now fail.
        assertNotNull("the account is gone", loginError("bia@example.com", "senha123"));
    }

    @Test
    public void anUploadResendsARejectedChunkAndStopsOnAFatalOrEndlessRejection() throws Exception {
        // a PNG of noise, over 2 MiB: three chunks
        int[] pixels = new int[900 * 1000];
        // A fixed seed makes the noise the same on every run, and random pixels compress poorly,
        // so 900 x 1000 of them make a PNG of more than 2 MiB.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0x1000000);
        File file = new File(context().getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, 900, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This guards the chunk count that the assertions below depend on.
        assertTrue(file.length() > 2 * 1024 * 1024);

        // The proxy replaces the property, so the real backend is saved here and restored in
        // finally.
        String backend = System.getProperty("chatflix.server");
        Deque<String> script = new ArrayDeque<>();
        AtomicInteger posted = new AtomicInteger();
        HttpServer proxy = proxy(backend, script, posted);
        try {
            // A single scripted status 100 answers the first chunk post in place of the backend,
            // so the uploader sends that chunk again. The resend and the other two chunks go on to
            // the backend: 1 + 3 = 4 posts.
            script.add("{\"status\":100}");
            Media media = (Media) upload(Uri.fromFile(file));
            assertEquals("three chunks, the first one twice", 4, posted.get());
            // The file served at the returned URL must match the original byte for byte, which
            // proves the chunks were joined in the right order.
            try (InputStream served = new URL(media.getURL()).openStream()) {
                assertArrayEquals(Files.readAllBytes(file.toPath()), served.readAllBytes());
            }

            posted.set(0);
            // Status 0 is fatal: the uploader stops after one post and puts the server's message
            // inside its own error text.
            script.add("{\"status\":0,\"message\":\"Disco cheio\"}");
            assertEquals("Upload failed!\n(Disco cheio)", upload(Uri.fromFile(file)));
            assertEquals(1, posted.get());

            posted.set(0);
            // Ten scripted rejections for one chunk: the uploader gives up after ten posts, the
            // first try plus nine resends, and reports an incomplete upload.
            for (int i = 0; i < 10; i++) script.add("{\"status\":100}");
            assertEquals("Upload ended incomplete! Please try again.", upload(Uri.fromFile(file)));
            assertEquals("the first try and nine more", 10, posted.get());
        } finally {
            proxy.stop(0);
            // The property is restored, so the upload of the extension-less copy below goes
            // straight to the real backend.
            System.setProperty("chatflix.server", backend);
        }
        File bare = new File(context().getCacheDir(), "noise");
        Files.copy(file.toPath(), bare.toPath());
        // The same bytes under a name with no extension are refused with this message.
        assertEquals("Pedido de envio inválido.", upload(Uri.fromFile(bare)));
    }

    @Test
    public void aListUploadLeavesTheCallersListsAndAnUnreadableImageEndsInAnError() throws Exception {
        // A mutable list holding one bitmap, sent twice, so the test can see whether either upload
        // changed it.
        List<Bitmap> images = new ArrayList<>(List.of(Bitmap.createBitmap(90, 100, Bitmap.Config.ARGB_8888)));
        List<Media> first = uploadList(images), second = uploadList(images);
        // The caller's list still holds one bitmap, and each upload reports exactly one Media, so
        // the second result holds nothing from the first.
        assertEquals(1, images.size());
        assertEquals(1, first.size());
        assertEquals(1, second.size());

        File text = new File(context().getCacheDir(), "nota.png");
        Files.write(text.toPath(), "não é uma imagem".getBytes("UTF-8"));
        // Text bytes under a .png name must end in an error string, not a Media.
        assertFalse(upload(Uri.fromFile(text)) instanceof Media);

        // a stored request the server hands out again is replaced
        UploadsDatabase database = Room.inMemoryDatabaseBuilder(context(), UploadsDatabase.class).allowMainThreadQueries().build();
        UploadRequest request = new UploadRequest();
        request.id = 41;
        database.uploadRequestDao().insert(request);
        request.size = 9;
        // Inserting the same id 41 a second time replaces the row, so reading it back gives the
        // new size 9 rather than a conflict.
        database.uploadRequestDao().insert(request);
        assertEquals(9, database.uploadRequestDao().request(41).size);
    }

    private static List<Media> uploadList(List<Bitmap> images) {
        List<List<Media>> heard = new ArrayList<>();
        ChunksUploader.getInstance().startChunkUploadForImagesList(images, context(), new ChunksUploader.OnMediasUploadCompletion() {
            @Override public void onProgress(float percentage) {}
            @Override public void onSuccess(List<Media> medias) { heard.add(medias); }
            // An error fails the test by throwing from inside the callback.
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        // Only the first reported list is returned; later callbacks would only be added to heard.
        idleUntil("the list's upload", () -> !heard.isEmpty());
        return heard.get(0);
    }

    /** Uploads the file with the app's uploader: the Media or the error that followed onDoneBefore. */
    private static Object upload(Uri file) {
        // Collects every callback in the order it arrives: the "done" marker, then a Media or an
        // error string.
        List<Object> heard = new ArrayList<>();
        ChunksUploader.getInstance().startChunkUploadForImage(file, context(), new ChunksUploader.OnMediaUploadCompletion() {
            @Override public void onSuccess(Media media) { heard.add(media); }
            @Override public void onError(String message) { heard.add(message); }
            @Override public void onDoneBefore() { heard.add("done"); }
        }, null);
        // Two entries mean onDoneBefore and the outcome have both been called.
        idleUntil("the upload's end", () -> heard.size() == 2);
        // The extra 200 ms of idling gives a late third callback time to appear, and the next
        // assertion would then fail.
        idleFor(200);
        assertEquals(2, heard.size());
        assertEquals("done", heard.get(0));
        // The chunk files must be gone after every outcome, success or error.
        assertEquals("no chunk files left", 0, context().getCacheDir().list((dir, name) -> name.endsWith(".splitPart")).length);
        return heard.get(1);
    }

    /**
     * Stands between the app and the backend: upload_chunk is answered from the script while it
     * lasts, everything else is passed on.
     */
    private static HttpServer proxy(String backend, Deque<String> script, AtomicInteger chunksPosted) throws IOException {
        // Port 0 makes the system choose a free loopback port, and a backlog of 0 takes the
        // default.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            // The body is read in full before routing, so it is still available if the request has
            // to be forwarded.
            byte[] body = exchange.getRequestBody().readAllBytes(), answer;
            String scripted = null;
            if (exchange.getRequestURI().toString().contains("f=upload_chunk")) {
                chunksPosted.incrementAndGet();
                // poll returns null once the script is used up, so later chunk posts fall through
                // to the backend but are still counted.
                scripted = script.poll();
            }
            if (scripted != null) {
                answer = scripted.getBytes("UTF-8");
            } else {
                // The same path and query are sent to the backend; setDoOutput makes
                // HttpURLConnection send a POST with the original Content-Type and body.
                HttpURLConnection forward = (HttpURLConnection) new URL(backend + exchange.getRequestURI()).openConnection();
                forward.setDoOutput(true);
                forward.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
                forward.getOutputStream().write(body);
                answer = forward.getInputStream().readAllBytes();
            }
            // The answer always goes back with status 200 and its exact length, whether it came
            // from the script or from the backend.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        System.setProperty("chatflix.server", "http://127.0.0.1:" + proxy.getAddress().getPort());
        return proxy;
    }
}
