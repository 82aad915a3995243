/*
 * Runs one scene of a show as a chat that the user steps through one message at a time, reading
 * its settings from the launching intent and fetching the full scene by id. The next button's tag
 * is the shared cursor: nextWithSound advances it, turns the message JSON into a GeoMessage, gives
 * it a cell_type from its sender and the message before it, and appends it to the list shown by
 * ChatRoomAdapter. Progress is written locally and sent to the server in onPause, onStop and
 * onDestroy, and loadScene uses the saved index to replay earlier messages silently on re-entry.
 * Quiz messages block the step until a selection is submitted through QuizManager. A free-trial
 * limit, the end of the scene or a purchase prompt ends the activity with a result code for the
 * caller.
 */
package com.taltevel.chatflix.chatroom;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltevel.chatflix.AlanChatRoom.adapters.CRMBaseViewHolder;
import com.taltevel.chatflix.AlanChatRoom.adapters.ChatRoomAdapter;
import com.taltevel.chatflix.AlanChatRoom.model.GeoMessage;
import com.taltevel.chatflix.AlanChatRoom.model.User;
import com.taltevel.chatflix.AlanChatRoom.model.Users;
import com.taltevel.chatflix.Enums.MessageType;
import com.taltevel.chatflix.Helpers.AlanHelper;
import com.taltevel.chatflix.Helpers.ChatflixEffects;
import com.taltevel.chatflix.Helpers.ChatflixVideoManager;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.Helpers.SoundManager;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.Views.ImageOverlayView;
import com.taltevel.chatflix.Views.ImageVideoOverlayView;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.customs.AlanVideoPlayerVC;
import com.taltevel.chatflix.managers.AccountManager;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.managers.MessagesProcessing;
import com.taltevel.chatflix.managers.QuizManager;
import com.taltevel.chatflix.managers.ShowsManager;
import com.taltevel.chatflix.profile_characters.CharactersVC;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result codes set before finish: 8 with the scene index when the scene is over,
 * R.integer.TRY_PURCHASE after the trial prompt, and R.integer.ERROR_NO_USER_LOGGED from
 * dismissAndWarnNoUserLogged.
 */
public class ChatRoomVC extends AppCompatActivity {

    /**
     * Message array of the loaded scene after MessagesProcessing.preProcessMessages, indexed by
     * the next button's tag.
     */
    private JSONArray messages;
    /**
     * Cached length of messages; the code compares it with tag + 1 to detect the last message.
     */
    private int totalMessages;
    private String loggedUserID;
    private String post_id;

    private Activity currentActivity;
    //Location Manager
    LocationManager locationManager;
    /**
     * Chosen once in onCreate: GPS when that provider is enabled, the network provider otherwise.
     */
    private String provider;

    private RecyclerView recyclerView;
    private Button nextButton;
    private FloatingActionButton replay;
    private ImageOverlayView overlayView;
    static boolean replayVisible;
    private ImageVideoOverlayView videoOverlayView;
    private ImageView backgroundImage;
    private EditText messageInput;
    /**
     * Blocks the next button while a scene is being fetched or loaded; retrieveScene and loadScene
     * set it, and loadScene or the fetch error paths clear it.
     */
    boolean isBusy;

    /**
     * Only captured on API 30 and up, and restored when the full-screen image viewer is dismissed.
     */
    private int previousSystemBarsBehavior;

    private Context context;

    public int totalNumberOfEpisodes;
    public int totalNumberOfScenesInCurrentEpisode;
    private int show_id;
    private int episode_index;
    private int first_person_id;
    private ProgressBar progressView;
    private ProgressBar progressBar;

    private String Sys_Message_Color_HEX;
    private String Sys_Message_Bg_Color_HEX;

    private int Sys_Message_Color;
    private int Sys_Message_Bg_Color;
    /**
     * Holds episode_index, scene_index and message_index marking where the free trial stops; null
     * when the extra is absent or not valid JSON, which turns off the trial check in nextMessage.
     */
    private JSONObject free_trial_stop;

    private ConstraintLayout chatroomBackground;
    private ChatflixVideoManager videoManager;
    private SoundManager soundPlayer;

    /**
     * Starts as the scene JSON passed in the intent (used for its id and colour keys) and is
     * replaced by the fetched scene in loadScene.
     */
    private JSONObject sceneData;
    /**
     * Characters of the scene keyed by sender id as a string; push messages look up their sender
     * here.
     */
    private JSONObject characters_by_id;

    LinearLayoutManager mLayoutManager;
    ChatRoomAdapter chatRoomAdapter;

    /**
     * Messages currently displayed, handed to the adapter at construction; each change made here
     * is followed by an adapter update call.
     */
    private ArrayList<GeoMessage> items;
    private Users users;

