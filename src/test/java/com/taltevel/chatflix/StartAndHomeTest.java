/*
 * Each test launches MainActivity with Robolectric through start(), mostly with the intent the
 * launcher resolves, then polls with idleUntil until the feed or a server reply has arrived before
 * asserting. The tests cover the signed-out feed, a stored login signing in again, a session the
 * server already ended, reading progress after a pull-down, deep links and link extras, and the AI
 * chat button. Robolectric draws no frames and does not run gestures, so scrolled() and pullDown()
 * trigger the callbacks those would trigger. cover() reads cells of the first category only, and
 * returns null until they are laid out so that callers can poll.
 */
package com.taltevel.chatflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;
import com.taltevel.chatflix.customs.CustomBrowser;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * context(), signedInUser, idleUntil, idleFor and startedShow are not declared here and no static
 * import supplies them, so they come from BackendTestBase.
 */
public class StartAndHomeTest extends BackendTestBase {

    @Test
    public void startShowsTheHomeFeed() throws Exception {
        MainActivity activity = start(launcher());
        RecyclerView categories = activity.findViewById(R.id.recyclerView);
        // The feed loads asynchronously, so the counts below would read an empty list if they were
        // checked before the first cover cell exists.
        idleUntil("home feed", () -> cover(categories, 0) != null);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Em alta", ((TextView) categories.getChildAt(0).findViewById(R.id.categoryTitle)).getText().toString());
        assertEquals(3, ((RecyclerView) categories.getChildAt(0).findViewById(R.id.showsRecyclerView)).getAdapter().getItemCount());
        BottomNavigationView bar = activity.findViewById(R.id.bottomNav);
        assertTrue(bar.getMenu().findItem(R.id.tab_home).isVisible());
        // signed out: Home is the only page and Profile offers the login instead
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.viewPager)).getAdapter().getItemCount());
        // While signed out, the Profile tab does not take the selection: Home stays selected and a
        // login dialog with three entries opens instead.
        bar.findViewById(R.id.tab_profile).performClick();
        assertEquals(R.id.tab_home, bar.getSelectedItemId());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertEquals(3, login.getListView().getCount());
        login.dismiss();

        // the AI button fades away as the feed scrolls up, and only then stops taking taps
        categories.scrollBy(0, 1000);
        // scrollBy alone does not notify scroll listeners, so the button would keep its alpha
        // unless scrolled() dispatches the change.
        scrolled(categories);
        Button ai = activity.findViewById(R.id.aiButton);
        // The offset must first pass 19 dp, so a feed too short to scroll that far fails here, and
        // the message shows the offset reached, rather than failing at the alpha check.
        assertTrue("offset " + categories.computeVerticalScrollOffset(), categories.computeVerticalScrollOffset() > Helper.dpToPx(19, activity));
        assertEquals(0f, ai.getAlpha(), 0f);
        assertFalse(ai.isEnabled());
    }

    @Test
    public void aStoredLoginSignsInAgainAndAddsTheProfileTab() {
        signedInUser("Bia", "bia@example.com", "segredo");
        // only a login reply stores the businesses again
        AccountManager.removeUserBusinesses(context());
        MainActivity activity = start(launcher());
        // The businesses were removed above, so their return shows that the login reply has been
        // handled.
        idleUntil("login with the stored token", () -> AccountManager.userBusinesses(context()) != null);
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // A signed-in user gets two pages, Home and Profile, where the signed-out test got one.
        assertEquals(2, pager.getAdapter().getItemCount());
        BottomNavigationView bar = activity.findViewById(R.id.bottomNav);
        bar.findViewById(R.id.tab_profile).performClick();
        assertEquals(R.id.tab_profile, bar.getSelectedItemId());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aStoredLoginTheServerEndedSignsOutWithItsMessage() {
        signedInUser("Caio", "caio@example.com", "segredo");
        AtomicBoolean ended = new AtomicBoolean();
        // The token is ended on the server first, so the stored login that MainActivity sends at
        // start is stale. onError fails the test instead of leaving idleUntil to time out.
        AccountManager.sendLogout(context(), new AlanCall.OnAlanCallCompletion() {
            @Override public void onSuccess(JSONObject data) { ended.set(true); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        idleUntil("logout on the server", ended::get);
        start(launcher());
        // message() gives an empty string while no dialog or message view exists, so the check
        // stays false and polling continues instead of throwing.
        idleUntil("the server's message", () -> message(ShadowDialog.getLatestDialog()).startsWith("Sua sessão terminou"));
        assertFalse(AccountManager.hasUser(context()));
    }

    @Test
    public void theFeedShowsReadingProgressAfterAPullDown() {
        signedInUser("Duda", "duda@example.com", "segredo");
        MainActivity activity = start(launcher());
        RecyclerView categories = activity.findViewById(R.id.recyclerView);
        idleUntil("home feed", () -> cover(categories, 0) != null);
        // Waiting another second means the bar is seen as invisible after loading has settled, not
        // merely before progress could arrive.
        idleFor(1000);
        assertEquals(View.INVISIBLE, cover(categories, 0).findViewById(R.id.progressBar).getVisibility());
        // show 1 at episode 2 of 2, scene 2 of 2: three quarters read
        ChatflixHelper.sendToServerLastReadForShowID(1, 2, 2, 1, 75, context());
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // Each time a refresh has ended, the loop pulls again, so a refresh that ran before the
        // server stored the progress is retried. cover can be null while the list rebinds.
        idleUntil("the progress after pulling down", () -> {
            if (!swipe.isRefreshing()) pullDown(swipe);
            View show = cover(categories, 0);
            ProgressBar progress = show == null ? null : show.findViewById(R.id.progressBar);
            return progress != null && progress.getVisibility() == View.VISIBLE && progress.getProgress() == 75;
        });
        // Only show 1 got progress, so the second cell's bar stays hidden.
        assertEquals(View.INVISIBLE, cover(categories, 1).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aSeriesLinkOpensThatShow() throws Exception {
        // A view intent for a series URI starts MainActivity directly, not through the launcher
        // intent.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("chatflix://series/2")));
        JSONObject data = startedShow(activity);
        // The id 2 opened matches the last path segment of the URI, and the show's data holds its
        // two episodes and a free-trial field.
        assertEquals(2, data.getInt("id"));
        assertEquals(2, data.getJSONArray("episodes").length());
        assertTrue(data.has("free_trial_stop"));
    }

    @Test
    public void aLinkExtraOpensOnlyWebPages() {
        // An https link extra opens FinestWebViewActivity with the same URL in its "url" extra,
        // while a non-web scheme at 136 starts no activity at all.
        Intent web = shadowOf(start(launcher().putExtra("link", "https://app.example/novidades"))).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://app.example/novidades", web.getStringExtra("url"));
        assertNull(shadowOf(start(launcher().putExtra("link", "market://details?id=x"))).getNextStartedActivity());
    }

    @Test
    public void theAiButtonOpensTheChosenBusinessChat() throws Exception {
        signedInUser("Eva", "eva@example.com", "segredo");
        MainActivity activity = start(launcher());
        idleUntil("home feed", () -> cover(activity.findViewById(R.id.recyclerView), 0) != null);
        activity.findViewById(R.id.aiButton).performClick();
        // The dialog lists the signed-in user's businesses in the order they are checked here.
        ListView businesses = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Livraria do Farol", businesses.getAdapter().getItem(0));
        assertEquals("Café Lisboa", businesses.getAdapter().getItem(1));
        // Clicking position 1, the second entry, should pick the business whose id is "2", as
        // checked at 156.
        businesses.performItemClick(null, 1, 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomBrowser.class.getName(), browser.getComponent().getClassName());
        String url = browser.getStringExtra("url"), prefix = "https://app.example/business/ai/chat/?t=";
        assertTrue(url, url.startsWith(prefix));
        // The part after "?t=" decrypts to a JSON token that must carry the stored login token,
        // the hashed user id and the chosen business id.
        JSONObject token = SecureDataCommunication.decrypt(url.substring(prefix.length()));
        assertEquals(AccountManager.loginToken(context()), token.getString("login_token"));
        assertEquals(AccountManager.hashUserId(context()), token.getString("hash_user_id"));
        assertEquals("2", token.getString("business_id"));
    }

    /** The Intent the launcher sends, as the manifest resolves it. */
    private static Intent launcher() {
        // getLaunchIntentForPackage resolves the manifest's launcher activity, and the assertion
        // guards that it is still MainActivity.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static MainActivity start(Intent intent) {
        // setup() runs create, start, postCreate and resume and makes the activity visible, so
        // views are measured and laid out.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The cover cell of the first category's show at that position, once laid out. */
    private static View cover(RecyclerView categories, int position) {
        // There are no children before the feed is laid out, and returning null here lets callers
        // poll instead of throwing.
        if (categories.getChildCount() == 0) return null;
        RecyclerView shows = categories.getChildAt(0).findViewById(R.id.showsRecyclerView);
        return shows.getChildCount() > position ? shows.getChildAt(position) : null;
    }

    /** What a drawn frame tells the view tree after a scroll (Robolectric draws no frames). */
    private static void scrolled(View view) throws ReflectiveOperationException {
        // ViewTreeObserver does not expose dispatchOnScrollChanged publicly, hence the reflection.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(view.getViewTreeObserver());
    }

    private static String message(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /**
     * What the SwipeRefreshLayout does when a pull down settles: show the spinner, then call its
     * listener (its spinner's end needs a real draw, which Robolectric does not make).
     */
    private static void pullDown(SwipeRefreshLayout swipe) {
        try {
            // SwipeRefreshLayout keeps its listener in the private mListener field, and a gesture
            // is the only public path to onRefresh.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // Setting refreshing first keeps isRefreshing true until the app clears it, which
            // stops the polling loop from pulling again in the meantime.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field, for example after a library change, fails the test clearly instead
            // of being swallowed.
            throw new AssertionError(e);
        }
    }
}
