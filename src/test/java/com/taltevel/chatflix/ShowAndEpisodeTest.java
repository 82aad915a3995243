/*
 * Follows a reader from a home cover through ShowVC's episode list and EpisodeVC's scene list to
 * ChatRoomVC, then checks what ChatflixHelper stores as reading progress and what happens past a
 * free trial: a free pass, a purchase or a share. Each screen is built from the Intent that the
 * previous one started, taken from its Robolectric shadow, so every step checks the extras it was
 * given. The chat room is never run: its results are fed back with receiveResult, using result
 * code 8 with a scene_index from the chat room and code 7 from a finished EpisodeVC. Helpers wait
 * for lists to fill, tap rows, pick dialog choices and format the free trial stop.
 */
package com.taltevel.chatflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.taltevel.chatflix.Helpers.BillingManager;
import com.taltevel.chatflix.chatroom.ChatRoomVC;
import com.taltevel.chatflix.managers.ChatflixHelper;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ShowAndEpisodeTest extends BackendTestBase {

    @Test
    public void coverOnHomeOpensTheShowWithItsEpisodes() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView categories = home.findViewById(R.id.recyclerView);
        // Covers arrive asynchronously, so the test waits until both the first category row and
        // its inner shows list have children.
        idleUntil("covers", () -> categories.getChildCount() > 0
                && ((RecyclerView) categories.getChildAt(0).findViewById(R.id.showsRecyclerView)).getChildCount() > 0);
        RecyclerView shows = categories.getChildAt(0).findViewById(R.id.showsRecyclerView);
        shows.getChildAt(0).findViewById(R.id.coverPicture).performClick();

        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowVC.class.getName(), intent.getComponent().getClassName());
        JSONObject light = new JSONObject(intent.getStringExtra("showData"));
        // The cover passes a light show with no episodes, so ShowVC has to fetch the episodes
        // itself.
        assertFalse(light.has("episodes"));

        ShowVC show = Robolectric.buildActivity(ShowVC.class, intent).setup().get();
        ListView episodes = idleUntilListed(show);
        assertEquals("O Segredo da Ilha", text(show, R.id.titleTextView));
        assertEquals(light.getString("description"), text(show, R.id.descriptionTextView));
        assertEquals(2, episodes.getAdapter().getCount());
        assertEquals("Episódio 2 - A caverna", episodes.getAdapter().getItem(1));
        // ShowVC also stored the episode count, which the helper now reports as 2 for show 1.
        assertEquals(2, ChatflixHelper.getNumberOfEpisodesForShowID(1, context()));
    }

    @Test
    public void anEpisodeOpensItsScenesAndAFinishedEpisodeLeadsToTheNext() throws Exception {
        // Signed in, so the finished episode and show are recorded on the server, where
        // homeCompletion reads them.
        signedInUser("Leitor", "episodes@example.com", "segredo123");
        ShowVC show = openShow(1).get();
        Intent first = tapRow(show, show.findViewById(R.id.listView), 0);
        assertEquals(EpisodeVC.class.getName(), first.getComponent().getClassName());
        JSONObject episodeData = new JSONObject(first.getStringExtra("episodeData"));
        assertEquals(11, episodeData.getInt("id"));
        assertEquals(1, episodeData.getInt("episode_index"));
        assertEquals("1", first.getStringExtra("showID"));
        assertEquals(2, first.getIntExtra("totalNumberOfEpisodes", 0));
        // A fresh start from the list does not jump to the last scene, and show 1 has no trial
        // stop.
        assertFalse(first.getBooleanExtra("pushToLastScene", true));
        assertFalse(first.hasExtra("free_trial_stop"));

        EpisodeVC episode = Robolectric.buildActivity(EpisodeVC.class, first).setup().get();
        ListView scenes = idleUntilListed(episode);
        assertEquals(2, scenes.getAdapter().getCount());
        // getNextStartedActivity gives null when the tap started nothing.
        assertNull("a locked scene opens nothing", tapRow(episode, scenes, 1));
        Intent chat = tapRow(episode, scenes, 0);
        assertEquals(ChatRoomVC.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, new JSONObject(chat.getStringExtra("sceneData")).getInt("scene_index"));
        assertEquals(1, chat.getIntExtra("episode_index", 0));
        assertEquals(2, chat.getIntExtra("totalNumberOfScenesInCurrentEpisode", 0));

        // The chat room ends the last scene.
        shadowOf(episode).receiveResult(chat, 8, new Intent().putExtra("scene_index", 2));
        // Scene index 2 equals the two scenes of the episode, so EpisodeVC finishes with code 7
        // and passes episode_index 1 upward.
        assertTrue(episode.isFinishing());
        assertEquals(7, shadowOf(episode).getResultCode());
        assertEquals(1, shadowOf(episode).getResultIntent().getIntExtra("episode_index", 0));
        // String.valueOf turns a missing array into "null", so polling goes on until the server
        // lists exactly episode 1.
        idleUntil("finished episode on the server", () -> String.valueOf(homeCompletion(1).optJSONArray("finished_episodes")).equals("[1]"));

        // Passing the finished episode's result to ShowVC makes it start episode 2 at its last
        // scene.
        shadowOf(show).receiveResult(first, 7, shadowOf(episode).getResultIntent());
        Intent second = shadowOf(show).getNextStartedActivity();
        assertEquals(2, new JSONObject(second.getStringExtra("episodeData")).getInt("episode_index"));
        assertTrue(second.getBooleanExtra("pushToLastScene", false));
        // The next episode goes straight into its chat.
        EpisodeVC next = Robolectric.buildActivity(EpisodeVC.class, second).setup().get();
        idleUntil("next chat", () -> shadowOf(next).peekNextStartedActivity() != null);
        Intent nextChat = shadowOf(next).getNextStartedActivity();
        assertEquals(2, nextChat.getIntExtra("episode_index", 0));
        assertEquals(121, new JSONObject(nextChat.getStringExtra("sceneData")).getInt("id"));

        // Episode 2 is the last of two, so ShowVC starts nothing and the whole show is marked
        // finished on the server.
        shadowOf(show).receiveResult(second, 7, new Intent().putExtra("episode_index", 2));
        assertNull(shadowOf(show).getNextStartedActivity());
        idleUntil("finished show on the server", () -> homeCompletion(1).optBoolean("finished"));
    }

    @Test
    public void aReadSceneUnlocksTheNextAndTheChatGoesOnThere() throws Exception {
        ShowVC show = openShow(3).get();
        Intent intent = tapRow(show, show.findViewById(R.id.listView), 0);
        ActivityController<EpisodeVC> controller = Robolectric.buildActivity(EpisodeVC.class, intent).setup();
        EpisodeVC episode = controller.get();
        ListView scenes = idleUntilListed(episode);
        Intent chat = tapRow(episode, scenes, 0);
        // The episode is paused and stopped so the result arrives while it is in the background,
        // as it would when coming back from the chat room.
        controller.pause().stop();
        // What the chat room saves at the end of scene 1, then its result.
        ChatflixHelper.saveReadForShowID(3, 1, 1, 0, context());
        ChatflixHelper.saveReadForShowID(3, 1, 2, 0, context());
        // Scene index 1 is below the two scenes of the episode, so EpisodeVC stays open and opens
        // scene 2, whose id is 312.
        shadowOf(episode).receiveResult(chat, 8, new Intent().putExtra("scene_index", 1));
        controller.restart().resume();

        idleUntil("scene 2 opened", () -> shadowOf(episode).peekNextStartedActivity() != null);
        assertEquals(312, new JSONObject(shadowOf(episode).getNextStartedActivity().getStringExtra("sceneData")).getInt("id"));
        assertFalse(episode.isFinishing());
        // The list reloads after the restart; row 1 is enabled once scene 2 is unlocked, and the
        // leading markers of the two rows differ.
        idleUntil("reloaded", () -> scenes.getChildCount() == 2 && scenes.getChildAt(1).isEnabled());
        assertEquals("○Cena 1", ((TextView) scenes.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("●Cena 2", ((TextView) scenes.getChildAt(1).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void readingPastTheLastSceneMovesOnOnlyWithTheEpisodeCount() throws Exception {
        Context ctx = context();
        // Scene count known, episode count never saved: the end of episode 1 ends the show.
        ChatflixHelper.saveDataForShowID(9, 1, 2, ctx);
        // Scene 3 of a two-scene episode is past its end, and with no stored episode count the
        // show is finished and progress returns to 1/1.
        ChatflixHelper.saveReadForShowID(9, 1, 3, 0, ctx);
        assertTrue(ChatflixHelper.isFinishedShowID(9, ctx));
        assertContinuation(9, 1, 1);

        // Show 8 has two episodes of two scenes each. Progress then goes from 1/1, to 1/2 with
        // message 4 saved, to 2/1 after scene 3, and finally to finished and back to 1/1.
        ChatflixHelper.saveDataForShowID(8, 2, ctx);
        ChatflixHelper.saveDataForShowID(8, 1, 2, ctx);
        ChatflixHelper.saveDataForShowID(8, 2, 2, ctx);
        assertContinuation(8, 1, 1);
        ChatflixHelper.saveReadForShowID(8, 1, 2, 4, ctx);
        assertContinuation(8, 1, 2);
        assertEquals(4, ChatflixHelper.getMessageIndexForShowID(8, 1, 2, ctx));
        ChatflixHelper.saveReadForShowID(8, 1, 3, 0, ctx);
        assertContinuation(8, 2, 1);
        assertFalse(ChatflixHelper.isFinishedShowID(8, ctx));
        ChatflixHelper.saveReadForShowID(8, 2, 3, 0, ctx);
        assertTrue(ChatflixHelper.isFinishedShowID(8, ctx));
        assertContinuation(8, 1, 1);
    }

    @Test
    public void pastTheFreeTrialAFreePassUnlocksTheShow() throws Exception {
        // One pass is stored before the show opens, so the offer reads "(você tem 1)".
        ChatflixHelper.addFreePassTicket(context());
        ShowVC show = openShow(2).get();
        Intent first = tapRow(show, show.findViewById(R.id.listView), 0);
        // For show 2 the trial stops at episode 1, scene 2, message 2, and the same stop is passed
        // on to the chat room.
        assertEquals("1/2/2", trialStop(first));

        EpisodeVC episode = Robolectric.buildActivity(EpisodeVC.class, first).setup().get();
        Intent chat = tapRow(episode, idleUntilListed(episode), 0);
        assertEquals("1/2/2", trialStop(chat));
        int tryPurchase = show.getResources().getInteger(R.integer.TRY_PURCHASE);
        // The TRY_PURCHASE resource value is used as the result code; EpisodeVC finishes and
        // passes the same code up to ShowVC.
        shadowOf(episode).receiveResult(chat, tryPurchase, new Intent());
        assertTrue(episode.isFinishing());
        assertEquals(tryPurchase, shadowOf(episode).getResultCode());

        // Given that result, ShowVC shows the choice dialog whose items the calls below tap.
        shadowOf(show).receiveResult(first, tryPurchase, shadowOf(episode).getResultIntent());
        choose("Usar um passe livre (você tem 1)");
        assertEquals(0, ChatflixHelper.freePassTicketsCount(context()));
        // Using the pass spends it, leaving 0, and stores a ticket that unlocks show 2.
        assertTrue(ChatflixHelper.hasTicketForShowID(2, context()));
        // Reading goes on where it stopped, with no trial stop now.
        Intent resumed = shadowOf(show).getNextStartedActivity();
        assertTrue(resumed.getBooleanExtra("pushToLastScene", false));
        assertFalse(resumed.hasExtra("free_trial_stop"));
    }

    @Test
    public void buyingTheShowEndsUnpaid() throws Exception {
        signedInUser("Compradora", "buyer@example.com", "segredo123");
        ShowVC show = openShow(2).get();
        Intent first = tapRow(show, show.findViewById(R.id.listView), 0);
        // The purchase offer is raised straight from ShowVC with an empty result Intent, without
        // running an episode.
        shadowOf(show).receiveResult(first, show.getResources().getInteger(R.integer.TRY_PURCHASE), new Intent());
        AlertDialog choices = choose("Comprar a série");
        // The test waits for a dialog other than the choices; under Robolectric the purchase does
        // not complete, so that dialog says so.
        idleUntil("purchase message", () -> ShadowDialog.getLatestDialog() != choices && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("A compra não foi concluída.", message.getText().toString());
        assertFalse(ChatflixHelper.checkIfPurchasedShowID(2, context()));
        assertEquals(0, ChatflixHelper.getAllSuccessfulTransaction(context()).length());
        // Nothing was bought, so the first episode still carries its trial stop.
        assertTrue(tapRow(show, show.findViewById(R.id.listView), 0).hasExtra("free_trial_stop"));

        // set to paid here, in the test: the server cannot verify the token, so nothing unlocks
        Field manager = ShowVC.class.getDeclaredField("billingManager"), listener = BillingManager.class.getDeclaredField("listener");
        // The private billingManager and its listener are reached by reflection; renaming either
        // field makes getDeclaredField throw NoSuchFieldException.
        manager.setAccessible(true);
        listener.setAccessible(true);
        ((BillingManager.BillingUpdatesListener) listener.get(manager.get(show))).onConsumeFinished("pago-456", BillingClient.BillingResponseCode.OK);
        // The report is answered asynchronously; the test waits for the error message that
        // contains the token.
        idleUntil("the report's answer", () -> {
            TextView error = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return error != null && error.getText().toString().equals(show.getString(R.string.show_purchase_error_x, "pago-456"));
        });
        // The transaction is stored on the device even though the show stays locked.
        assertEquals(1, ChatflixHelper.getAllSuccessfulTransaction(context()).length());
        assertFalse(ChatflixHelper.checkIfPurchasedShowID(2, context()));
    }

    @Test
    public void sharingTheShowEarnsAFreePassEachTime() throws Exception {
        ShowVC show = openShow(2).get();
        Intent first = tapRow(show, show.findViewById(R.id.listView), 0);
        shadowOf(show).receiveResult(first, show.getResources().getInteger(R.integer.TRY_PURCHASE), new Intent());
        // Each round shares once and earns one pass, so the count goes 1 and then 2.
        for (int passes = 1; passes <= 2; passes++) {
            choose("Compartilhar e ganhar um passe livre");
            Intent launch = shadowOf(show).getNextStartedActivity();
            assertEquals(ShareToUnlockVC.class.getName(), launch.getComponent().getClassName());
            ShareToUnlockVC share = Robolectric.buildActivity(ShareToUnlockVC.class, launch).setup().get();
            idleFor(800);
            share.findViewById(R.id.facebookButton).performClick();
            Intent chooser = shadowOf(share).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The chooser wraps a SEND Intent whose text links to series 2.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("chatflix://series/2"));

            shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null);
            assertTrue(share.isFinishing());
            assertEquals(ShareToUnlockVC.RESULT_DID_SHARE, shadowOf(share).getResultCode());
            // The share result is passed on to ShowVC, which adds one pass for it.
            shadowOf(show).receiveResult(launch, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
            assertEquals(passes, ChatflixHelper.freePassTicketsCount(context()));
        }
        // The earned passes are offered at once.
        choose("Usar um passe livre (você tem 2)");
        assertTrue(ChatflixHelper.hasTicketForShowID(2, context()));
        // a manager made again with its host, as after a rotation, has no completion to call
        new ShareToUnlockVCManager(show).onActivityResult(show.getResources().getInteger(R.integer.FACEBOOK_SHARE_REQUEST), ShareToUnlockVC.RESULT_DID_SHARE, null);
    }

    private static ActivityController<ShowVC> openShow(int id) {
        // The showData holds nothing but the id, so ShowVC loads the rest itself.
        Intent intent = new Intent(context(), ShowVC.class).putExtra("showData", "{\"id\":" + id + "}");
        ActivityController<ShowVC> controller = Robolectric.buildActivity(ShowVC.class, intent).setup();
        idleUntilListed(controller.get());
        // The controller is returned, not the activity, so tests can drive the lifecycle.
        return controller;
    }

    private static ListView idleUntilListed(Activity activity) {
        ListView list = activity.findViewById(R.id.listView);
        idleUntil("list of " + activity.getClass().getSimpleName(), () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** Taps a row as a reader does and returns what it started, if anything. */
    private static Intent tapRow(Activity activity, ListView list, int position) {
        // getChildAt counts visible children, so position matches the row only while the list is
        // scrolled to the top.
        idleUntil("row " + position, () -> list.getChildCount() > position);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        // Gives null if the tap started nothing, and takes the Intent off the queue so later calls
        // see only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Picks the item with that text in the showing choice dialog and returns the dialog. */
    private static AlertDialog choose(String item) {
        // The latest dialog must be an AlertDialog; anything else throws ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView items = dialog.getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(adapter.getItem(i).toString())) {
                // No view is passed; the position and the id are both i.
                items.performItemClick(null, i, i);
                return dialog;
            }
        }
        throw new AssertionError("no choice " + item);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** free_trial_stop as episode/scene/message. */
    private static String trialStop(Intent intent) throws Exception {
        // getInt throws JSONException if any of the three indexes is missing.
        JSONObject stop = new JSONObject(intent.getStringExtra("free_trial_stop"));
        return stop.getInt("episode_index") + "/" + stop.getInt("scene_index") + "/" + stop.getInt("message_index");
    }

    private static void assertContinuation(int showId, int episodeIndex, int sceneIndex) throws Exception {
        // The continuation is worked out from the progress stored on the device, and the test
        // compares only its episode and scene.
        JSONObject continuation = ChatflixHelper.getToBeContinuedFromShowID(showId, context());
        assertEquals(episodeIndex, continuation.getInt("episode_index"));
        assertEquals(sceneIndex, continuation.getInt("scene_index"));
    }

}
