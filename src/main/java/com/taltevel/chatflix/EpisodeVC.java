/*
 * Shows the scenes of one episode as a list and opens the chat room screen for a chosen scene.
 * onCreate reads the show, episode and optional free-trial data from the intent extras, and
 * loadScenes then fetches the scene array asynchronously, rebuilds the list rows and wires row
 * taps to startAlanChatActivity. Each launch sets shouldReload, so onResume fetches the list again
 * when the user comes back. onActivityResult handles what the chat room returns: it passes a
 * purchase request up, finishes the episode with result 7, or opens the stored scene after a short
 * delay.
 */
package com.taltevel.chatflix;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.chatroom.ChatRoomVC;
import com.taltevel.chatflix.managers.ChatflixHelper;
import com.taltevel.chatflix.managers.ShowsManager;
import com.taltevel.chatflix.model.Scene;

import java.util.ArrayList;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeVC extends AppCompatActivity {
    private Context context;

    /**
     * Reading progress for this show and episode. Its scene_index is one-based and marks the
     * current row, and max_scene, when present, limits which rows are flagged as reachable.
     */
    private JSONObject episodeReadingData;

    private ScenesAdapter adapter;

    private String showID;
    private JSONObject episodeData;
    /**
     * Scenes from the last successful fetch. List positions index into it directly, so it must be
     * loaded before openLastScene runs or a row is tapped.
     */
    private JSONArray scenes;

    /**
     * Optional data passed unchanged to every chat room launch; null when the intent carried none.
     */
    private JSONObject free_trial_stop;

    private int totalNumberOfEpisodes;

    /**
     * Set on every chat room launch so that onResume fetches the scenes again. It stays false on
     * first start, so the list is not loaded twice.
     */
    private boolean shouldReload;

    /**
     * When true, a scene is opened automatically as soon as the scene list has loaded.
     */
    private boolean pushToLastScene;

    ArrayList<Scene> listItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.episode_act);

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        context = this;

        shouldReload = false;

        pushToLastScene = false;

        try {
            Bundle extras = getIntent().getExtras();

            totalNumberOfEpisodes = extras.getInt("totalNumberOfEpisodes");
            episodeData = new JSONObject(extras.getString("episodeData"));
            showID = extras.getString("showID");
            pushToLastScene = extras.getBoolean("pushToLastScene");

            // The trial data is optional, so it is parsed only when the extra exists.
            if (getIntent().hasExtra("free_trial_stop"))
                free_trial_stop = new JSONObject(extras.getString("free_trial_stop"));
            else
                free_trial_stop = null;

            setTitle(extras.getString("activity_title"));

            loadScenes();

        } catch (JSONException e) {
            // A malformed episodeData string ends up here, and the list is never loaded.
            e.printStackTrace();
        }
    }

    /**
     * Passes the TRY_PURCHASE result on to the caller unchanged and closes this screen.
     */
    private void tryPurchase() {
        Intent resultIntent = new Intent();
        setResult(getResources().getInteger(R.integer.TRY_PURCHASE), resultIntent);
        finish();
    }

    /**
     * Reports the finished episode index, then returns result code 7 with that index as an extra.
     */
    private void tryGoNextEpisode() throws JSONException {
        int episode_index = episodeData.getInt("episode_index");
        ChatflixHelper.sendToServerFinishedEpisodeIndex(episode_index, Integer.parseInt(showID), context);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("episode_index", episode_index);
        setResult(7, resultIntent);
        finish();
    }

    private void alanChatRoomGoToNextScene() {
        // Continue to read
        openLastScene();
    }

    private void loadScenes() {
        try {
            // This is read before the async request so the callback can mark the current row and
            // the reachable rows.
            episodeReadingData = ChatflixHelper.getReadDataForShowID(Integer.parseInt(showID), episodeData.getInt("episode_index"), context);

            ShowsManager.scenesForShow(showID, episodeData.getString("id"), EpisodeVC.this, new ShowsManager.OnGetArrayCompletion() {
                @Override
                public void onSuccess(JSONArray scenes) {
                    try {
                        EpisodeVC.this.scenes = scenes;
                        // Cleared because each load rebuilds every row from the fresh array.
                        listItems.clear();

                        for (int i = 0; i < EpisodeVC.this.scenes.length(); i++) {
                            boolean currentlyAt = EpisodeVC.this.episodeReadingData != null && EpisodeVC.this.episodeReadingData.getInt("scene_index") == i + 1;
                            // The flag passed to Scene is true for rows up to max_scene when that
                            // value is stored, and otherwise only for the first row; with
                            // max_scene 3, rows 0 to 2 get true. The filled circle marks the row
                            // whose position plus one equals scene_index.
                            Scene scene = new Scene((currentlyAt ? "●" : "○") + "Cena " + EpisodeVC.this.scenes.getJSONObject(i).getString("scene_index"), episodeReadingData != null ? (episodeReadingData.has("max_scene") ? episodeReadingData.getInt("max_scene") >= i + 1 : i <= 0) : i == 0);
                            listItems.add(scene);
                        }

                        final ListView listView = findViewById(R.id.listView);

                        // A new adapter is created on each load instead of the old one being
                        // updated.
                        adapter = new ScenesAdapter(context , listItems);

                        listView.setAdapter(adapter);

                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // Taps on rows the adapter has disabled are ignored.
                                if (!view.isEnabled())
                                    return;

                                JSONObject sceneData;
                                try {
                                    sceneData = EpisodeVC.this.scenes.getJSONObject(position);
                                    startAlanChatActivity(sceneData.getInt("show_id"), EpisodeVC.this.episodeData.getInt("episode_index"), sceneData.getInt("first_person_id"), sceneData);
                                    EpisodeVC.this.shouldReload = true;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Stores this episode's scene count for the show, but only when the array
                        // is not empty.
                        if (EpisodeVC.this.scenes.length() > 0)
                            ChatflixHelper.saveDataForShowID(Integer.parseInt(showID), EpisodeVC.this.episodeData.getInt("episode_index"), EpisodeVC.this.scenes.length(), context);

                        // This runs only after scenes is filled, because openLastScene indexes
                        // into it.
                        if (pushToLastScene)
                            openLastScene();

                        OverScrollDecoratorHelper.setUpOverScroll(listView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // JSON errors inside the callback are shown to the user as an alert.
                        Helper.alert(getString(R.string.error), e.getMessage(), getString(R.string.close), getApplicationContext());
                    }
                }

                @Override
                public void onError(String error) {
                    Helper.alert(getString(R.string.error), error, getString(R.string.close), getApplicationContext());

                }
            });
        } catch (JSONException e) {
            Helper.alert(getString(R.string.error), e.getMessage(), getString(R.string.close), getApplicationContext());

            e.printStackTrace();
        }
    }

    private void addItems(View v) {

        adapter.notifyDataSetChanged();
    }

    private void openLastScene() {
        JSONObject toBeContinuedFromShowID = null;
        try {
            // Cleared first so that the reload triggered on resume does not open a scene again.
            pushToLastScene = false;

            toBeContinuedFromShowID = ChatflixHelper.getToBeContinuedFromShowID(Integer.parseInt(showID), context);
            if (toBeContinuedFromShowID != null) {
                // The stored index is one-based, so scene 4 maps to array element 3.
                int scene_index = toBeContinuedFromShowID.getInt("scene_index");
                JSONObject sceneData = EpisodeVC.this.scenes.getJSONObject(scene_index - 1);
                startAlanChatActivity(sceneData.getInt("show_id"), EpisodeVC.this.episodeData.getInt("episode_index"), sceneData.getInt("first_person_id"), sceneData);
                EpisodeVC.this.shouldReload = true;
            }
            else {
                // When no position is stored, the first scene is opened.
                JSONObject sceneData = EpisodeVC.this.scenes.getJSONObject(0);
                startAlanChatActivity(sceneData.getInt("show_id"), EpisodeVC.this.episodeData.getInt("episode_index"), sceneData.getInt("first_person_id"), sceneData);
                EpisodeVC.this.shouldReload = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The int showID parameter hides the String field of the same name; the extra uses the
     * parameter, which callers take from the scene data. The request code comes from resources so
     * that onActivityResult can match it.
     */
    private void startAlanChatActivity(int showID, int episode_index, int first_person_id, JSONObject sceneData) {
        Intent i = new Intent(context, ChatRoomVC.class);
        i.putExtra("sceneData", sceneData.toString());
        i.putExtra("show_id", showID);
        i.putExtra("episode_index", episode_index);
        i.putExtra("first_person_id", first_person_id);
        i.putExtra("totalNumberOfEpisodes", totalNumberOfEpisodes);
        i.putExtra("totalNumberOfScenesInCurrentEpisode", EpisodeVC.this.scenes.length());

        // Trial data is sent as a JSON string, and only when present.
        if (free_trial_stop != null)
            i.putExtra("free_trial_stop", free_trial_stop.toString());

        startActivityForResult(i, getResources().getInteger(R.integer.EPISODEVC_TO_ALANCHATROOM_REQUEST));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching again updates the current-row marker and the reachable rows with progress made
        // in the chat room.
        if (shouldReload)
            loadScenes();
    }

    private void sendShouldTryGoNextEpisode() {
        // LocalBroadcastManager delivers this action only to receivers registered inside this
        // process.
        Intent intent = new Intent("episodeVCEpisodeFinishedTryGoNext");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the chat room launch are handled; any other request code stops after
        // the super call.
        if (requestCode == getResources().getInteger(R.integer.EPISODEVC_TO_ALANCHATROOM_REQUEST)) {
            if (resultCode == getResources().getInteger(R.integer.TRY_PURCHASE)) {
                tryPurchase();
            } else if (resultCode == 8) {
                // Result 8 carries the one-based scene_index that was just read. With 5 scenes,
                // index 5 finishes the episode, while index 3 leads to openLastScene.
                if (scenes.length() == data.getExtras().getInt("scene_index")) {
                    try {
                        tryGoNextEpisode();
                    } catch (JSONException e) {
                        // A JSON error here is rethrown as an unchecked exception instead of being
                        // logged.
                        throw new RuntimeException(e);
                    }
                } else {
                    // The Handler is tied to the calling thread's looper, so openLastScene runs
                    // there 500 ms after this callback returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Open the next scene after a short delay
                            alanChatRoomGoToNextScene();
                        }
                    }, 500);
                }
            }
        }
    }
}