    //region LifeCycle
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatroom);
        setTitle("");

        // Stays true until the fetched scene is loaded, so taps on next before then are ignored.
        isBusy = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Stored so the viewer's dismiss listener can put back the bar behavior that was in
            // place before it hid the bars.
            previousSystemBarsBehavior = getWindow().getInsetsController().getSystemBarsBehavior();
        }

        currentActivity = this;

        post_id = getIntent().getStringExtra("post_id");

        //Location Manager
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
        // Example: with GPS switched off in settings, provider becomes NETWORK_PROVIDER.
        provider = (gpsEnabled) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;

        recyclerView = this.findViewById(R.id.recyclerView);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        //region This code controls the scrolling behavior
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        //endregion

        initSetup();
        this.context = this;
        // context must be assigned first because initChatflixSetup passes it to the video manager.
        initChatflixSetup();

        try {
            // Needs sceneData, which initChatflixSetup has just read from the "sceneData" extra;
            // the fetched scene arrives asynchronously and is then loaded.
            retrieveScene();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Used by the quiz feedback sounds; quiz submission only becomes possible after the scene
        // has loaded and the user has tapped next.
        this.soundPlayer = SoundManager.getInstance(getApplicationContext());
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each save writes local progress and sends progress to the server, so a normal exit
        // through pause, stop and destroy sends it up to three times.
        saveRead();
        stopListeners();
        // Frees the latest pop-up player if the activity ends while it is still set.
        if (popUpPlayer != null) popUpPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveRead();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveRead();
    }
    //endregion

    public void  dismissAndWarnNoUserLogged() {
        Intent mIntent = new Intent();
        // The caller tells this exit apart by the result code; the intent carries no extras.
        setResult(getResources().getInteger(R.integer.ERROR_NO_USER_LOGGED), mIntent);
        finish();
    }

    //region Top Toolbar code

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chatroom_right_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item restarts the scene from its first message; any other item is left to
        // the default handling.
        if (item.getItemId() == R.id.menuRefresh) {
            try {
                this.restartChat();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    private void initChatflixSetup() {
        // Lets the hardware volume keys control the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.videoManager = new ChatflixVideoManager(this.context);
        Bundle extras = getIntent().getExtras();
        // Bundle.getInt returns 0 for any missing key, so absent counts or indexes silently become
        // 0.
        this.totalNumberOfEpisodes = extras.getInt("totalNumberOfEpisodes");
        this.totalNumberOfScenesInCurrentEpisode = extras.getInt("totalNumberOfScenesInCurrentEpisode");
        this.show_id = extras.getInt("show_id");
        this.episode_index = extras.getInt("episode_index");
        this.first_person_id = extras.getInt("first_person_id");
        // The string form is what incoming sender ids are compared with when choosing cell types.
        this.loggedUserID = String.valueOf(this.first_person_id);
        this.nextButton = this.findViewById(R.id.nextButton);
        // Tag -1 means no message shown yet; nextWithSound increments it before reading, so the
        // first message read is index 0.
        this.nextButton.setTag(-1);
        this.replay = this.findViewById(R.id.replay);

        this.progressView = this.findViewById(R.id.progressView);
        this.backgroundImage = this.findViewById(R.id.backgroundImage);
        this.chatroomBackground = this.findViewById(R.id.chatroomBackground);

        if (this.getIntent().hasExtra("free_trial_stop")) {
            //free_trial_stop
            try {
                // The extra is a JSON string; a parse failure is logged and treated like no trial
                // limit.
                this.free_trial_stop = new JSONObject(extras.getString("free_trial_stop"));
            } catch (JSONException e) {
                e.printStackTrace();
                this.free_trial_stop = null;
            }
        } else {
            this.free_trial_stop = null;
        }

        try {
            this.sceneData = new JSONObject(this.getIntent().getExtras().getString("sceneData"));
            // Colours are set up only when the scene JSON parsed, since setupChatColors reads from
            // sceneData.
            this.setupChatColors();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!isBusy) {
                    nextMessage();
                    // Any step forward hides the replay button.
                    replay.hide();
                }
            }
        });


        this.replay.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // The floating replay button does the same reset as the refresh menu item.
                    restartChat();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //endregion

    private void initSetup()  {
        this.items = new ArrayList<>();
        try {
            // If Users cannot be built, users stays null and the adapter is created with null.
            this.users = new Users();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.chatRoomAdapter =  new ChatRoomAdapter(this.items, this.users, this.first_person_id);
        this.recyclerView.setAdapter(chatRoomAdapter);

        // Registers the adapter callbacks below, which look up messages by cell position in items.
        this.setTouchListeners(this.chatRoomAdapter);
    }

    //region Notification Listeners
    private final BroadcastReceiver updateChatReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
        }
    };

    // Starts Notifications Listener
    private void startListeners() {
        // Only this process's local broadcasts with the update-chat action reach the receiver.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(updateChatReceiver,
                new IntentFilter(getString(R.string.NOTIFICATION_UPDATE_CHAT)));
    }

    // Stops Notifications Listener
    private void stopListeners() {
        // Called from onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(updateChatReceiver);
    }

    private void setTouchListeners(ChatRoomAdapter adapter) {
        adapter.setEventsListener(new ChatRoomAdapter.OnEventsListener() {
            @Override public void onGeoMessageLongClick(String geomessage_id, int cellPosition) {
                // cellPosition indexes items directly, so it must match the adapter position.
                GeoMessage selectedMessage = items.get(cellPosition);

                try {
                    // Whether the message is the user's own is decided by comparing its sender
                    // with AccountManager.userID.
                    moreOptionsForMessageID(geomessage_id, (selectedMessage.getSenderID().equals(AccountManager.userID(currentActivity))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onGeoMessageSelected(String geomessage_id, int cellPosition)  {

            }

            @Override public void onAvatarTapped(User user)  {
                Intent intent = new Intent(context, CharactersVC.class);
                // The character screen receives the user's toString() form under the "character"
                // extra.
                intent.putExtra("character", user.toString());
                startActivity(intent);
            }

            @Override public void onHeartTapped(String geomessage_id, int cellPosition)  {

            }

            @Override public void onMoreTapped(String geomessage_id, int cellPosition)  {
            }

            @Override public void onMediaTapped(String geomessage_id, int cellPosition, ImageView mediaImageView) {
                try {
                    GeoMessage selectedMessage = items.get(cellPosition);
                    // Image and quiz-image messages open the in-place zoom viewer; video, audio
                    // and their quiz variants open the player activity with thumbnail and URL;
                    // other types do nothing.
                    switch (selectedMessage.getMessageType()) {
                        case MessageTypeImage:
                        case MessageTypeQuizImage:
                            String imageURL = selectedMessage.getMediaURL();
                            openImageFullScreen(imageURL, mediaImageView);
                            break;
                        case MessageTypeVideo:
                        case MessageTypeAudio:
                        case MessageTypeQuizVideo:
                        case MessageTypeQuizAudio:
                            String previewImage = selectedMessage.getMediaThumb();
                            String videoUrl = selectedMessage.getMediaURL();
                            openVideoFullScreen(previewImage, videoUrl);
                            break;
                        default:
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onOptionTapped(WeakReference<CRMBaseViewHolder> viewHolder, int cellPosition, String option_id, Boolean selected) {
                try {
                    GeoMessage geoMessage = items.get(cellPosition);
                    JSONArray options = geoMessage.getOptions();

                    // For single-choice quizzes, the other options are cleared both in the cell's
                    // view and in the option JSON before the tapped one is set, so at most one
                    // stays selected.
                    if (!MessagesProcessing.isQuizMessageMultipleChoice(new WeakReference<>(geoMessage))) {
                        viewHolder.get().unselectAllOptionsExceptOptionID(option_id);
                        MessagesProcessing.setAllOptions(new WeakReference<>(options), false);
                    }

                    // Writes the selected flag into the option JSON, which sendQuizDataThenNext
                    // later reads as selected_by_user.
                    MessagesProcessing.setAsSelectedBool(selected, option_id, new WeakReference<>(options));

                }  catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Linear search returning the first option whose "id" matches, or null when none does; an
     * option without an "id" key makes getString throw.
     */
    public JSONObject optionWithID(String option_id, JSONArray fromOptions) throws JSONException {
        for (int i = 0; i < fromOptions.length(); i++) {
            JSONObject op = fromOptions.getJSONObject(i);
            if (op.getString("id").equals(option_id)) {
                return op;
            }
        }
        return null;
    }

    private void setupChatColors() {
        // The progress bar gets a transparent background and the red tint from resources.
        progressView.setBackgroundColor(getResources().getColor(R.color.transparent));
        progressView.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.COLOR_CHATFLIX_RED)));

        // Defaults used when the scene leaves the system-message colours empty.
        this.Sys_Message_Color_HEX = "#000000";
        this.Sys_Message_Bg_Color_HEX = "#ffffff";

        hasCustomBackground();

        try {
            if (!"".equals(this.sceneData.getString("sys_msg_hex_color"))) {
                // Normalises to exactly one leading '#': both "ff0000" and "#ff0000" become
                // "#ff0000".
                Sys_Message_Color_HEX = ("#" + (this.sceneData.getString("sys_msg_hex_color")).replace("#", ""));
            }

            if (!"".equals(this.sceneData.getString("sys_msg_bg_hex_color"))) {
                Sys_Message_Bg_Color_HEX = ("#" + (this.sceneData.getString("sys_msg_bg_hex_color")).replace("#", ""));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Boolean hasCustomBackground() {
        try {
            // True unless both bg_image and bg_hex_color are empty strings; a missing key logs and
            // yields false.
            return !("".equals(this.sceneData.getString("bg_image")) && ("".equals(this.sceneData.getString("bg_hex_color"))));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void restartChat() throws JSONException {
        // Saving index 0 first makes loadScene skip the silent replay and start through
        // nextMessage.
        ChatflixHelper.saveReadForShowID(this.show_id, this.episode_index, this.sceneData.getInt("scene_index"), 0, this.context);
        this.loadScene(this.sceneData);
    }

    private void loadScene(JSONObject scene) throws JSONException  {
        this.isBusy = true;
        this.sceneData = scene;
        this.messages = scene.getJSONArray("messages");
        // Preprocessing happens before totalMessages is taken, so the count reflects the processed
        // array.
        MessagesProcessing.preProcessMessages(new WeakReference<>(this.messages));

        this.totalMessages = this.messages.length();
        this.characters_by_id = this.sceneData.getJSONObject("characters_by_id");
        // Clearing items and users before updating the adapter stops messages of a previous run
        // showing on restart.
        this.clearChat();
        this.chatRoomAdapter.updateData();
        this.users.addNewUsers(new Users(this.characters_by_id));
        // Resetting the cursor to -1 lets the next step show message 0 again.
        this.nextButton.setTag(-1);
        this.nextButton.setText(R.string.next);

        // Example: a saved index of 3 runs three silent steps (messages 0 to 2, each marked
        // answered) and then one step with sound that shows message 3, so the user resumes at the
        // message last saved.
        int theLatestMessageIndex = ChatflixHelper.getMessageIndexForShowID(this.show_id, this.episode_index, this.sceneData.getInt("scene_index"), this.context);
        if (theLatestMessageIndex > 0) {
            // Repeat all hidden interactions without sound ...
            for (int i = 0; i < theLatestMessageIndex; i++) {
                nextWithSound(false);
            }
            nextWithSound(true);

        } else {
            // Nothing saved (0 or less): the first step goes through nextMessage, so the trial
            // check applies; items is empty here, so it never takes the quiz path.
            this.nextMessage();
        }
        this.isBusy = false;
    }

    private void sendQuizDataThenNext() throws JSONException {
        // Called only when the last displayed message is a quiz, so a null here is treated as a
        // data error.
        GeoMessage lastMessage = currentLastMessage();
        if (lastMessage == null) {
            throw new JSONException("Last message is null.");
        }

        JSONArray options = lastMessage.getOptions();

        JSONArray selectedOptions = new JSONArray();
        // Options count as chosen only when selected_by_user exists and is true.
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            if (option.has("selected_by_user") && option.getBoolean("selected_by_user")) {
                selectedOptions.put(option);
            }
        }

        // With nothing chosen, the last cell shakes (if it is laid out) and a negative sound
        // plays; the cursor does not move.
        if (selectedOptions.length() == 0) {
            RecyclerView.ViewHolder currentViewHolder = this.getCellAtRowIndex(items.size() - 1);
            if(currentViewHolder != null) {
                currentViewHolder.itemView.startAnimation(Helper.shakeError());
            }
            soundPlayer.playSoundFileNamed("sim_toolkit_negative_ack.mp3");

        } else {
            // Computed before the request so the success callback can pick the sound without
            // reading the options again.
            boolean all_correct = MessagesProcessing.didAnswerQuizRightForAllOptions(options, selectedOptions);

            KProgressHUD hud = Helper.showLoading("", "", this);
            // The callback keeps only a weak reference to the HUD, so it does not hold the dialog
            // alive.
            WeakReference<KProgressHUD> hudRef = new WeakReference<>(hud);

            // Sends the chosen options, the overall result, the message id, the scene id and the
            // show id; the step forward happens only on success.
            QuizManager.submitQuizSelections(new WeakReference<>(selectedOptions), all_correct, lastMessage.getId(), this.sceneData.getString("id"), Integer.toString(this.show_id), new WeakReference<>(this), new AlanCall.OnAlanCallCompletion() {
                @Override public void onSuccess(JSONObject data) {
                    if (all_correct) {
                        soundPlayer.playSoundFileNamed("sim_toolkit_positive_ack.mp3");
                    } else {
                        soundPlayer.playSoundFileNamed("sim_toolkit_negative_ack.mp3");
                    }

                    try {
                        // Marking the quiz answered and refreshing its cell happens before
                        // advancing to the next message.
                        setCurrentLastMessageAnswered();
                        nextWithSound(true);
                    } catch (JSONException e) {
                        // A JSON failure here is rethrown unchecked because the callback cannot
                        // throw JSONException.
                        throw new RuntimeException(e);
                    }
                }

                @Override public void onError(String errorMessage) {

                }

                @Override public void onDoneBefore() {
                    AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                    // Dismisses the loading HUD if it still exists, whatever the outcome of the
                    // call.
                    KProgressHUD hudNow = hudRef.get();
                    if (hudNow != null) {
                        hudNow.dismiss();
                    }
                }
            });
        }
    }

    private void nextMessage() {
        try {

            // Checked before every step taken through nextMessage: once the trial limit is
            // reached, progress is saved and both dialog buttons lead to tryPurchase, which
            // finishes the activity.
            if ((this.free_trial_stop != null) && this.trialEnded()) {
                this.saveRead();
                Helper.dialogBox("COMPRAR!", "Quer saber como continua esta história?\nVocê precisa comprar ou assinar antes.\nÉ baratíssimo, rápido e fácil! :)", "Ok", "Fechar", new Helper.YesNoCompletion() {
                    @Override public void onYes() {
                        ChatRoomVC.this.tryPurchase();
                    }

                    @Override public void onNo() {
                        ChatRoomVC.this.tryPurchase();
                    }
                }, this.context);

            } else {
                // A quiz as the last shown message must be submitted before the chat can move on.
                if (this.isCurrentLastMessageAQuiz()) {
                    this.sendQuizDataThenNext();

                } else {
                    nextWithSound(true);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void nextWithSound(boolean withSound) throws JSONException {
        // Example: with 5 messages and tag 4, 5 > 5 is false, so the else branch ends the scene
        // instead of reading past the array.
        if (this.totalMessages > ((int)this.nextButton.getTag() + 1)) {
            this.nextButton.setTag(((int)this.nextButton.getTag() + 1));
            JSONObject nextMessage = this.messages.getJSONObject((int)this.nextButton.getTag());
            GeoMessage newMsg = new GeoMessage(nextMessage);

            if ((int)this.nextButton.getTag() != 0) {
                JSONObject prevMessage = this.messages.getJSONObject(((int)this.nextButton.getTag()) - 1);
                GeoMessage prevMsg = new GeoMessage(prevMessage);
                boolean sameSender = newMsg.getSenderID().equals(prevMsg.getSenderID());
            }

            if (!withSound) {
                // Silently replayed messages are marked answered so they are shown as already
                // done.
                newMsg.put("answered_in_curr_s", true);
            }

            this.addMessage(newMsg, withSound);

            // Pop-up videos and fake push notifications fire only for steps with sound, so a
            // silent replay does not show them again.
            if (withSound) {
                switch (newMsg.getMessageType()) {
                    case MessageTypeVideoPopup:
                        this.showPopUpVideoMessage(nextMessage.getString("media"));
                        break;
                    case MessageTypePush:
                        // Sender -1 is a system push shown without a title; other senders take
                        // their name and a 150-pixel picture from characters_by_id.
                        if (nextMessage.getInt("sender_id") == -1) {
                            ChatflixHelper.fakePushNotification(null, nextMessage.getString("message"), this.context);
                        } else {
                            JSONObject theOtherUser = this.characters_by_id.getJSONObject(Integer.toString(nextMessage.getInt("sender_id")));
                            String title = theOtherUser.getString("first_name") + " " + theOtherUser.getString("last_name");
                            String imageURL = AlanHelper.pic_150(theOtherUser.getString("media_url"));
                            ChatflixHelper.fakePushNotification((title.trim() + ":"), nextMessage.getString("message"), imageURL, this.context);
                        }
                        break;

                    default:
                        break;
                }

            }

            // update progress bar...
            int progressPercent = ((((int)this.nextButton.getTag() + 1) * 100) / this.totalMessages);
            // Percentage of messages shown, using integer division: with tag 2 of 8 messages, (3 *
            // 100) / 8 = 37.
            this.progressView.setProgress(progressPercent);

            if (this.totalMessages <= ((int)this.nextButton.getTag() + 1)) {
                // Once the last message is visible, the button switches to the next-scene label;
                // the next tap then ends the scene.
                this.nextButton.setText(Helper.stringResource("next_scene", this.context));
            }
        } else {
            // Progress is saved before finishing so the scene's completion is stored and the
            // following scene is set up.
            this.saveRead();
            this.tryGoNextScene();
        }
        this.scrollToBottom();
    }

    private GeoMessage currentLastMessage() {
        // Null on an empty list, which callers treat as no quiz pending.
        if (this.items.size() == 0 ) {
            return null;
        }
        return this.items.get(this.items.size() - 1);
    }

    private Boolean isCurrentLastMessageAQuiz() throws JSONException {
        GeoMessage curLastMsg = this.currentLastMessage();
        if (curLastMsg == null) {
            return false;
        }
        // True for any quiz variant the MessageType helper recognises.
        return MessageType.isMessageTypeAnyTypeOfQuiz(curLastMsg.getMessageType());
    }

    private void setCurrentLastMessageAnswered() throws JSONException {
        // Throws NullPointerException when no message is displayed.
        Objects.requireNonNull(this.currentLastMessage()).put("answered_in_curr_s", true);
        this.chatRoomAdapter.updateCellAtPosition(items.size() - 1);
    }

    public RecyclerView.ViewHolder getCellAtRowIndex(int row)  {
        // Returns null for a position that is not currently laid out, which sendQuizDataThenNext
        // checks.
        return this.recyclerView.findViewHolderForAdapterPosition(row);
    }

    private void tryGoNextScene() {
        try {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("scene_index", this.sceneData.getInt("scene_index"));
            // Result code 8 tells the caller this scene finished, with its index in the extra.
            setResult(8, returnIntent);
            finish();

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void tryPurchase() {
        Intent mIntent = new Intent();
        setResult((int) getResources().getInteger(R.integer.TRY_PURCHASE), mIntent);
        finish();
    }

    /**
     * Compares (episode, scene, message) in order against the trial stop. Example: stop at episode
     * 1, scene 2, message 5; in episode 1 scene 2 with tag 5 (message 5 shown) it returns true, so
     * message 6 is never reached through nextMessage.
     */
    private boolean trialEnded() {
        try {
            final int episodeIndexTrial = this.free_trial_stop.getInt("episode_index");
            final int sceneIndexTrial = this.free_trial_stop.getInt("scene_index");
            final int messageIndexTrial = this.free_trial_stop.getInt("message_index");

            // Ver se o trial já terminou...
            if ((this.episode_index) > episodeIndexTrial ) {
                return true;
            } else if ( (this.episode_index == episodeIndexTrial) &&
                    (this.sceneData.getInt("scene_index") > sceneIndexTrial )) {
                return true;

            } else {
                if ((this.episode_index == episodeIndexTrial) &&
                        (this.sceneData.getInt("scene_index") == sceneIndexTrial) &&
                        ((int)this.nextButton.getTag() >= messageIndexTrial)
                ) {
                    return true;
                }
            }
            return false;

        } catch (JSONException e) {
            e.printStackTrace();
            // Unreadable trial data counts as an ended trial.
            return true;
        }
    }

    private void saveRead() {
        this.saveCurrentAsLastRead();
    }

    /**
     * Resets the answered flag on every displayed message and clears selected_by_user on each quiz
     * option.
     */
    private void clearAllAnswersData() throws JSONException {
        for (GeoMessage oMsg: this.items) {
            oMsg.put("answered_in_curr_s", false);
            if (MessageType.isMessageTypeAnyTypeOfQuiz(oMsg.getMessageType())) {
                JSONArray options = oMsg.getOptions();
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    option.put("selected_by_user", false);
                }
            }
        }
    }

    private void saveCurrentAsLastRead() {
        try {
            // At the last message this scene is stored as index 0 and the next scene as started at
            // 0, so a later visit replays this scene from the start.
            if (this.totalMessages <= ((int)this.nextButton.getTag() + 1)) {
                // Current Message is the last message of current scene.
                ChatflixHelper.saveReadForShowID(this.show_id, this.episode_index, this.sceneData.getInt("scene_index"), 0, this.context);
                this.saveToNextScene();

            } else {
                // Otherwise the cursor itself is stored, which loadScene later uses as the count
                // of messages to replay silently.
                ChatflixHelper.saveReadForShowID(this.show_id, this.episode_index, this.sceneData.getInt("scene_index"), ((int)this.nextButton.getTag()), this.context);
            }

            // Overall progress is computed from the episode and scene position plus the count of
            // messages shown (tag + 1).
            int currentPercentageCompleted = ChatflixHelper.calculateOverallProgress(
                    this.episode_index, this.totalNumberOfEpisodes,
                    this.sceneData.getInt("scene_index"), this.totalNumberOfScenesInCurrentEpisode,
                    ((int)this.nextButton.getTag() + 1), this.totalMessages);
            // The server receives the count shown (tag + 1), while the local save stores the
            // zero-based index.
            ChatflixHelper.sendToServerLastReadForShowID(this.show_id, this.episode_index, this.sceneData.getInt("scene_index"),
                    ((int)this.nextButton.getTag() + 1), currentPercentageCompleted, this.context);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveToNextScene() {
        try {
            ChatflixHelper.saveReadForShowID(this.show_id, this.episode_index, this.sceneData.getInt("scene_index") + 1, 0, this.context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The latest pop-up's player, released at destroy if its video is still on.
    private ExoPlayer popUpPlayer;

    private void showPopUpVideoMessage(String video) {
        // The field tracks the latest pop-up for onDestroy, while the local variable makes each
        // pop-up release its own player even if a newer one has replaced the field.
        ExoPlayer player = popUpPlayer = this.videoManager.generatePlayer(video);
        ChatflixEffects.showCircleVideoPopupInView(this.chatroomBackground, player, new ChatflixEffects.OnShowUpdates() {
            @Override
            public void onVideoEnd() {
                ChatflixEffects.hideCircleVideoPopupInView(chatroomBackground, new ChatflixEffects.OnHideUpdates() {
                    @Override
                    public void onAnimationEnd() {
                        // The player is released after the hide animation ends, so the pop-up
                        // keeps its video until it is gone (or at destroy, if that comes first).
                        player.release();
                    }
                }, context);
            }

            @Override
            public void onAnimationEnd() {

            }
        }, this.context);
    }

    private void openReportThisMessage(String message_id) {
    }

    private void openImageFullScreen(String imageUrl, ImageView fromImageView) {
        // A null URL opens nothing; otherwise a one-image viewer opens, animating from the tapped
        // thumbnail.
        if (imageUrl != null) {
            List<String> imageUrls = new ArrayList<>();
            imageUrls.add(imageUrl);
            StfalconImageViewer.Builder<String> imageViewer = new StfalconImageViewer.Builder<>(
                    context,
                    imageUrls,
                    new ImageLoader<String>() {
                @Override
                public void loadImage(ImageView imageView, String image) {
                    Picasso.with(context).load(image).into(imageView);

                    // On API 30 and up the loader also switches the window to full screen and lets
                    // swipes show the bars briefly; it runs each time the viewer loads the image.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        getWindow().setDecorFitsSystemWindows(false);
                        if (getWindow().getInsetsController() != null) {
                            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                            getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    }
                }
            }).withTransitionFrom(fromImageView).withHiddenStatusBar(true).withDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Undoes the full-screen change and restores the bar behavior captured in
                    // onCreate.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        getWindow().setDecorFitsSystemWindows(true);
                        if (getWindow().getInsetsController() != null) {
                            getWindow().getInsetsController().show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                            getWindow().getInsetsController().setSystemBarsBehavior(previousSystemBarsBehavior);
                        }
                    }
                }
            });
            imageViewer.show();
        }
    }

    private void openVideoFullScreen(String previewImage, String videoUrl) {
        // The player activity gets the preview image URL and the video URL as string extras.
        Intent intent = new Intent(this, AlanVideoPlayerVC.class);
        intent.putExtra("previewImageUrl", previewImage);
        intent.putExtra("videoUrl", videoUrl);
        startActivity(intent);
    }

    private void loadVideoAlbumPreviews(ImageView imageView, String imageURL) {
        // Shows the video placeholder while loading and the broken-image drawable if loading
        // fails.
        Picasso.with(imageView.getContext()).load(imageURL).
                error(R.drawable.broken_image_with_margins).
                placeholder(R.drawable.placeholder_video).
                into(imageView);
    }

    private boolean isAtTheBottom(){
        int visibleItemCount = mLayoutManager.getChildCount();
        int totalItemCount = mLayoutManager.getItemCount();
        int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
        // Example: first visible 5, 10 children, 15 items gives 15 >= 15, so the list counts as at
        // the bottom.
        return  (firstVisibleItemPosition + visibleItemCount >= totalItemCount);
    }

    private void clearChat() {
        // Only the local list and users are cleared; callers notify the adapter afterwards.
        this.items.clear();
        try {
            this.users.removeAllUsers();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String lastMessageSenderID() {
        try {
            return this.items.get(this.items.size() - 1).getSenderID();
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure reading the sender yields the system sender id "-1".
            return "-1";
        }
    }

    private void scrollToBottom()  {
        // Skipped on an empty list, where position -1 would be invalid.
        if ( this.items.size() > 0 ) {
            this.recyclerView.smoothScrollToPosition(this.items.size()-1);
        }
    }

    private void retrieveScene() throws JSONException {
        this.isBusy = true;
        // The scene id comes from the intent's scene JSON; the response replaces sceneData inside
        // loadScene.
        ShowsManager.scene(this.sceneData.getString("id"), this, new AlanCall.OnAlanCallCompletion() {
            @Override public void onSuccess(JSONObject data) {
                try {
                    loadScene(data);
                } catch (JSONException e) {
                    // isBusy is cleared here because loadScene stopped before doing it itself.
                    isBusy = false;
                    e.printStackTrace();
                    Helper.alert(getString(R.string.error), e.getMessage(), getString(R.string.close), getApplicationContext());
                }
            }

            @Override public void onError(String errorMessage) {
                // A failed fetch leaves the chat empty but lets the next button respond again.
                isBusy = false;
                Helper.alert(getString(R.string.error), errorMessage, getString(R.string.close), getApplicationContext());
            }
        });
    }

    /**
     * Appends a batch. The adapter is told per item, or once for the whole range when
     * makeNotifyChangeAtTheEndOfTheList is true; the sound hook runs per item or once to match.
     */
    private void addMessages(JSONArray messages, JSONObject users, boolean makeNotifyChangeAtTheEndOfTheList, boolean showInAppNotification) throws JSONException {
        if( users != null ){
            if( this.users != null ) {
                this.users.addNewUsers(new Users(users));
            }
        }

        for (int i = 0; i < messages.length(); i++) {
            GeoMessage message = new GeoMessage(messages.getJSONObject(i));
            boolean isOtherUserMessage = !message.getSenderID().equals(this.loggedUserID);

            // Cell types: 6 push, 5 system sender "-1", 1 or 3 for the first message of a run from
            // another user or the logged user, and 2 or 4 for a following message by the same
            // sender.
            if (message.getMessageType() == MessageType.MessageTypePush) {
                message.put("cell_type",6);

            } else if (message.getSenderID().equals("-1")) {    //NotificationTypeSystem
                message.put("cell_type",5);

            } else {
                if ( this.items.size() == 0 ) {
                    message.put("cell_type", isOtherUserMessage ? 1 : 3);
                } else {
                    GeoMessage prevMessage;
                    // The first message of the batch is compared with the last displayed item,
                    // later ones with the previous message in the batch.
                    if (i == 0) {
                        prevMessage = this.items.get((this.items.size() - 1));
                    } else {
                        prevMessage = new GeoMessage(messages.getJSONObject((i-1)));
                    }

                    if (message.getSenderID().equals(prevMessage.getSenderID())) {
                        message.put("cell_type",  isOtherUserMessage ? 2 : 4);
                    } else {
                        //cell_type = 1 | Left Incoming Messages Circle (Left CHAT)
                        //cell_type = 3 | Right Outgoing Messages Circle (Right CHAT)
                        message.put("cell_type", isOtherUserMessage ? 1 : 3);
                    }
                }
            }

            this.items.add(message);
            if( !makeNotifyChangeAtTheEndOfTheList ) {
                chatRoomAdapter.updateDataNotifyPosition(this.items.size() - 1);
                if(showInAppNotification) {
                    this.playNewMessageReceived();
                }
            }
        }

        if( makeNotifyChangeAtTheEndOfTheList ) {
            // The range starts where the batch began: with 10 items after adding 3, it notifies
            // positions 7 to 9.
            chatRoomAdapter.updateDataNotifyRange(this.items.size() - messages.length(), messages.length());
            if(showInAppNotification) {
                this.playNewMessageReceived();
            }
        }
    }

    /**
     * Inserts a batch of older messages above the current list, keeping their order by walking the
     * array from its end and inserting each at position 0.
     */
    private void prependMessages(JSONArray messages, JSONObject users, boolean makeNotifyChangeAtTheEndOfTheList, boolean showInAppNotification) throws JSONException {
        if( users != null ){
            if( this.users != null ) {
                this.users.addNewUsers(new Users(users));
            }
        }

        for (int i = messages.length() - 1; i >= 0; i--) {
            GeoMessage message = new GeoMessage(messages.getJSONObject(i));
            boolean isOtherUserMessage = !message.getSenderID().equals(this.loggedUserID);

            if (message.getMessageType() == MessageType.MessageTypePush) {
                message.put("cell_type", 6);

            } else if (message.getSenderID().equals("-1")) {    //NotificationTypeSystem
                message.put("cell_type",5);

            } else {
                if ( this.items.size() == 0 ) {
                    message.put("cell_type", isOtherUserMessage ? 1 : 3);
                } else {
                    // Each inserted message starts a run (1 or 3); grouping is fixed on the
                    // message below it instead.
                    message.put("cell_type", isOtherUserMessage ? 1 : 3);
                }
            }
            this.items.add(0, message);
            // After the insert, the message that was first is at index 1; it becomes a
            // continuation (2 or 4) when it shares the new message's sender.
            GeoMessage firstMessage = this.items.get(1);
            boolean isOtherUserFirstMessage = !firstMessage.getSenderID().equals(this.loggedUserID);
            if( firstMessage.getSenderID().equals(message.getSenderID()) ) {
                firstMessage.put("cell_type",  isOtherUserFirstMessage ? 2 : 4);
            }
            if( !makeNotifyChangeAtTheEndOfTheList ) {
                // Both positions are refreshed because inserting can change the cell type of the
                // message below.
                chatRoomAdapter.updateDataNotifyPosition(0);
                chatRoomAdapter.updateDataNotifyPosition(1);
            }
        }

        if( makeNotifyChangeAtTheEndOfTheList ) {
            // One range notification covers all inserted rows at the top.
            chatRoomAdapter.updateDataNotifyRange(0, messages.length());
        }
    }

    /**
     * Adds a single message with the same cell-type rules as addMessages, comparing only with the
     * last displayed item.
     */
    private void addMessage(GeoMessage msg, boolean showInAppNotification) throws JSONException {
        boolean isOtherUserMessage = !msg.getSenderID().equals(this.loggedUserID);

        if (msg.getMessageType() == MessageType.MessageTypePush) {
            msg.put("cell_type",6);

        } else if (msg.getSenderID().equals("-1")) {    //NotificationTypeSystem
            msg.put("cell_type", 5);

        } else {
            if ( this.items.size() == 0 ) {
                msg.put("cell_type", isOtherUserMessage ? 1 : 3);
            } else {
                GeoMessage prevMessage = this.items.get((this.items.size() - 1));

                // Example: the logged user sends twice in a row; the first gets 3 and the second
                // 4.
                if (msg.getSenderID().equals(prevMessage.getSenderID())) {
                    msg.put("cell_type",  isOtherUserMessage ? 2 : 4);
                } else {
                    //cell_type = 1 | Left Incoming Messages Circle (Left CHAT)
                    //cell_type = 3 | Right Outgoing Messages Circle (Right CHAT)
                    msg.put("cell_type", isOtherUserMessage ? 1 : 3);
                }
            }
        }

        this.items.add(msg);
        // The adapter is notified of the new row at the end of the list.
        chatRoomAdapter.updateDataNotifyPosition(this.items.size() - 1);

        if(showInAppNotification) {
            this.playNewMessageReceived();
        }
    }

    private void playNewMessageReceived() {
    }

    private void resolveNewMessageSentReturnedData(JSONObject data, boolean scrollBottom) throws JSONException {
        // Only a success status adds messages; otherwise any server "message" is shown in an error
        // dialog.
        if (AlanCall.HasStatusSuccess(data)) {
            if (data.getJSONArray("messages").length() > 0) {
                // Adds new messages with one range notification and the sound hook.
                this.addMessages(data.getJSONArray("messages"), data.getJSONObject("users"), true, true);
            }
        } else {
            if (data.has("message")) {
                Helper.dialogBox(getString(R.string.error), data.getString("message"), getString(R.string.ok), null, null, this);
            }
        }

        if (scrollBottom) {
            this.scrollToBottom();
        }
    }

    private void resolveOlderMessagesReturnedData(JSONObject data) throws JSONException {
        if (AlanCall.HasStatusSuccess(data)) {
            if (data.getJSONArray("messages").length() > 0) {
                // Older messages are inserted above the current list using the same status rules.
                this.prependMessages(data.getJSONArray("messages"), data.getJSONObject("users"), true, true);
            }
        } else {
            if (data.has("message")) {
                Helper.dialogBox(getString(R.string.error), data.getString("message"), getString(R.string.ok), null, null, this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void moreOptionsForMessageID(String geomessage_id, boolean isMyMessage) {
    }
}
