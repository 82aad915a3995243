/*
 * Fetches show data from one remote endpoint for four uses: the home list, a single show, the
 * scenes of an episode, and a single scene. Each public method builds a parameter map, adds the
 * login fields only when the account has a login token, and sets "f" to select the server
 * function. The map goes through SecureDataCommunication.genEncParamsWithToken and is posted with
 * AlanCall. On reply, the "token" string is turned back into JSON by
 * SecureDataCommunication.decrypt, checked with APIResponse.status, and the requested part is
 * handed to the caller's completion.
 */
package com.taltevel.chatflix.managers;

import android.content.Context;

import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowsManager {
    
    /**
     * Callback used only by scenesForShow, whose payload is a JSON array rather than the object
     * that AlanCall.OnAlanCallCompletion delivers.
     */
    public interface OnGetArrayCompletion{
        void onSuccess(JSONArray jsonArray);
        
        void onError(String error_message);
        
        /**
         * A no-op default, so callers implement it only when they need it; the request methods
         * relay the transport's onDoneBefore here.
         */
        default void onDoneBefore(){ }
    }
    
    /**
     * Passes the whole decrypted payload to the caller on success, not one key of it, so the
     * caller must pick out the fields it needs.
     */
    public static void loadShowsWithCompletion(Context context, AlanCall.OnAlanCallCompletion completion){

        Map<String,String> params = new HashMap<>();
        // Anonymous requests are allowed: without a login token, neither login_token nor
        // hash_user_id is sent.
        if(AccountManager.hasLoginToken(context)){
            params.put("login_token", AccountManager.loginToken(context));
            params.put("hash_user_id", AccountManager.hashUserId(context));
        }
        // Only this call sends a version field; the other three requests omit it.
        params.put("version",  "2");
        params.put("f","home");

        // Each of the four methods posts to this same address and tells the server what to do only
        // through the "f" value.
        AlanCall.post("https://service.example/v2/apis/learning/mobile/retrieve.php",
                SecureDataCommunication.genEncParamsWithToken(params),
                context,
                new AlanCall.OnAlanCallCompletion() {
                    @Override
                    public void onSuccess(JSONObject json) {

                        try {
                            // A reply without a "token" string, or one whose decrypted text is not
                            // valid JSON, throws JSONException and ends in the catch below.
                            JSONObject info = SecureDataCommunication.decrypt(json.getString("token"));
                            // A reply the server marks as failed goes to onError with the server's
                            // own message, so the caller never sees a failed payload through
                            // onSuccess.
                            if(APIResponse.status(info) == APIResponse.SUCCESS){
                                completion.onSuccess(info);
                            }else{
                                completion.onError(APIResponse.message(info));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures reach the caller as the exception text, for example
                            // when the "token" key is missing.
                            completion.onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // Transport failures reach the caller as onError(null), because the
                        // message argument is not passed on, so callers must accept a null
                        // message.
                        completion.onError(null);
                    }

                    @Override
                    public void onDoneBefore() {
                        // Runs the interface's own default behaviour first, then the caller's
                        // hook, so both take effect.
                        AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                        completion.onDoneBefore();
                    }
                });



    }

    /**
     * On success, hands over only the "show" object; if the payload lacks it, getJSONObject throws
     * and the caller gets onError with that exception's message.
     */
    public static void show(String show_id,  Context context, AlanCall.OnAlanCallCompletion completion){

        Map<String,String> params = new HashMap<>();
        if(AccountManager.hasLoginToken(context)){
            params.put("login_token", AccountManager.loginToken(context));
            params.put("hash_user_id", AccountManager.hashUserId(context));
        }
        // The show id is sent under the key "id", while scenesForShow sends the same kind of value
        // as "show_id".
        params.put("id",  show_id);
        params.put("f","show");

        AlanCall.post("https://service.example/v2/apis/learning/mobile/retrieve.php",
                SecureDataCommunication.genEncParamsWithToken(params),
                context,
                new AlanCall.OnAlanCallCompletion() {
                    @Override
                    public void onSuccess(JSONObject json) {

                        try {
                            JSONObject info = SecureDataCommunication.decrypt(json.getString("token"));
                            if(APIResponse.status(info) == APIResponse.SUCCESS){
                                // The "show" lookup sits inside the try, so a missing key becomes
                                // an error callback instead of a crash.
                                completion.onSuccess(info.getJSONObject("show"));
                            }else{
                                completion.onError(APIResponse.message(info));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        completion.onError(null);
                    }

                    @Override
                    public void onDoneBefore() {
                        AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                        completion.onDoneBefore();
                    }
                });



    }

    /**
     * Needs both a show id and an episode id, and delivers the "scenes" array through
     * OnGetArrayCompletion instead of an object.
     */
    public static void scenesForShow(String show_id, String episode_id, Context context, OnGetArrayCompletion completion){

        Map<String,String> params = new HashMap<>();
        if(AccountManager.hasLoginToken(context)){
            params.put("login_token", AccountManager.loginToken(context));
            params.put("hash_user_id", AccountManager.hashUserId(context));
        }
        params.put("show_id",  show_id);
        params.put("episode_id",  episode_id);
        params.put("f","scenes");

        AlanCall.post("https://service.example/v2/apis/learning/mobile/retrieve.php",
                SecureDataCommunication.genEncParamsWithToken(params),
                context,
                new AlanCall.OnAlanCallCompletion() {
                    @Override
                    public void onSuccess(JSONObject json) {

                        try {
                            JSONObject info = SecureDataCommunication.decrypt(json.getString("token"));
                            if(APIResponse.status(info) == APIResponse.SUCCESS){
                                // If "scenes" is absent or is not an array, getJSONArray throws
                                // and the caller receives onError with the exception message.
                                completion.onSuccess(info.getJSONArray("scenes"));
                            }else{
                                completion.onError(APIResponse.message(info));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        completion.onError(null);
                    }

                    @Override
                    public void onDoneBefore() {
                        AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                        completion.onDoneBefore();
                    }
                });



    }

    /**
     * Looks up one scene by its id and delivers only the "scene" object from the payload.
     */
    public static void scene(String scene_id, Context context, AlanCall.OnAlanCallCompletion completion){

        Map<String,String> params = new HashMap<>();
        if(AccountManager.hasLoginToken(context)){
            params.put("login_token", AccountManager.loginToken(context));
            params.put("hash_user_id", AccountManager.hashUserId(context));
        }
        params.put("scene_id",  scene_id);
        params.put("f","scene");

        AlanCall.post("https://service.example/v2/apis/learning/mobile/retrieve.php",
                SecureDataCommunication.genEncParamsWithToken(params),
                context,
                new AlanCall.OnAlanCallCompletion() {
                    @Override
                    public void onSuccess(JSONObject json) {

                        try {
                            JSONObject info = SecureDataCommunication.decrypt(json.getString("token"));
                            if(APIResponse.status(info) == APIResponse.SUCCESS){
                                // A missing "scene" key is reported through onError, the same as
                                // in show().
                                completion.onSuccess(info.getJSONObject("scene"));
                            }else{
                                completion.onError(APIResponse.message(info));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            completion.onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(String message) {
                        completion.onError(null);
                    }

                    @Override
                    public void onDoneBefore() {
                        AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                        completion.onDoneBefore();
                    }
                });



    }


}
