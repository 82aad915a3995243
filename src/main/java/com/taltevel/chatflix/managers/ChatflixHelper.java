/*
 * Keeps each show's reading progress, ticket, purchase, transaction tokens and free-pass count in
 * stored JSON, reports progress and purchases to a server, and posts local notifications. Per-show
 * state is one JSON object under the key show_<id>. It holds a ticket flag, the episode count, a
 * finished flag and a to_be_continued pointer. It also holds episode_<n> objects, each with a
 * scene count, the current and highest scene, and scene_<m> objects carrying a message_index.
 * Writers load the record or start an empty one, change it and save the whole object back. Read
 * positions should go through saveReadForShowID, which first rolls an out-of-range scene over to
 * the next episode or marks the show finished, then writes.
 */
package com.taltevel.chatflix.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.MainActivity;
import com.taltevel.chatflix.R;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the only shared state is what sits in storage plus the
 * NOTIFICATION_ID counter and pushTarget.
 */
public class ChatflixHelper extends AppCompatActivity {
    /**
     * Sets has_ticket to true in the show's record, creating the record when none exists; other
     * keys already in the record are kept because the loaded object is updated and saved back
     * whole.
     */
    public static void saveTicketForShowID(int show_id, Context _context){
        try{
            JSONObject showdata = Helper.getJSONObject("show_"+show_id, _context);
            if(showdata==null){
                showdata = new JSONObject();
            }
            showdata.put("has_ticket", true);
            Helper.saveJSONObject("show_"+show_id, showdata, _context);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
    }
    /**
     * Tests only that the has_ticket key is present, without reading its value; a show with no
     * stored record has no ticket.
     */
    public static boolean hasTicketForShowID(int show_id, Context _context){
        JSONObject showdata = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
        if(showdata==null){
            return false;
        }else{
            return showdata.has("has_ticket");
        }
    }
    /**
     * Stores the episode count at the top level of the show record; the four-argument overload
     * below writes scene counts inside an episode object instead.
     */
    public static void saveDataForShowID(int show_id, int number_of_episodes, Context _context){
        try{
            JSONObject showdata = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
            if(showdata==null){
                showdata = new JSONObject();
            }
            showdata.put("number_of_episodes", number_of_episodes);
            Helper.saveJSONObject("show_"+Integer.toString(show_id), showdata, _context);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
    }
    /**
     * Returns 0 both when the show has no record and when the record lacks number_of_episodes,
     * since getInt throws JSONException for a missing key and the catch falls through to the final
     * return.
     */
    public static int getNumberOfEpisodesForShowID(int show_id, Context _context){
        try{
            JSONObject showdata = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
            if(showdata==null){
                return 0;
            }else{
                return showdata.getInt("number_of_episodes");
            }
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return 0;
    }
    /**
     * Overload that records how many scenes one episode has, under
     * episode_<index>.number_of_scenes. An existing episode object is updated so its scene
     * positions and max_scene survive; otherwise a new episode object holding only the count is
     * added.
     */
    public static void saveDataForShowID(int show_id, int episode_index, int number_of_scenes, Context _context){
        try{
            JSONObject showdata = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
            if(showdata==null){
                showdata = new JSONObject();
            }
            if(showdata.has("episode_"+Integer.toString(episode_index))){
                JSONObject updated_episode_data = showdata.getJSONObject("episode_"+Integer.toString(episode_index));
                updated_episode_data.put("number_of_scenes", number_of_scenes);
                showdata.put("episode_"+Integer.toString(episode_index), updated_episode_data);
            }else{
                JSONObject updated_episode_data = new JSONObject();
                updated_episode_data.put("number_of_scenes", number_of_scenes);
                showdata.put("episode_"+Integer.toString(episode_index), updated_episode_data);
            }
            Helper.saveJSONObject("show_"+Integer.toString(show_id), showdata, _context);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
    }
    /**
     * Returns 0 when the record, the episode object or its number_of_scenes is missing.
     * correctLimitsForShowID compares against this, so for an episode whose scene count was never
     * saved every scene index of 1 or more counts as past the end.
     */
    public static int getNumberOfScenesForShowID(int show_id, int episode_index, Context _context){
        try{
            JSONObject showdata = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
            if(showdata==null){
                return 0;
            }else{
                if(showdata.has("episode_"+Integer.toString(episode_index))){
                    JSONObject episode_data = showdata.getJSONObject("episode_"+Integer.toString(episode_index));
                    return episode_data.getInt("number_of_scenes");
                }
            }
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return 0;
    }
    public interface ChatflixLimitsCompletion{
        void callBack(int episode_index, int scene_index, int message_index);
    }
    /**
     * Decides where a read position really points before it is saved. A scene index beyond the
     * episode's stored scene count moves to scene 1, message 0 of the next episode; if that
     * episode would exceed the stored episode count, the show is marked finished and the position
     * wraps to (1, 1, 0). Example: with 5 scenes and 3 episodes stored, episode 2 scene 6 gives
     * (3, 1, 0) and episode 3 scene 6 gives (1, 1, 0) plus finished. Otherwise the position passes
     * through unchanged; the callback runs synchronously and is skipped if a put throws.
     */
    public static void correctLimitsForShowID(int show_id, JSONObject showdata, int before_episode_index, int before_scene_index, int before_message_index, Context _context, ChatflixLimitsCompletion completed){
        try{
            if(before_scene_index>getNumberOfScenesForShowID(show_id, before_episode_index, _context)){
                if((before_episode_index+1)>getNumberOfEpisodesForShowID(show_id, _context)){
                    // showdata is the caller's copy of the record; the flag is written and saved
                    // before the callback runs, so a callback that reloads the record from storage
                    // already sees finished.
                    showdata.put("finished", true);
                    Helper.saveJSONObject("show_"+Integer.toString(show_id), showdata, _context);
                    completed.callBack(1, 1, 0);
                }else{
                    completed.callBack(before_episode_index+1, 1, 0);
                }
            }else{
                completed.callBack(before_episode_index, before_scene_index, before_message_index);
            }
        }catch(JSONException exc){
            exc.printStackTrace();
        }
    }
    /**
     * Reads the flag set by correctLimitsForShowID; a missing record, a missing key or a
     * non-boolean value all give false.
     */
    public static boolean isFinishedShowID(int show_id, Context _context){
        try{
            JSONObject showdata = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
            if(showdata==null){
                return false;
            }else{
                if(showdata.has("finished")){
                    return showdata.getBoolean("finished");
                }else{
                    return false;
                }
            }
        }catch(JSONException exc){
            exc.printStackTrace();
            return false;
        }
    }
    /**
     * Entry point for saving a read position: the raw indices pass through correctLimitsForShowID,
     * and unsafeSaveDataForShowID runs only from its callback, so what gets stored is the
     * corrected position. Calling unsafeSaveDataForShowID directly skips the rollover and the
     * finished check.
     */
    public static void saveReadForShowID(int show_id, int episode_index, int scene_index, int message_index, Context _context){
        JSONObject show_data = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
        if(show_data==null){
            show_data = new JSONObject();
        }
        correctLimitsForShowID(show_id, show_data, episode_index, scene_index, message_index, _context, new ChatflixLimitsCompletion() {
            @Override
            public void callBack(int episode_index, int scene_index, int message_index) {
                // The callback's parameters shadow the outer ones, so the corrected indices are
                // passed here, not the originals.
                unsafeSaveDataForShowID(show_id, episode_index, scene_index, message_index, _context);
            }
        });
    }

    /**
     * Writes a read position with no range check. It reloads the record, updates to_be_continued
     * (which saves once by itself), sets the scene's message_index and the episode's scene_index
     * and max_scene, and saves the whole record a second time. Example: with max_scene 4, saving
     * scene 3 makes scene_index 3 and leaves max_scene at 4; saving scene 5 sets both to 5.
     */
    public static void unsafeSaveDataForShowID(int show_id, int episode_index, int scene_index, int message_index, Context _context){
        try{
            JSONObject show_data = showDataFromShowID(show_id, _context);
            // The returned object is the one passed in, now holding the new pointer, so the steps
            // below keep working on the record that was just saved.
            show_data = setToBeContinuedForShowData(show_data, show_id, episode_index, scene_index, _context);
            // A missing episode or scene comes back as a new detached object, which is why both
            // are put back into their parents before the final save.
            JSONObject episode_data = getEpisodeDataFromShowData(show_data, episode_index);
            JSONObject scene_data = getSceneDataFromEpisodeData(episode_data, scene_index);
            scene_data.put("message_index", message_index);
            JSONObject updated_episode_data = setSceneData(scene_data, episode_data, scene_index);
            updated_episode_data.put("scene_index", scene_index);
            // Here max_scene is only ever raised, so it keeps the furthest scene reached even when
            // the reader goes back to an earlier one.
            if(updated_episode_data.has("max_scene")){
                if(updated_episode_data.getInt("max_scene")<scene_index){
                    updated_episode_data.put("max_scene", scene_index);
                }
            }else{
                updated_episode_data.put("max_scene", scene_index);
            }
            show_data.put("episode_"+Integer.toString(episode_index), updated_episode_data);
            Helper.saveJSONObject("show_"+Integer.toString(show_id), show_data, _context);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
    }
    /**
     * Returns the show's resume pointer. On first access a pointer to episode 1, scene 1 is
     * created and saved into the record, so later calls read the stored object; null comes back
     * only if building it throws JSONException.
     */
    public static JSONObject getToBeContinuedFromShowID(int show_id, Context _context){
        try{
            JSONObject show_data = showDataFromShowID(show_id, _context);
            if(show_data.has("to_be_continued")){
                return show_data.getJSONObject("to_be_continued");
            }else{
                JSONObject continuation = new JSONObject();
                continuation.put("scene_index", 1);
                continuation.put("episode_index", 1);

                show_data.put("to_be_continued", continuation);
                Helper.saveJSONObject("show_"+Integer.toString(show_id), show_data, _context);
                return continuation;
            }
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return null;
    }
    /**
     * Updates or creates to_be_continued with the given episode and scene and saves the record
     * under show_<id> at once. The pointer carries no message index; that lives in the scene
     * objects.
     */
    public static JSONObject setToBeContinuedForShowData(JSONObject show_data, int show_id, int episode_index, int scene_index, Context _context){
        try{
            if(show_data.has("to_be_continued")){
                // getJSONObject returns the nested object itself, so these puts change show_data
                // directly and the save below includes them.
                show_data.getJSONObject("to_be_continued").put("scene_index", scene_index);
                show_data.getJSONObject("to_be_continued").put("episode_index", episode_index);
                Helper.saveJSONObject("show_"+Integer.toString(show_id), show_data, _context);
            }else{
                JSONObject continuation = new JSONObject();
                continuation.put("scene_index", scene_index);
                continuation.put("episode_index", episode_index);

                show_data.put("to_be_continued", continuation);
                Helper.saveJSONObject("show_"+Integer.toString(show_id), show_data, _context);
            }
            return show_data;
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return show_data;
    }
    /**
     * Never returns null: a show with no stored record yields an empty, unsaved object, so callers
     * that put data into it must save it themselves.
     */
    public static JSONObject showDataFromShowID(int show_id, Context _context){
        JSONObject show_data = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
        if(show_data==null){
            show_data = new JSONObject();
        }
        return show_data;
    }
    /**
     * Returns the stored episode object itself, so changes to it also change show_data. A missing
     * entry, or one that is not an object, yields a fresh object that stays detached until the
     * caller puts it back.
     */
    public static JSONObject getEpisodeDataFromShowData(JSONObject show_data, int episode_index){
        try{
            if(show_data.has("episode_"+Integer.toString(episode_index))){
                return show_data.getJSONObject("episode_"+Integer.toString(episode_index));
            }else{
                return new JSONObject();
            }
        }catch(JSONException exc){
            return new JSONObject();
        }
    }
    /**
     * Puts the scene object under scene_<index>, replacing any earlier entry, and returns the same
     * episode object.
     */
    public static JSONObject setSceneData(JSONObject scene_data, JSONObject episode_data, int scene_index){
        try{
            episode_data.put("scene_"+Integer.toString(scene_index), scene_data);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return episode_data;
    }
    /**
     * A missing scene yields a new unattached object with message_index 0, so readers start at the
     * first message; null is returned only if that put throws.
     */
    public static JSONObject getSceneDataFromEpisodeData(JSONObject episode_data, int scene_index){
        try{
            if(episode_data.has("scene_"+Integer.toString(scene_index))){
                return episode_data.getJSONObject(("scene_"+Integer.toString(scene_index)));
            }else{
                JSONObject scene_data = new JSONObject();
                scene_data.put("message_index", 0);
                return scene_data;
            }
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Walks record, episode and scene through the getters above. Because missing levels come back
     * as defaults, an unknown show, episode or scene gives 0; a scene that exists without
     * message_index makes getInt throw, which also ends at 0.
     */
    public static int getMessageIndexForShowID(int show_id, int episode_index, int scene_index, Context _context){
        try{
            JSONObject show_data = showDataFromShowID(show_id, _context);
            JSONObject episode_data = getEpisodeDataFromShowData(show_data, episode_index);
            JSONObject scene_data = getSceneDataFromEpisodeData(episode_data, scene_index);
            return scene_data.getInt("message_index");
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return 0;
    }
    /**
     * Returns the episode's current scene_index; when the episode or the key is missing getInt
     * throws and the result is 1, matching the 1-based scene numbering used elsewhere.
     */
    public static int getSceneIndexForShowID(int show_id, int episode_index, Context _context){
        try{
            JSONObject show_data = showDataFromShowID(show_id, _context);
            JSONObject episode_data = getEpisodeDataFromShowData(show_data, episode_index);
            return episode_data.getInt("scene_index");
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return 1;
    }
    /**
     * Reads read_until_episode from the top level of the show record; a missing record or key
     * gives episode 1.
     */
    public static int readUntilEpisodeForShowID(int show_id, Context _context){
        try{
            JSONObject read_data = getReadDataForShowID(show_id, _context);
            if(null!=read_data&&read_data.has("read_until_episode")){
                return read_data.getInt("read_until_episode");
            }
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return 1;
    }
    /**
     * Falls back to scene 1 when the show, the episode or its scene_index is missing.
     */
    public static int readUntilSceneForShowID(int show_id, int episode_index, Context _context){
        try{
            // The object read here is the whole show record; a missing episode object or
            // scene_index makes getJSONObject or getInt throw, and the catch turns that into the
            // return below.
            JSONObject read_until_scene = getReadDataForShowID(show_id, _context);
            if(null==read_until_scene) return 1;
            read_until_scene = read_until_scene.getJSONObject("episode_"+Integer.toString(episode_index));
            return read_until_scene.getInt("scene_index");
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return 1;
    }
    @Deprecated
    public static JSONObject readUntilForShowID(int show_id, Context _context){
        try{
            JSONObject read_until = new JSONObject();
            int read_until_episode = 1;
            int read_until_scene = 1;
            JSONObject read_data = getReadDataForShowID(show_id, _context);
            if(null!=read_data&&read_data.has("read_until_episode")){
                read_until_episode = read_data.getInt("read_until_episode");
                read_until_scene = read_data.getJSONObject("episode_"+Integer.toString(read_until_episode)).getInt("scene_index");
            }
            read_until.put("scene_index", read_until_scene);
            read_until.put("episode_index", read_until_episode);
            return read_until;
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return null;
    }
    @Deprecated
    public static JSONObject getReadDataForShowID(int show_id, int episode_index, Context _context){
        JSONObject json = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
        if(json==null){
            return null;
        }else{
            try{
                if(json.has("episode_"+Integer.toString(episode_index))){
                    JSONObject episode = json.getJSONObject("episode_"+Integer.toString(episode_index));
                    if(episode.has("scene_index")){
                        return episode;
                    }else{
                        episode.put("scene_index", 1);
                        episode.put("message_index", 0);
                        json.put("episode_"+Integer.toString(episode_index), episode);
                        Helper.saveJSONObject("show_"+Integer.toString(show_id), json, _context);
                        return episode;
                    }
                }else{
                    JSONObject episode = new JSONObject();
                    episode.put("scene_index",  1);
                    episode.put("message_index", 0);
                    json.put("episode_"+Integer.toString(episode_index), episode);
                    Helper.saveJSONObject("show_"+Integer.toString(show_id), json, _context);
                    return episode;
                }
            }catch(JSONException exc){
                exc.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Returns the stored show record as it is, or null when none is stored; unlike
     * showDataFromShowID it does not substitute an empty object, which is why the readers above
     * check for null.
     */
    public static JSONObject getReadDataForShowID(int show_id, Context _context){
        return Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
    }
    /**
     * Removes the whole show record with its progress, ticket, counts and finished flag; purchases
     * live under the separate purchases key and are not touched.
     */
    public static void removeDataForShowID(int show_id, Context _context){
        Helper.removePreference("show_"+Integer.toString(show_id), _context);
    }
    /**
     * Drops one episode object with its scene count, positions and max_scene; the top-level
     * to_be_continued pointer stays as it was. Nothing is saved when the show or the episode is
     * absent.
     */
    public static void removeReadForShowID(int show_id, int episode_index, Context _context){
        JSONObject json = Helper.getJSONObject("show_"+Integer.toString(show_id), _context);
        if(json!=null){
            if(json.has("episode_"+Integer.toString(episode_index))){
                json.remove("episode_"+Integer.toString(episode_index));
                Helper.saveJSONObject("show_"+Integer.toString(show_id), json, _context);
            }
        }
    }

    /**
     * All purchases share one JSON object under the key purchases, with one show_<id> entry per
     * show. The value written is the string 1 and later checks look only at the key, so saving the
     * same show twice changes nothing.
     */
    public static void savePurchasedShowID(int show_id, Context _context){
        JSONObject purchases = Helper.getJSONObject("purchases", _context);
        if(purchases==null){
            purchases = new JSONObject();
        }
        try{
            purchases.put("show_"+Integer.toString(show_id), "1");
            Helper.saveJSONObject("purchases", purchases, _context);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
    }
    /**
     * Saves the purchases object even when the show was not in it, which stores an empty purchases
     * object if none existed.
     */
    public static void removePurchasedShowID(int show_id, Context _context){
        JSONObject purchases = Helper.getJSONObject("purchases", _context);
        if(purchases==null){
            purchases = new JSONObject();
        }
        purchases.remove("show_"+Integer.toString(show_id));
        Helper.saveJSONObject("purchases", purchases, _context);
    }
    public static boolean checkIfPurchasedShowID(int show_id, Context _context){
        JSONObject purchases = Helper.getJSONObject("purchases", _context);
        if(purchases==null){
            return false;
        }else{
            if(purchases.has("show_"+Integer.toString(show_id))){
                return true;
            }else{
                return false;
            }
        }
    }
    /**
     * Takes a show's JSON description rather than an id. A true purchased flag on that object
     * wins; otherwise its id is looked up in the stored purchases. A missing or non-integer id, or
     * a non-boolean purchased value, throws and gives false.
     */
    public static boolean checkIfPurchasedShow(JSONObject show_data, Context _context){
        try{
            if(show_data.has("purchased")&&show_data.getBoolean("purchased")){
                return true;
            }
            JSONObject purchases = Helper.getJSONObject("purchases", _context);
            if(purchases==null){
                return false;
            }else{
                if(purchases.has("show_"+Integer.toString(show_data.getInt("id")))){
                    return true;
                }else{
                    return false;
                }
            }
        }catch(JSONException exc){
            exc.printStackTrace();
        }
        return false;
    }
    /**
     * Reports a read position and overall progress to the server. login_token and hash_user_id are
     * added only when a login token exists, f names the server action, and the whole map is
     * encrypted by genEncParamsWithToken before posting.
     */
    public static void sendToServerLastReadForShowID(int show_id, int episode_index, int scene_index, int message_index, int overall_progress, Context _context){
        java.util.Map<String, String> params = new HashMap<>();
        params.put("show_id", Integer.toString(show_id));
        params.put("episode_index", Integer.toString(episode_index));
        params.put("scene_index", Integer.toString(scene_index));
        params.put("message_index", Integer.toString(message_index));
        params.put("progress", Integer.toString(overall_progress));
        params.put("version", "2");
        if(AccountManager.hasLoginToken(_context)){
            params.put("login_token", AccountManager.loginToken(_context));
            params.put("hash_user_id", AccountManager.hashUserId(_context));
        }
        params.put("f", "last_read_for_show");
        AlanCall.post("https://app-server.example/v2/apis/learning/mobile/send.php", SecureDataCommunication.genEncParamsWithToken(params), _context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(String response) {
            }
        });
    }
    /**
     * Same request shape as sendToServerLastReadForShowID with the action send_finished_episode;
     * the parameter order here puts episode_index before show_id.
     */
    public static void sendToServerFinishedEpisodeIndex(int episode_index, int show_id, Context _context){
        java.util.Map<String, String> params = new HashMap<>();
        params.put("show_id", Integer.toString(show_id));
        params.put("episode_index", Integer.toString(episode_index));
        if(AccountManager.hasLoginToken(_context)){
            params.put("login_token", AccountManager.loginToken(_context));
            params.put("hash_user_id", AccountManager.hashUserId(_context));
        }
        params.put("f", "send_finished_episode");
        AlanCall.post("https://app-server.example/v2/apis/learning/mobile/send.php", SecureDataCommunication.genEncParamsWithToken(params), _context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(String response) {
            }
        });
    }
    /**
     * Reports a finished show with the action send_finished_show, carrying only the show id and,
     * when a token exists, the login fields.
     */
    public static void sendToServerFinishedShowID(int show_id, Context _context){
        java.util.Map<String, String> params = new HashMap<>();
        params.put("show_id", Integer.toString(show_id));
        if(AccountManager.hasLoginToken(_context)){
            params.put("login_token", AccountManager.loginToken(_context));
            params.put("hash_user_id", AccountManager.hashUserId(_context));
        }
        params.put("f", "send_finished_show");
        AlanCall.post("https://app-server.example/v2/apis/learning/mobile/send.php", SecureDataCommunication.genEncParamsWithToken(params), _context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onError(String response) {
            }
        });
    }
    /**
     * Reports a one-month subscription with its billing token. Without a user the completion fails
     * at once and nothing is sent. A reply's token field is decrypted and handed to
     * Helper.serverResponseHandler, and AlanCall errors, a reply without a token field and handler
     * errors all reach the caller's onError as a JSONException.
     */
    public static void sendToServerSubscribedOneMonth(String google_billing_token, Context _context, Helper.AlanCompletion completed){
        // hasUser gates the request, while hasLoginToken separately decides whether login fields
        // go with it, so a user without a token still posts without them.
        if(AccountManager.hasUser(_context)){
            java.util.Map<String, String> params = new HashMap<>();
            params.put("google_billing_token", google_billing_token);
            if(AccountManager.hasLoginToken(_context)){
                params.put("login_token", AccountManager.loginToken(_context));
                params.put("hash_user_id", AccountManager.hashUserId(_context));
            }
            params.put("f", "subscribed_one_month");
            AlanCall.post("https://app-server.example/v2/apis/learning/mobile/send.php", SecureDataCommunication.genEncParamsWithToken(params), _context, new AlanCall.OnAlanCallCompletion() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        Helper.serverResponseHandler(SecureDataCommunication.decrypt(response.getString("token")), new Helper.OnCompletion() {
                            @Override
                            public void onSuccess(JSONObject response){
                                completed.onSuccess(response);
                            }

                            @Override
                            public void onError(String feedback){
                                // String feedback is wrapped in a JSONException so the caller
                                // handles a single error type.
                                completed.onError(new JSONException(feedback));
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completed.onError(e);
                    }
                }

                @Override
                public void onError(String response) {
                    completed.onError(new JSONException(response));
                }
            });
        }else{
            completed.onError(new JSONException("YOU NEED TO BE LOGGED!"));
        }
    }
    /**
     * Same flow as sendToServerSubscribedOneMonth with the action purchased_show and the show id
     * added; it records nothing locally, which savePurchasedShowID does.
     */
    public static void sendToServerPurchasedShow(String google_billing_token, int show_id, Context _context, Helper.AlanCompletion completed){
        if(AccountManager.hasUser(_context)){
            java.util.Map<String, String> params = new HashMap<>();
            params.put("google_billing_token", google_billing_token);
            params.put("show_id", Integer.toString(show_id));
            if(AccountManager.hasLoginToken(_context)){
                params.put("login_token", AccountManager.loginToken(_context));
                params.put("hash_user_id", AccountManager.hashUserId(_context));
            }
            params.put("f", "purchased_show");
            AlanCall.post("https://app-server.example/v2/apis/learning/mobile/send.php", SecureDataCommunication.genEncParamsWithToken(params), _context, new AlanCall.OnAlanCallCompletion() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        //DECRYPTING THE RESPONSE
                        Helper.serverResponseHandler(SecureDataCommunication.decrypt(response.getString("token")), new Helper.OnCompletion() {
                            @Override
                            public void onSuccess(JSONObject response){
                                completed.onSuccess(response);
                            }

                            @Override
                            public void onError(String feedback){
                                completed.onError(new JSONException(feedback));
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completed.onError(e);
                    }
                }
                @Override
                public void onError(String response) {
                    completed.onError(new JSONException(response));
                }
            });
        }else{
            completed.onError(new JSONException("YOU NEED TO BE LOGGED!"));
        }
    }
    /**
     * Appends the billing token to the successful_transactions array with date_time set to the
     * text none yet. Tokens are not checked for duplicates, so recording the same token twice
     * stores two entries.
     */
    public static void saveSuccessfulTransaction(String google_billing_token, Context _context){
        JSONArray all_tokens = Helper.getJSONArray("successful_transactions", _context);
        if(all_tokens==null){
            all_tokens = new JSONArray();
        }
        try{
            JSONObject new_token = new JSONObject();
            new_token.put("token", google_billing_token);
            new_token.put("date_time", "none yet");
            all_tokens.put(new_token);
            Helper.saveJSONArray("successful_transactions", all_tokens, _context);
        }catch(JSONException exc){
            exc.printStackTrace();
        }
    }
    /**
     * Never returns null: when nothing was saved an empty array is returned, without storing it.
     */
    public static JSONArray getAllSuccessfulTransaction(Context _context){
        JSONArray all_tokens = Helper.getJSONArray("successful_transactions", _context);
        if(all_tokens==null){
            all_tokens = new JSONArray();
        }
        return all_tokens;
    }


























    //PUSH NOTIFICATIONS
    public static int NOTIFICATION_ID = 1;
    //create default notification channel
    public static void createNotificationChannel(CharSequence name, String text, Context _context) {
        // The id is fixed and both notification methods build with the same id, so every
        // notification from this class goes to this one channel whatever name and description are
        // passed.
        final String CHANNEL_ID = "chatflix_channel_id";
        final CharSequence CHANNEL_NAME = name;
        final String CHANNEL_DESCRIPTION = text;
        final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;

        // Calling this again with the same id reaches the existing channel, so later calls can
        // change its name and description.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE);
        channel.setDescription(CHANNEL_DESCRIPTION);

        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager = _context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    //send basic message
    public static void fakePushNotification(String title, String message, Context _context) {
        //create default channel if doesn't exists
        createNotificationChannel("chatflix_channel_name", "chatflix_channel_description", _context);

        //add channel id
        final String CHANNEL_ID = "chatflix_channel_id";

        //onclick iten action
        final Intent intent = new Intent(_context, MainActivity.class);
        // SINGLE_TOP makes a tap reuse MainActivity when it is already on top instead of stacking
        // another copy. FLAG_IMMUTABLE stops whoever sends the pending intent from changing it,
        // and ONE_SHOT lets it fire once.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        //default notification sound
        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //create notification builder
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setColor(_context.getResources().getColor(R.color.systemWhite))
                .setSmallIcon(R.drawable.white_logo_cropped)
                .setLargeIcon(BitmapFactory.decodeResource(_context.getResources(), R.mipmap.ic_launcher)) // LOGO
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true) //auto delete notification after click on it
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent);

        //notify the builder
        final NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification takes the next id, so it gets its own entry rather than replacing the
        // last. Once the counter passes 1073741824 it restarts at 0; the post-increment then posts
        // with 0 and leaves 1.
        if(NOTIFICATION_ID>1073741824){
            NOTIFICATION_ID = 0;
        }
        notificationManager.notify(NOTIFICATION_ID++, builder.build());
    }
    // Picasso holds a Target only weakly: this keeps the push in flight until its image arrives.
    private static Target pushTarget;
    /**
     * Shows the message in messaging style with a sender image loaded from sender_url. Everything
     * happens in onBitmapLoaded, so the notification appears only once the image arrives, and not
     * at all if loading fails, since onBitmapFailed does nothing.
     */
    public static void fakePushNotification(String title, String message, String sender_url, Context _context) {
        Picasso.with(_context).load(Uri.parse(sender_url)).into(pushTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                IconCompat icon = IconCompat.createWithBitmap(bitmap);
                // title becomes the sender's name and the bitmap its avatar; the message is
                // stamped with the current time.
                Person sender = new Person.Builder().setIcon(icon).setName(title).build();
                NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(sender);
                messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(message, System.currentTimeMillis(), sender));


                //create default channel if doesn't exists
                createNotificationChannel("chatflix_channel_name", "chatflix_channel_description", _context);

                //add channel id
                final String CHANNEL_ID = "chatflix_channel_id";

                //onclick iten action
                final Intent intent = new Intent(_context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                final PendingIntent pendingIntent = PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                //default notification sound
                final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                //create notification builder
                final NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                        .setColor(_context.getResources().getColor(R.color.systemWhite))
                        .setSmallIcon(R.drawable.white_logo_cropped)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true) //auto delete notification after click on it
                        .setSound(soundUri)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setStyle(messagingStyle)
                        .setContentIntent(pendingIntent);

                //notify the builder
                final NotificationManager notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the same NOTIFICATION_ID counter and wrap rule as the plain overload, so
                // both kinds draw ids from one sequence.
                if(NOTIFICATION_ID>1073741824){
                    NOTIFICATION_ID = 0;
                }
                notificationManager.notify(NOTIFICATION_ID++, builder.build());
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        });
    }

    //calculate overall progress
    public static int calculateOverallProgress(int current_episode_index, int number_of_episodes, int current_scene_index, int number_of_scenes_in_episode, int current_message_index, int number_of_messages_in_scene){
        // Indices are 1-based; anything below 1 is raised to 1 so a position before the start adds
        // no negative share.
        if(current_episode_index<1){current_episode_index = 1;}
        if(current_scene_index<1){current_scene_index = 1;}
        if(current_message_index<1){current_message_index = 1;}

        // finished episodes, scenes of the current episode and messages of the current scene, each as its share of the whole show
        float overall_progress = (float)(current_episode_index-1)/number_of_episodes + (float)(current_scene_index-1)/number_of_scenes_in_episode/number_of_episodes + (float)(current_message_index-1)/number_of_messages_in_scene/(number_of_episodes*number_of_scenes_in_episode);

        // Example: episode 2 of 4, scene 3 of 5, message 6 of 10 gives 1/4 + 2/5/4 + 5/10/20 =
        // 0.25 + 0.1 + 0.025 = 0.375, which becomes 37.5 here and 37 after the floor below.
        overall_progress = overall_progress*100.0f;

        // Results are clamped to 0 to 100 and values in range are floored, so 100 is returned only
        // when the computed share reaches 100 or more.
        if(overall_progress<0){
            return 0;
        }else if(overall_progress>100){
            return 100;
        }else{
            overall_progress = (float)Math.floor(overall_progress);
        }

        return (int)overall_progress;
    }

    //provide free passes
    public static void addFreePassTicket(Context _context){
        // The stored value is cast to int and kept under free_pass_tickets. A count of zero or
        // less is reset to 1 instead of incremented, so a negative stored value never carries past
        // an add.
        int passes_count = (int)Helper.getInt("free_pass_tickets", _context);
        if(passes_count<=0){
            Helper.saveInt("free_pass_tickets", 1L, _context);
        }else{
            passes_count++;
            Helper.saveInt("free_pass_tickets", passes_count, _context);
        }
    }
    /**
     * Does nothing when no passes are left. Using the last pass removes the key rather than
     * storing 0.
     */
    public static void useFreePassTicket(Context _context){
        int passes_count = (int)Helper.getInt("free_pass_tickets", _context);
        if(passes_count<=0){
            return;
        }
        if(passes_count>1){
            passes_count--;
            Helper.saveInt("free_pass_tickets", passes_count, _context);
        }else{
            Helper.removePreference("free_pass_tickets", _context);
        }
    }
    /**
     * True exactly when the stored count is above zero.
     */
    public static Boolean freePassTicketsAvailable(Context _context){
        int passes_count = (int)Helper.getInt("free_pass_tickets", _context);
        if(passes_count<=0){
            return false;
        }
        if(passes_count>0){
            return true;
        }
        return false;
    }
    /**
     * A count of zero or less is reported as 0.
     */
    public static int freePassTicketsCount(Context _context){
        int passes_count = (int)Helper.getInt("free_pass_tickets", _context);
        if(passes_count<=0){
            return 0;
        }
        return passes_count;
    }
}
