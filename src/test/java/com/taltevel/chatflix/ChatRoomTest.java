/*
 * Drives the chat room against the stub backend: most tests open a show as a link does, tap an
 * episode row in ShowVC and a scene row in EpisodeVC, and start ChatRoomVC with the Intent each
 * tap produced. The private helpers read displayed state back from the views, such as the
 * adapter's item count, the progress bar and a quiz cell's option rows, and idle the main looper
 * until the needed views exist. Tests that must start mid-scene first store a reading position
 * with ChatflixHelper.unsafeSaveDataForShowID, and progress kept on the server is read back
 * through homeCompletion. The last test checks quiz and progress calculations directly, with no
 * views.
 */
package com.taltevel.chatflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.taltevel.chatflix.AlanChatRoom.adapters.CRMBaseViewHolder;
import com.taltevel.chatflix.AlanChatRoom.adapters.ChatRoomAdapter;
import com.taltevel.chatflix.AlanChatRoom.adapters.extentions.OptionButton;
import com.taltevel.chatflix.AlanChatRoom.model.GeoMessage;
import com.taltevel.chatflix.AlanChatRoom.model.Users;
import com.taltevel.chatflix.chatroom.ChatRoomVC;
import com.taltevel.chatflix.customs.AlanVideoPlayerVC;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.managers.MessagesProcessing;
import com.taltevel.chatflix.profile_characters.CharactersVC;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ChatRoomTest extends BackendTestBase {

    /** Opens the show as a link does and taps the episode in that row: its EpisodeVC. */
    private static EpisodeVC episode(int showId, int row) {
        // ShowVC gets only the id in showData, as a series link gives it, and its list appears
        // once the adapter is set, which tapRow waits for.
        Intent show = new Intent(context(), ShowVC.class).putExtra("showData", "{\"id\":" + showId + "}");
        return Robolectric.buildActivity(EpisodeVC.class, tapRow(Robolectric.buildActivity(ShowVC.class, show).setup().get(), row)).setup().get();
    }

    private static Intent tapRow(Activity activity, int row) {
        ListView list = activity.findViewById(R.id.listView);
        // Waiting until the list has more children than row makes sure that row's view exists
        // before performItemClick; the Intent the tap started is then taken from the shadow.
        idleUntil("the list", () -> list.getAdapter() != null && list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps the scene in that row and starts the chat room with the Intent EpisodeVC built. */
    private static ActivityController<ChatRoomVC> chat(EpisodeVC episode, int row) {
        // setup runs create, start and resume, but the scene's messages arrive later, so the
        // helper waits until at least one is shown.
        ActivityController<ChatRoomVC> chat = Robolectric.buildActivity(ChatRoomVC.class, tapRow(episode, row)).setup();
        idleUntil("the scene", () -> shown(chat.get()) > 0);
        return chat;
    }

    private static int shown(ChatRoomVC chat) {
        // The adapter's item count is the number of messages revealed so far, which each next tap
        // raises by one in the tests below.
        return ((RecyclerView) chat.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static void next(ChatRoomVC chat) {
        chat.findViewById(R.id.nextButton).performClick();
    }

    private static int progress(ChatRoomVC chat) {
        return ((ProgressBar) chat.findViewById(R.id.progressView)).getProgress();
    }

    private static CRMBaseViewHolder cell(ChatRoomVC chat, int position) {
        ((RecyclerView) chat.findViewById(R.id.recyclerView)).scrollToPosition(position);
        idleUntil("cell " + position, () -> chat.getCellAtRowIndex(position) != null);
        return (CRMBaseViewHolder) chat.getCellAtRowIndex(position);
    }

    /** The option's row holds its mark (once the answers show) and then its button. */
    private static ViewGroup optionRow(CRMBaseViewHolder cell, int i) {
        return (ViewGroup) cell.quizOptionsStack.getChildAt(i);
    }

    private static OptionButton option(CRMBaseViewHolder cell, int i) {
        // The button is taken as the row's last child because the mark view sits before it only
        // once the answers show, so a fixed index would miss it.
        ViewGroup row = optionRow(cell, i);
        return (OptionButton) row.getChildAt(row.getChildCount() - 1);
    }

    private static void assertMarked(CRMBaseViewHolder cell, int i, String mark, boolean selected) {
        assertEquals(mark, ((TextView) optionRow(cell, i).getChildAt(0)).getText().toString());
        OptionButton button = option(cell, i);
        assertEquals(selected, button.isOptionSelected());
        assertEquals(context().getColor(selected ? R.color.white : R.color.systemBlack), button.getCurrentTextColor());
        assertEquals(mark.equals("\u2705") ? 1f : 0.35f, button.getAlpha(), 0.001f);
        assertFalse(button.isEnabled());
    }

    private static String media(String path) {
        // Media URLs resolve against the running stub's address, so expected values are built from
        // the same chatflix.server setting.
        return System.getProperty("chatflix.server") + path;
    }

    @Test
    public void nextRevealsMessagesSavesResumesReplaysAndEndsTheScene() throws Exception {
        signedInUser("Leitora", "leitora@example.com", "segredo6");
        EpisodeVC episode = episode(2, 0);
        ActivityController<ChatRoomVC> first = chat(episode, 0);
        // The scene opens with one of its four messages shown, so progress is 25, and each next
        // adds one message and 25 points.
        assertEquals(1, shown(first.get()));
        assertEquals(25, progress(first.get()));
        next(first.get());
        assertEquals(2, shown(first.get()));
        assertEquals(50, progress(first.get()));
        // Destroying the chat stores local index 1 for show 2, episode 1, scene 1, and sends the
        // position on; the server's home reply then reports message_index 2 and scene_index 1.
        first.pause().stop().destroy();
        assertEquals(1, ChatflixHelper.getMessageIndexForShowID(2, 1, 1, context()));
        idleUntil("the position on the server", () -> homeCompletion(2).optInt("message_index") == 2);
        assertEquals(1, homeCompletion(2).getInt("scene_index"));

        // Reopening the same scene resumes with both messages shown, and replay drops back to the
        // first message and stores index 0.
        ChatRoomVC chat = chat(episode, 0).get();
        assertEquals(2, shown(chat));
        assertEquals(50, progress(chat));
        chat.findViewById(R.id.replay).performClick();
        assertEquals(1, shown(chat));
        assertEquals(25, progress(chat));
        assertEquals(0, ChatflixHelper.getMessageIndexForShowID(2, 1, 1, context()));
        // Three more taps reveal all four messages; at 100 the button reads next_scene, and one
        // further tap finishes the activity with result code 8 and scene_index 1 in the result.
        for (int i = 0; i < 3; i++) next(chat);
        assertEquals(4, shown(chat));
        assertEquals(100, progress(chat));
        assertEquals(chat.getString(R.string.next_scene), ((Button) chat.findViewById(R.id.nextButton)).getText().toString());
        next(chat);
        assertTrue(chat.isFinishing());
        assertEquals(8, shadowOf(chat).getResultCode());
        assertEquals(1, shadowOf(chat).getResultIntent().getIntExtra("scene_index", 0));
        // the next scene is where the reader goes on, and it is unlocked
        JSONObject read = ChatflixHelper.getReadDataForShowID(2, context()).getJSONObject("episode_1");
        // The read record under episode_1 now points at scene 2 both as where the reader goes on
        // and as the highest scene reached.
        assertEquals(2, read.getInt("scene_index"));
        assertEquals(2, read.getInt("max_scene"));
    }

    @Test
    public void theFreeTrialStopOffersToBuyInsteadOfTheNextMessage() {
        // Storing scene 2 for episode 1 lets the second scene row open; two taps show messages 0
        // to 2, and the third shows the offer dialog instead of another message.
        ChatflixHelper.unsafeSaveDataForShowID(2, 1, 2, 0, context()); // the reader reached scene 2
        ChatRoomVC chat = chat(episode(2, 0), 1).get();
        next(chat);
        next(chat);
        assertEquals(3, shown(chat)); // messages 0 to 2: the stop's message_index
        next(chat);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertEquals(3, shown(chat));
        // Accepting the offer finishes the chat with the TRY_PURCHASE result code from resources,
        // and the short idle lets the click's work run first.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(chat.isFinishing());
        assertEquals(chat.getResources().getInteger(R.integer.TRY_PURCHASE), shadowOf(chat).getResultCode());
    }

    @Test
    public void aQuizSubmitsThePickedOptionsAndMarksTheAnswers() {
        signedInUser("Quiz", "quiz@example.com", "segredo7");
        // The two saves set positions in scenes 1 and 2 of show 1, so scene 1 reopens with nine
        // messages shown, the last being the single-choice quiz at position 8.
        ChatflixHelper.unsafeSaveDataForShowID(1, 1, 1, 8, context()); // back at the single-choice quiz
        ChatflixHelper.unsafeSaveDataForShowID(1, 1, 2, 1, context()); // and at the multiple-choice one
        EpisodeVC episode = episode(1, 0);
        ChatRoomVC chat = chat(episode, 0).get();
        assertEquals(9, shown(chat));
        CRMBaseViewHolder quiz = cell(chat, 8);
        // With nothing picked, next does not advance: the quiz cell gets an animation and the
        // count stays at 9 after the shake.
        next(chat);
        assertNotNull(quiz.itemView.getAnimation()); // nothing picked: the cell shakes
        idleFor(300);
        assertEquals(9, shown(chat));
        // Clicking option 1 then option 0 leaves only option 0 selected, since a single-choice
        // quiz keeps one pick.
        option(quiz, 1).performClick();
        option(quiz, 0).performClick();
        assertTrue(option(quiz, 0).isOptionSelected());
        assertFalse(option(quiz, 1).isOptionSelected());
        next(chat);
        // Submitting reveals the next message and rebinds the quiz cell, so it is fetched again
        // before its marks are checked.
        idleUntil("the message after the quiz", () -> shown(chat) == 10);
        quiz = cell(chat, 8);
        assertMarked(quiz, 0, "\u2705", true);
        assertMarked(quiz, 1, "\u274c", false);
        assertMarked(quiz, 2, "\u274c", false);
        idleUntil("the answer on the server", () -> homeCompletion(1).optInt("quiz_answers") == 1);
        assertEquals(1, homeCompletion(1).optInt("quiz_right_answers"));

        // Scene 2 was saved at index 1, so its multiple-choice quiz sits at position 1, and both
        // picks stay selected together.
        ChatRoomVC multiple = chat(episode, 1).get();
        quiz = cell(multiple, 1);
        option(quiz, 0).performClick();
        option(quiz, 2).performClick();
        assertTrue(option(quiz, 0).isOptionSelected());
        assertTrue(option(quiz, 2).isOptionSelected());
        next(multiple);
        idleUntil("the message after the quiz", () -> shown(multiple) == 3);
        quiz = cell(multiple, 1);
        // Marks show correctness and selection apart: option 1 is correct but unpicked and option
        // 2 picked but wrong, so answers rise to 2 while right answers stay at 1.
        assertMarked(quiz, 0, "\u2705", true);
        assertMarked(quiz, 1, "\u2705", false);
        assertMarked(quiz, 2, "\u274c", true);
        idleUntil("the answer on the server", () -> homeCompletion(1).optInt("quiz_answers") == 2);
        assertEquals(1, homeCompletion(1).optInt("quiz_right_answers"));
    }

    @Test
    public void mediaOpenTheViewerThePlayerThePopUpVideoAndANotification() throws Exception {
        // Resuming at index 4 shows messages 0 to 4, with an image at position 3 and the audio
        // message at position 4.
        ChatflixHelper.unsafeSaveDataForShowID(1, 1, 1, 4, context()); // back at the audio message
        EpisodeVC episode = episode(1, 0);
        ChatRoomVC chat = chat(episode, 0).get();
        cell(chat, 3).messageImageView.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the image viewer
        ShadowDialog.getLatestDialog().dismiss();

        // Tapping the audio message starts the video player activity, with the audio's URL as
        // videoUrl.
        cell(chat, 4).messageImageView.performClick();
        Intent audio = shadowOf(chat).getNextStartedActivity();
        assertEquals(AlanVideoPlayerVC.class.getName(), audio.getComponent().getClassName());
        assertEquals(media("/media/media_audio_1.m4a"), audio.getStringExtra("videoUrl"));

        next(chat); // Carla's push message
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        // The push message posts one notification whose title is the sender's name with a colon
        // and whose text is the message, and whose tap opens MainActivity.
        idleUntil("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification push = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Carla Dias:", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Cheguem logo, o farol apagou!", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), shadowOf(push.contentIntent).getSavedIntent().getComponent().getClassName());

        next(chat);
        // A video message passes both videoUrl and previewImageUrl, and the player built from that
        // Intent has the same URL as its current media item.
        cell(chat, 6).messageImageView.performClick();
        Intent video = shadowOf(chat).getNextStartedActivity();
        assertEquals(media("/media/media_video_1.mp4"), video.getStringExtra("videoUrl"));
        assertEquals(media("/media/image_video_thumb.jpg"), video.getStringExtra("previewImageUrl"));
        ActivityController<AlanVideoPlayerVC> player = Robolectric.buildActivity(AlanVideoPlayerVC.class, video).setup();
        StyledPlayerView playerView = player.get().findViewById(R.id.playerView);
        assertEquals(video.getStringExtra("videoUrl"), playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        player.pause().stop().destroy();

        next(chat); // the round video pop-up
        ConstraintLayout background = chat.findViewById(R.id.chatroomBackground);
        assertNotNull(background.findViewWithTag("circleVideoPopup"));
        // The pop-up is found by its tag on the chat background, and it is removed without any tap
        // once its video ends.
        idleUntil("the pop-up's video to end", () -> background.findViewWithTag("circleVideoPopup") == null);

        // leaving while the pop-up plays ends its player
        ChatflixHelper.unsafeSaveDataForShowID(1, 1, 1, 6, context());
        ActivityController<ChatRoomVC> left = chat(episode, 0);
        long players = playbackThreads();
        next(left.get());
        assertEquals(players + 1, playbackThreads());
        left.pause().stop().destroy();
        // Threads end asynchronously, so the loop polls up to 100 times at 20 ms before the final
        // count is checked.
        for (int i = 0; i < 100 && playbackThreads() > players; i++) Thread.sleep(20);
        assertEquals(players, playbackThreads());
    }

    private static long playbackThreads() {
        // Counts live threads named ExoPlayer:Playback, the thread ExoPlayer runs for each player
        // until it is released.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void aReusedCellShowsItsOwnSenderAndNotAnEarlierImage() throws Exception {
        // The test builds its own adapter over hand-written messages and uses the chat only as the
        // parent for view holders.
        ChatRoomVC chat = chat(episode(1, 0), 0).get();
        JSONObject carla = new JSONObject().put("id", "3").put("first_name", "Carla").put("last_name", "Dias").put("media_url", media("/media/media_avatar_3.png"));
        List<GeoMessage> items = new ArrayList<>();
        // org.json accepts these unquoted keys and single quotes; each message then gets its list
        // position as id and the text m.
        for (String message : new String[] {"{cell_type:6, message_type:4, sender_id:3}", "{cell_type:6, message_type:4, sender_id:-1}",
                "{cell_type:2, message_type:1, sender_id:3, media_url:'" + media("/media/image_chat_2.jpg?reused") + "'}", "{cell_type:2, message_type:0, sender_id:3}"}) {
            items.add(new GeoMessage(new JSONObject(message).put("id", items.size()).put("message", "m")));
        }
        ChatRoomAdapter adapter = new ChatRoomAdapter(items, new Users(new JSONObject().put("3", carla)), -1);
        RecyclerView list = chat.findViewById(R.id.recyclerView);
        CRMBaseViewHolder push = (CRMBaseViewHolder) adapter.createViewHolder(list, 6);
        // The same holder is bound first to a sender in the Users map and then to sender_id -1,
        // which must show app_name rather than the earlier name.
        adapter.bindViewHolder(push, 0);
        assertEquals("Carla Dias", push.authorNameView.getText().toString());
        adapter.bindViewHolder(push, 1);
        assertEquals(chat.getString(R.string.app_name), push.authorNameView.getText().toString());

        CRMBaseViewHolder cell = (CRMBaseViewHolder) adapter.createViewHolder(list, 2);
        // The holder is recycled while its image loads and rebound to a message with no media, and
        // after a second of idling its image view must still be empty.
        adapter.bindViewHolder(cell, 2); // its image starts loading
        adapter.onViewRecycled(cell);
        adapter.bindViewHolder(cell, 3);
        idleFor(1000);
        assertNull(cell.messageImageView.getDrawable());
    }

    @Test
    public void tappingAnAvatarOpensTheCharacterCard() {
        ChatRoomVC chat = chat(episode(1, 0), 0).get();
        next(chat); // Bruno's first message, in a cell with his avatar
        // Tapping the avatar starts CharactersVC, and building it from that Intent shows the name
        // and each labeled field with its value from the backend.
        cell(chat, 1).authorPicView.performClick();
        Intent card = shadowOf(chat).getNextStartedActivity();
        CharactersVC character = Robolectric.buildActivity(CharactersVC.class, card).setup().get();
        assertEquals("Bruno Lima", ((TextView) character.findViewById(R.id.name)).getText().toString());
        assertEquals("Apelido: Bru", ((TextView) character.findViewById(R.id.textNickname)).getText().toString());
        assertEquals("Idade: 26", ((TextView) character.findViewById(R.id.textAge)).getText().toString());
        assertEquals("Cidade natal: Natal", ((TextView) character.findViewById(R.id.textBirthCity)).getText().toString());
        assertEquals("Mora em: Salvador", ((TextView) character.findViewById(R.id.textHomeCity)).getText().toString());
    }

    @Test
    public void quizAndProgressRules() throws Exception {
        // Preprocessing sets multiple_choice true on the first quiz, with two correct options,
        // false on the second, with one, whose is_correct values are booleans, and adds nothing to
        // the plain message.
        JSONArray messages = new JSONArray("[{message_type:6, options:[{id:1, is_correct:1}, {id:2, is_correct:1}, {id:3, is_correct:0}]},"
                + "{message_type:9, options:[{id:1, is_correct:true}, {id:2, is_correct:false}]}, {message_type:0}]");
        MessagesProcessing.preProcessMessages(new WeakReference<>(messages));
        assertTrue(messages.getJSONObject(0).getBoolean("multiple_choice"));
        assertFalse(messages.getJSONObject(1).getBoolean("multiple_choice"));
        assertFalse(messages.getJSONObject(2).has("multiple_choice"));
        JSONArray options = messages.getJSONObject(0).getJSONArray("options");
        // An answer is right here when its ids are exactly the correct ones in any order; leaving
        // one out or adding the wrong id 3 makes it wrong.
        assertTrue(MessagesProcessing.didAnswerQuizRightForAllOptions(options, new JSONArray("[{id:2}, {id:1}]")));
        assertFalse(MessagesProcessing.didAnswerQuizRightForAllOptions(options, new JSONArray("[{id:1}]")));
        assertFalse(MessagesProcessing.didAnswerQuizRightForAllOptions(options, new JSONArray("[{id:1}, {id:2}, {id:3}]")));

        // the share of the whole show: episode 2 of 4, scene 3 of 5, message 6 of 10
        assertEquals(37, ChatflixHelper.calculateOverallProgress(2, 4, 3, 5, 6, 10));
        // All counts at zero give 0, the last message of the last scene and episode gives 93
        // rather than 100, and an episode beyond the count gives 100.
        assertEquals(0, ChatflixHelper.calculateOverallProgress(0, 2, 0, 2, 0, 4));
        assertEquals(93, ChatflixHelper.calculateOverallProgress(2, 2, 2, 2, 4, 4));
        assertEquals(100, ChatflixHelper.calculateOverallProgress(3, 2, 1, 2, 1, 4)); // past the end
        // a show never read starts at episode 1, scene 1
        assertEquals(1, ChatflixHelper.readUntilEpisodeForShowID(99, context()));
        assertEquals(1, ChatflixHelper.readUntilSceneForShowID(99, 1, context()));
    }
}
