/*
 * Sends the user's quiz option selections, with an all_correct flag and the message, scene and
 * show IDs, to the server, and returns the decrypted submission object. Login fields are added
 * only when AccountManager reports a stored login token.
 */
package com.taltevel.chatflix.managers;

import android.content.Context;

import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizManager {

    public static void submitQuizSelections(WeakReference<JSONArray> options_ref, boolean all_correct, String message_id, String scene_id, String show_id, WeakReference<Context> context_ref, AlanCall.OnAlanCallCompletion completion) {
        // Both referents are read once here and used for the whole call.
        Context context = context_ref.get();
        JSONArray options = options_ref.get();
        Map<String, String> params = new HashMap<>();
        if (AccountManager.hasLoginToken(context)) {
            params.put("login_token", AccountManager.loginToken(context));
            params.put("hash_user_id", AccountManager.hashUserId(context));
        }
        params.put("options", options.toString());
        params.put("show_id", show_id);
        params.put("scene_id", scene_id);
        params.put("message_id", message_id);
        // all_correct is sent as "1" or "0".
        params.put("all_correct", all_correct? "1":"0");
        params.put("f", "submit_selected_quiz_options");
        AlanCall.post("https://backend.example/v2/apis/learning/mobile/send.php", SecureDataCommunication.genEncParamsWithToken(params), context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject dec_response = SecureDataCommunication.decrypt(response.getString("token"));
                    switch (APIResponse.status(dec_response)) {
                        case APIResponse.SUCCESS:
                            // Only the submission sub-object reaches the caller; if it is missing,
                            // a JSONException goes to onError.
                            completion.onSuccess(dec_response.getJSONObject("submission"));
                            break;
                        default:
                            completion.onError(APIResponse.message(dec_response));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    completion.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String response) {
                // The transport's error text is not forwarded, so the caller receives null.
                completion.onError(null);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                // completion is used without null checks here and above, so callers must supply
                // one.
                completion.onDoneBefore();
            }
        });
    }
}
