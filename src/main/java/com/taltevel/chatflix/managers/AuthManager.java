/*
 * Builds the request parameters for password login, token login, logout, password reset, account
 * confirmation and sign-up, then sends each request with AlanCall.post after passing the map
 * through SecureDataCommunication.genEncParamsWithToken. Each reply carries its data encrypted in
 * a "token" string. The code decrypts it, and APIResponse.status picks which caller callback runs.
 * The stored login token and hash_user_id come from AccountManager, and the device token and
 * version strings come from DeviceInfoManager. Every wrapper callback forwards onDoneBefore to the
 * caller, and the local early exits call onDoneBefore before onError.
 */
package com.taltevel.chatflix.managers;

import android.content.Context;

import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthManager {

    /**
     * Callback for both login calls. A decrypted reply leads to one of the three outcome methods,
     * and onDoneBefore has a no-op default, so implementers may leave it out.
     */
    public interface OnLoginRequestCompletion {
        void onSuccess(JSONObject dec_response);
        /**
         * Receives the hash_user_id and email taken from the reply; that hash_user_id is the kind
         * of value confirmAccountWithCode takes.
         */
        void onUnconfirmedUser(String hash_user_id, String email);
        void onError(String error);

        default void onDoneBefore() {
            // not required
        }
    }
    /**
     * Sign-up callback; success delivers only the hash_user_id string read from the reply.
     */
    public interface OnSignUpCompletion {
        void onSuccess(String hash_user_id);
        void onError(String error);

        default void onDoneBefore() {
            // not required
        }
    }

    public static void loginWithEmailAndPassword(
            String email,
            String password,
            Context context,
            OnLoginRequestCompletion completion
    ) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        // The device token is sent only when one is stored under device_token, because
        // hasDeviceToken checks that the stored string is non-null.
        if (DeviceInfoManager.hasDeviceToken(context)) params.put("android_device_token", DeviceInfoManager.deviceToken(context));
        // These three version values are constants from DeviceInfoManager and do not depend on the
        // context.
        params.put("version", DeviceInfoManager.androidVersion(context));
        params.put("app_version", DeviceInfoManager.appVersion(context));
        params.put("build_version", DeviceInfoManager.buildVersion(context));
        // The f entry names the operation; the same endpoint serves all of this class's calls
        // except logout, which goes to a second endpoint.
        params.put("f", "login_by_pass");
        // The whole map, credentials included, goes through genEncParamsWithToken before posting;
        // the anonymous callback below turns the raw reply into the login outcomes.
        AlanCall.post("https://backend.example/v2/apis/learning/mobile/no_auth.php", SecureDataCommunication.genEncParamsWithToken(params), context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {
                // With no completion, the reply is not decrypted at all, since no one would
                // receive the result.
                if (completion != null) {
                    try {
                        // The useful data sits encrypted in the reply's token string, and decrypt
                        // turns it into the JSON that APIResponse reads.
                        JSONObject dec_response = SecureDataCommunication.decrypt(response.getString("token"));
                        // For example, status SUCCESS passes the whole decrypted object on,
                        // UNCONFIRMED_USER pulls out hash_user_id and email, and any other status
                        // reports the text from APIResponse.message.
                        switch (APIResponse.status(dec_response)) {
                            case APIResponse.SUCCESS:
                                completion.onSuccess(dec_response);
                                break;
                            case APIResponse.UNCONFIRMED_USER:
                                completion.onUnconfirmedUser(dec_response.getString("hash_user_id"), dec_response.getString("email"));
                                break;
                            default:
                                completion.onError(APIResponse.message(dec_response));
                                break;
                        }
                    } catch (JSONException e) {
                        // Reached when the token field is missing or the unconfirmed branch lacks
                        // hash_user_id or email; the exception message goes to onError.
                        e.printStackTrace();
                        completion.onError(e.getMessage());
                    }
                }
            }

            @Override
            public void onError(String response) {
                // Errors from the transport are passed on unchanged.
                if (completion != null) completion.onError(response);
            }

            @Override
            public void onDoneBefore() {
                // Runs the interface's default onDoneBefore first, then the caller's.
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                if (completion != null) completion.onDoneBefore();
            }
        });
    }

    public static void loginWithToken(Context context, OnLoginRequestCompletion completion) {
        Map<String,String> params = new HashMap<>();
        // Both values come from the session that AccountManager has stored.
        String login_token = AccountManager.loginToken(context);
        String hash_user_id = AccountManager.hashUserId(context);
        // If either value is null and a completion is given, the call ends here: onDoneBefore,
        // then onError with "No login data found.", and no request is sent.
        if (login_token != null && hash_user_id != null) {
            params.put("login_token", login_token);
            params.put("hash_user_id", hash_user_id);
        } else if (completion != null) {
            completion.onDoneBefore();
            completion.onError("No login data found.");
            return;
        }
        // From here on the parameters match password login, except that the token pair replaces
        // email and password.
        if (DeviceInfoManager.hasDeviceToken(context)) params.put("android_device_token", DeviceInfoManager.deviceToken(context));
        params.put("version", DeviceInfoManager.androidVersion(context));
        params.put("app_version", DeviceInfoManager.appVersion(context));
        params.put("build_version", DeviceInfoManager.buildVersion(context));
        params.put("f", "login_with_login_token");
        AlanCall.post("https://backend.example/v2/apis/learning/mobile/no_auth.php", SecureDataCommunication.genEncParamsWithToken(params), context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {
                if (completion != null) {
                    try {
                        JSONObject dec_response = SecureDataCommunication.decrypt(response.getString("token"));
                        // The routing is the same as in loginWithEmailAndPassword, so a change to
                        // how statuses map to callbacks must be made in both methods.
                        switch (APIResponse.status(dec_response)) {
                            case APIResponse.SUCCESS:
                                completion.onSuccess(dec_response);
                                break;
                            case APIResponse.UNCONFIRMED_USER:
                                completion.onUnconfirmedUser(dec_response.getString("hash_user_id"), dec_response.getString("email"));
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
            }

            @Override
            public void onError(String response) {
                if (completion != null) completion.onError(response);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                if (completion != null) completion.onDoneBefore();
            }
        });
    }

    /**
     * The caller's completion goes straight to AlanCall, so its onSuccess gets the reply as
     * AlanCall delivers it, with no decryption or status check.
     */
    public static void sendLogout(Context context, AlanCall.OnAlanCallCompletion completion) {
        Map<String, String> params = new HashMap<>();
        String login_token = AccountManager.loginToken(context);
        String hash_user_id = AccountManager.hashUserId(context);
        // Same guard as in loginWithToken, but here the return does not depend on the completion,
        // so a request is never sent without both values.
        if (login_token != null && hash_user_id != null) {
            params.put("login_token", login_token);
            params.put("hash_user_id", hash_user_id);
        } else {
            if (completion != null) {
                completion.onDoneBefore();
                completion.onError("No login data found.");
            }
            return;
        }
        params.put("f", "logout_with_login_token");
        AlanCall.post("https://backend.example/v2/apis/learning/mobile/send.php", SecureDataCommunication.genEncParamsWithToken(params), context, completion);
    }

    /**
     * Sends only the email and the operation name; no session or device fields are added.
     */
    public static void requestPasswordReset(
            String email,
            Context context,
            AccountManager.OnRequestByEmailCompletion completion
    ) {
        Map<String,String> params = new HashMap<>();
        params.put("email", email);
        params.put("f", "request_reset_password");
        AlanCall.post("https://backend.example/v2/apis/learning/mobile/no_auth.php", SecureDataCommunication.genEncParamsWithToken(params), context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {
                // Unlike the login methods, this decrypts even when completion is null, and each
                // callback call has its own null check.
                try {
                    JSONObject dec_response = SecureDataCommunication.decrypt(response.getString("token"));
                    switch (APIResponse.status(dec_response)) {
                        case APIResponse.SUCCESS:
                            // Success reports the email field read from the decrypted reply, not
                            // the email argument.
                            if (completion != null) completion.onSuccess(dec_response.getString("email"));
                            break;
                        default:
                            if (completion != null) completion.onError(APIResponse.message(dec_response));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (completion != null) completion.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String response) {
                if (completion != null) completion.onError(response);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                if (completion != null) completion.onDoneBefore();
            }
        });
    }

    /**
     * Success passes the full decrypted reply to the caller's onSuccess; a non-SUCCESS status
     * reports APIResponse.message through onError.
     */
    public static void confirmAccountWithCode(
            String code,
            String hash_user_id,
            Context context,
            AlanCall.OnAlanCallCompletion completion
    ) {
        Map<String, String> params = new HashMap<>();
        params.put("code", code);
        params.put("hash_user_id", hash_user_id);
        params.put("f", "confirm_account_with_code");
        AlanCall.post("https://backend.example/v2/apis/learning/mobile/no_auth.php", SecureDataCommunication.genEncParamsWithToken(params), context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject dec_response = SecureDataCommunication.decrypt(response.getString("token"));
                    switch (APIResponse.status(dec_response)) {
                        case APIResponse.SUCCESS:
                            if (completion != null) completion.onSuccess(dec_response);
                            break;
                        default:
                            if (completion != null) completion.onError(APIResponse.message(dec_response));
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (completion != null) completion.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String response) {
                if (completion != null) completion.onError(response);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                if (completion != null) completion.onDoneBefore();
            }
        });
    }

    public static void signUp(
            String name,
            String email,
            String media_id,
            String password,
            Context context,
            OnSignUpCompletion completion
    ) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("email", email);
        // media_id is left out when null; the other fields are put unconditionally.
        if (media_id != null) params.put("media_id", media_id);
        params.put("password", password);
        params.put("f", "signup_email");
        AlanCall.post("https://backend.example/v2/apis/learning/mobile/no_auth.php", SecureDataCommunication.genEncParamsWithToken(params), context, new AlanCall.OnAlanCallCompletion() {
            @Override
            public void onSuccess(JSONObject response) {
                if (completion != null) {
                    try {
                        JSONObject dec_response = SecureDataCommunication.decrypt(response.getString("token"));
                        switch (APIResponse.status(dec_response)) {
                            case APIResponse.SUCCESS:
                                // The hash_user_id read here is what confirmAccountWithCode needs;
                                // if it is absent, the JSONException path reports onError.
                                completion.onSuccess(dec_response.getString("hash_user_id"));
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
            }

            @Override
            public void onError(String response) {
                if (completion != null) completion.onError(response);
            }

            @Override
            public void onDoneBefore() {
                AlanCall.OnAlanCallCompletion.super.onDoneBefore();
                if (completion != null) completion.onDoneBefore();
            }
        });
    }
}
