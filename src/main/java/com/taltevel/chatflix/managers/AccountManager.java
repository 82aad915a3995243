/*
 * Static helpers for the signed-in account: local storage of the user and its credentials, plus
 * the backend requests that sign up, confirm, log in and edit that account. The user JSON
 * ("user_info"), the business list ("user_businesses"), the login token and the hash user id are
 * read and written through DataPersistence with the caller's Context. Requests build a parameter
 * map whose "f" entry names the backend function, encrypt it with
 * SecureDataCommunication.genEncParamsWithToken and post it with AlanCall. Replies are decrypted
 * from their "token" field and checked with APIResponse. Authenticated requests need the token
 * pair that saveLoginData stores, and removeLoginData clears it.
 */
package com.taltevel.chatflix.managers;

import android.content.Context;

import com.taltevel.chatflix.Enums.APIResponse;
import com.taltevel.chatflix.Helpers.Helper;
import com.taltevel.chatflix.communications.AlanCall;
import com.taltevel.chatflix.communications.AlanCall.OnAlanCallCompletion;
import com.taltevel.chatflix.communications.security.SecureDataCommunication;
import com.taltevel.chatflix.managers.AuthManager.OnLoginRequestCompletion;
import com.taltevel.chatflix.managers.AuthManager.OnSignUpCompletion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    /**
     * Returns whatever DataPersistence holds under "user_info". hasUser treats a null result as
     * having no user.
     */
    public static JSONObject user(Context ctx) {
        return DataPersistence.getJSONObject("user_info", ctx);
    }

    /**
     * Replaces the whole stored user with the given object. saveLoginData, updateUserName and
     * updateProfilePicWithMediaID write through here.
     */
    public static void saveUser(JSONObject _userJson, Context ctx) {
        DataPersistence.saveJSONObject("user_info", _userJson, ctx);
    }

    public static void removeUserInfo(Context ctx) {
        DataPersistence.removePreference("user_info", ctx);
    }

    /**
     * Reads "id" from the stored user. It returns null both when no user is stored and when the
     * stored object has no "id". In that second case the JSONException is printed and swallowed
     * rather than thrown.
     */
    public static String userID(Context ctx) {
        JSONObject ui = DataPersistence.getJSONObject("user_info", ctx);
        if(ui != null) {
            try {
                return ui.getString("id");
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Boolean hasUser(Context ctx) {
        return user(ctx) != null;
    }

    /**
     * This token is half of the credential pair that every authenticated request below sends.
     * hasLoginToken only checks that a value is stored, not whether the server still accepts it.
     */
    public static void saveLoginToken(String token, Context ctx) {
        DataPersistence.saveSharedString("login_token", token, ctx);
    }

    public static void removeLoginToken(Context ctx) {
        DataPersistence.deleteSharedString("login_token", ctx);
    }

    /**
     * The authenticated methods read this on every call, so a newly saved token is used from the
     * next request on.
     */
    public static String loginToken(Context ctx) {
        return DataPersistence.getSharedString("login_token", ctx);
    }

    public static boolean hasLoginToken(Context ctx) {
        return DataPersistence.getSharedString("login_token", ctx) != null;
    }

    /**
     * The other half of the credential pair. The requests below send login_token and hash_user_id
     * together and refuse to run if either one is missing.
     */
    public static String hashUserId(Context ctx) {
        return DataPersistence.getSharedString("hash_user_id", ctx);
    }

    public static void saveHashUserId(String hash, Context ctx) {
        DataPersistence.saveSharedString("hash_user_id", hash, ctx);
    }

    public static void removeHashUserId(Context ctx) {
        DataPersistence.deleteSharedString("hash_user_id", ctx);
    }

    // businesses
    public static JSONArray userBusinesses(Context ctx) {
        // saveLoginData writes the list only when a login reply includes "businesses". After a
        // reply without that key, any previously saved list stays in place.
        return DataPersistence.getJSONArray("user_businesses", ctx);
    }

    public static void saveUserBusinesses(JSONArray _businesses, Context ctx) {
        DataPersistence.saveJSONArray("user_businesses", _businesses, ctx);
    }

    public static void removeUserBusinesses(Context ctx) {
        DataPersistence.removePreference("user_businesses", ctx);
    }

    /**
     * Passes straight through to AuthManager. Nothing is stored here on sign-up, unlike login and
     * confirmation, which both call saveLoginData.
     */
    public static void signUp(String name, String email, String media_id, String password, Context ctx, OnSignUpCompletion _completion) {
        AuthManager.signUp(name, email, media_id, password, ctx, _completion);
    }

    /**
     * Clears all four stored keys: token, hash user id, user and businesses.
     */
    private static void logoutAllData(Context ctx) {
        removeLoginToken(ctx);
        removeHashUserId(ctx);
        removeUserInfo(ctx);
        removeUserBusinesses(ctx);
    }

    /**
     * Expects the reply to contain "user", "login_token" and "hash_user_id", while "businesses" is
     * optional. The writes happen in order, so a missing key throws only after the earlier writes.
     * For example, a reply without "login_token" still stores the user and the businesses before
     * the JSONException reaches the caller.
     */
    private static void saveLoginData(JSONObject data, Context ctx) throws JSONException {
        saveUser(data.getJSONObject("user"), ctx);
        if(data.has("businesses")) {
            saveUserBusinesses(data.getJSONArray("businesses"), ctx);
        }
        saveLoginToken(data.getString("login_token"), ctx);
        saveHashUserId(data.getString("hash_user_id"), ctx);
    }

    /**
     * Clears local login state only; the server is told separately through sendLogout.
     */
    public static void removeLoginData(Context ctx) {
        logoutAllData(ctx);
    }

    // login with credentials, or with the stored token when none are given
    public static void login(String email, String password, Context ctx, OnLoginRequestCompletion completion) {
        // The password path runs only when both credentials are non-null. If either is null the
        // stored token is used instead. For example, login(null, "pw", ...) performs a token
        // login.
        if(email != null && password != null) {
            AuthManager.loginWithEmailAndPassword(email, password, ctx, new OnLoginRequestCompletion() {
                @Override
                public void onDoneBefore() {
                    // The interface default runs first, then the caller's hook, so the caller can
                    // dismiss a loading indicator before the result callbacks arrive.
                    OnLoginRequestCompletion.super.onDoneBefore();
                    if(completion != null) {
                        completion.onDoneBefore();
                    }
                }
                @Override
                public void onSuccess(JSONObject data) {
                    // Data is saved before the caller hears of success, so the caller's onSuccess
                    // can already read the new token and user. A reply that lacks a required key
                    // reaches the caller as onError with the parse message.
                    try {
                        saveLoginData(data, ctx);
                        if(completion != null) {
                            completion.onSuccess(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(completion != null) {
                            completion.onError(e.getMessage());
                        }
                    }
                }
                @Override
                public void onUnconfirmedUser(String hash_user_id, String email) {
                    // Nothing is saved for an unconfirmed user; the hash user id and email go to
                    // the caller unchanged.
                    if(completion != null) {
                        completion.onUnconfirmedUser(hash_user_id, email);
                    }
                }
                @Override
                public void onError(String responseMessage) {
                    if(completion != null) {
                        completion.onError(responseMessage);
                    }
                }
            });
        } else {
            // Forwards in the same way as the credential branch; only the AuthManager call
            // differs.
            AuthManager.loginWithToken(ctx, new OnLoginRequestCompletion() {
                @Override
                public void onDoneBefore() {
                    OnLoginRequestCompletion.super.onDoneBefore();
                    if(completion != null) {
                        completion.onDoneBefore();
                    }
                }
                @Override
                public void onSuccess(JSONObject data) {
                    try {
                        // A successful token login rewrites every stored login value, so any token
                        // returned in the reply replaces the stored one.
                        saveLoginData(data, ctx);
                        if(completion != null) {
                            completion.onSuccess(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if(completion != null) {
                            completion.onError(e.getMessage());
                        }
                    }
                }
                @Override
                public void onUnconfirmedUser(String hash_user_id, String email) {
                    if(completion != null) {
                        completion.onUnconfirmedUser(hash_user_id, email);
                    }
                }
                @Override
                public void onError(String responseMessage) {
                    if(completion != null) {
                        completion.onError(responseMessage);
                    }
                }
            });
        }
    }

    /**
     * Delegates to AuthManager; removeLoginData is the method here that clears local data.
     */
    public static void sendLogout(Context ctx, OnAlanCallCompletion completion) {
        AuthManager.sendLogout(ctx, completion);
    }

    // account confirmation
    public static void resendCodeForEmail(String email, Context ctx, OnResendCodeCompletion completion) {
        // Unauthenticated request: only the email and the function name are sent, without the
        // stored token pair.
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("f", "resend_verification_code_email");

        // The plain map is replaced by its encrypted form. The reply is expected to carry its
        // payload in an encrypted "token" field.
        Map<String, String> paramsToSend = SecureDataCommunication.genEncParamsWithToken(params);
        final String route = "https://app-backend.example/v2/apis/learning/mobile/no_auth.php";
        AlanCall.post(route, paramsToSend, ctx, new OnAlanCallCompletion() {
            @Override
            public void onDoneBefore() {
                OnAlanCallCompletion.super.onDoneBefore();
                if(completion != null) {
                    completion.onDoneBefore();
                }
            }
            @Override
            public void onSuccess(JSONObject data) {
                // With a null completion the reply is not decrypted at all. Otherwise a successful
                // status yields the decrypted "hash_user_id", and any other status yields
                // APIResponse.message. A reply missing "token" or "hash_user_id" yields the
                // JSONException message.
                if(completion != null) {
                    try {
                        JSONObject dec_response = SecureDataCommunication.decrypt(data.getString("token"));
                        if(APIResponse.status(dec_response) == APIResponse.SUCCESS) {
                            completion.onSuccess(dec_response.getString("hash_user_id"));
                        } else {
                            completion.onError(APIResponse.message(dec_response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.onError(e.getMessage());
                    }
                }
            }
            @Override
            public void onError(String responseMessage) {
                if(completion != null) {
                    completion.onError(responseMessage);
                }
            }
        });
    }

    public static void confirmAccountWithCodeAndLogin(String code, String hash_user_id, Context ctx, OnAlanCallCompletion completion) {
        // On success the confirmation reply is treated as a login reply and stored through
        // saveLoginData, so confirming an account also logs the user in.
        AuthManager.confirmAccountWithCode(code, hash_user_id, ctx, new OnAlanCallCompletion() {
            @Override
            public void onDoneBefore() {
                OnAlanCallCompletion.super.onDoneBefore();
                if(completion != null) {
                    completion.onDoneBefore();
                }
            }
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    saveLoginData(data, ctx);
                    if(completion != null) {
                        completion.onSuccess(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(completion != null) {
                        completion.onError(e.getMessage());
                    }
                }
            }
            @Override
            public void onError(String responseMessage) {
                if(completion != null) {
                    completion.onError(responseMessage);
                }
            }
        });
    }

    //update user pic
    public static void updateFreshUserWithPic(String hash_user_id, String media_id, Context ctx, OnAlanCallCompletion completion) {
        // Also unauthenticated: the user is identified by the hash_user_id passed in, not by
        // stored credentials.
        Map<String, String> params = new HashMap<>();
        params.put("media_id", media_id);
        params.put("hash_user_id", hash_user_id);
        params.put("f", "update_fresh_user_pic");

        Map<String, String> paramsToSend = SecureDataCommunication.genEncParamsWithToken(params);
        final String route = "https://app-backend.example/v2/apis/learning/mobile/no_auth.php";
        AlanCall.post(route, paramsToSend, ctx, new OnAlanCallCompletion() {
            @Override
            public void onDoneBefore() {
                OnAlanCallCompletion.super.onDoneBefore();
                if(completion != null) {
                    completion.onDoneBefore();
                }
            }
            @Override
            public void onSuccess(JSONObject data) {
                // Unlike resendCodeForEmail, the reply is decrypted even when the completion is
                // null. On success the whole decrypted object is handed on, and nothing is stored
                // locally.
                try {
                    JSONObject dec_response = SecureDataCommunication.decrypt(data.getString("token"));
                    if(APIResponse.status(dec_response) == APIResponse.SUCCESS) {
                        if(completion != null) {
                            completion.onSuccess(dec_response);
                        }
                    } else {
                        if(completion != null) {
                            completion.onError(APIResponse.message(dec_response));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if(completion != null) {
                        completion.onError(e.getMessage());
                    }
                }
            }
            @Override
            public void onError(String responseMessage) {
                if(completion != null) {
                    completion.onError(responseMessage);
                }
            }
        });
    }

    // device token for unknown users
    public static void sendDeviceTokenFromNonLoggedUser(Context ctx) {
        // Sends nothing unless Helper reports a device token. The token itself is added only when
        // DeviceInfoManager also has one, while the three version fields are sent whenever the
        // request goes out.
        if(Helper.hasDeviceToken(ctx)) {
            Map<String, String> params = new HashMap<>();
            if (DeviceInfoManager.hasDeviceToken(ctx)) {
                params.put("android_device_token", DeviceInfoManager.deviceToken(ctx));
            }
            params.put("version", DeviceInfoManager.androidVersion(ctx));
            params.put("app_version", DeviceInfoManager.appVersion(ctx));
            params.put("build_version", DeviceInfoManager.buildVersion(ctx));
            params.put("f", "token_for_unknown_user");
            Map<String, String> paramsToSend = SecureDataCommunication.genEncParamsWithToken(params);
            final String route = "https://app-backend.example/v2/apis/learning/mobile/no_auth.php";
            // Both result callbacks are empty, so the reply is not used in any way.
            AlanCall.post(route, paramsToSend, ctx, new OnAlanCallCompletion() {
                @Override
                public void onSuccess(JSONObject data) {

                }

                @Override
                public void onError(String responseMessage) {

                }
            });
        }
    }

    // password resets
    public static void requestPasswordReset(String email, Context ctx, OnRequestByEmailCompletion completion) {
        // A null email never reaches the server. The caller still gets onDoneBefore followed by
        // onError, the same order a real request produces.
        if(email != null) {
            AuthManager.requestPasswordReset(email, ctx, completion);
        } else if(completion != null) {
            completion.onDoneBefore();
            completion.onError("No valid email");
        }
    }

    // delete account operations
    public static void requestDeleteAccount(String email, Context ctx, OnRequestByEmailCompletion completion) {
        // Unlike the unauthenticated requests above, this one goes to a different endpoint and
        // carries the stored login_token and hash_user_id.
        Map<String, String> params = new HashMap<>();

        String login_token = loginToken(ctx);
        String hash_user_id = hashUserId(ctx);
        // Both the token and hash_user_id are required. When either is missing the method returns,
        // and a given completion receives onDoneBefore, then "No login data found.".
        if(login_token != null && hash_user_id != null) {
            params.put("login_token", login_token);
            params.put("hash_user_id", hash_user_id);
        } else {
            if(completion != null) {
                completion.onDoneBefore();
                completion.onError("No login data found.");
            }
            return;
        }

        // The email is sent alongside the credentials. It is added only after the guard above has
        // passed.
        params.put("email", email);
        params.put("f", "request_delete_account");

        Map<String, String> paramsToSend = SecureDataCommunication.genEncParamsWithToken(params);
        final String route = "https://app-backend.example/v2/apis/learning/mobile/send.php";
        AlanCall.post(route, paramsToSend, ctx, new OnAlanCallCompletion() {
            @Override
            public void onDoneBefore() {
                OnAlanCallCompletion.super.onDoneBefore();
                if(completion != null) {
                    completion.onDoneBefore();
                }
            }
            @Override
            public void onSuccess(JSONObject data) {
                // A successful reply passes its decrypted "email" field to onSuccess. With a null
                // completion the reply is ignored.
                if(completion != null) {
                    try {
                        JSONObject dec_response = SecureDataCommunication.decrypt(data.getString("token"));
                        if(APIResponse.status(dec_response) == APIResponse.SUCCESS) {
                            completion.onSuccess(dec_response.getString("email"));
                        } else {
                            completion.onError(APIResponse.message(dec_response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.onError(e.getMessage());
                    }
                }
            }
            @Override
            public void onError(String responseMessage) {
                if(completion != null) {
                    completion.onError(responseMessage);
                }
            }
        });
    }

    /**
     * Uses the same credential guard as requestDeleteAccount and returns before any request when
     * either value is missing.
     */
    public static void updateUserName(String newName, Context ctx, OnAlanCallCompletion completion) {
        Map<String, String> params = new HashMap<>();

        String login_token = loginToken(ctx);
        String hash_user_id = hashUserId(ctx);
        if(login_token != null && hash_user_id != null) {
            params.put("login_token", login_token);
            params.put("hash_user_id", hash_user_id);
        } else {
            if(completion != null) {
                completion.onDoneBefore();
                completion.onError("No login data found.");
            }
            return;
        }

        // Only the name is changed, under the function update_user_profile.
        // updateProfilePicWithMediaID uses the same function with pic_media_id instead.
        params.put("name", newName);
        params.put("f", "update_user_profile");

        Map<String, String> paramsToSend = SecureDataCommunication.genEncParamsWithToken(params);
        final String route = "https://app-backend.example/v2/apis/learning/mobile/send.php";
        AlanCall.post(route, paramsToSend, ctx, new OnAlanCallCompletion() {
            @Override
            public void onDoneBefore() {
                OnAlanCallCompletion.super.onDoneBefore();
                if(completion != null) {
                    completion.onDoneBefore();
                }
            }
            @Override
            public void onSuccess(JSONObject data) {
                if(completion != null) {
                    try {
                        JSONObject dec_response = SecureDataCommunication.decrypt(data.getString("token"));
                        // The returned user replaces the stored one before the status is checked,
                        // and only when a completion is given. A reply without a "user" object
                        // ends in onError with the JSONException message.
                        AccountManager.saveUser(dec_response.getJSONObject("user"), ctx);
                        if(APIResponse.status(dec_response) == APIResponse.SUCCESS) {
                            completion.onSuccess(dec_response.getJSONObject("user"));
                        } else {
                            completion.onError(APIResponse.message(dec_response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.onError(e.getMessage());
                    }
                }
            }
            @Override
            public void onError(String responseMessage) {
                if(completion != null) {
                    completion.onError(responseMessage);
                }
            }
        });
    }

    /**
     * Same flow as updateUserName, with the picture's media id in place of the name.
     */
    public static void updateProfilePicWithMediaID(String media_id, Context ctx, OnAlanCallCompletion completion) {
        Map<String, String> params = new HashMap<>();

        String login_token = loginToken(ctx);
        String hash_user_id = hashUserId(ctx);
        if(login_token != null && hash_user_id != null) {
            params.put("login_token", login_token);
            params.put("hash_user_id", hash_user_id);
        } else {
            if(completion != null) {
                completion.onDoneBefore();
                completion.onError("No login data found.");
            }
            return;
        }

        // Sent as pic_media_id under the same update_user_profile function used for the name.
        params.put("pic_media_id", media_id);
        params.put("f", "update_user_profile");

        Map<String, String> paramsToSend = SecureDataCommunication.genEncParamsWithToken(params);
        final String route = "https://app-backend.example/v2/apis/learning/mobile/send.php";
        AlanCall.post(route, paramsToSend, ctx, new OnAlanCallCompletion() {
            @Override
            public void onDoneBefore() {
                OnAlanCallCompletion.super.onDoneBefore();
                if(completion != null) {
                    completion.onDoneBefore();
                }
            }
            @Override
            public void onSuccess(JSONObject data) {
                if(completion != null) {
                    try {
                        JSONObject dec_response = SecureDataCommunication.decrypt(data.getString("token"));
                        // As in updateUserName, the stored user is replaced before the status
                        // check and only when a completion is given.
                        AccountManager.saveUser(dec_response.getJSONObject("user"), ctx);
                        if(APIResponse.status(dec_response) == APIResponse.SUCCESS) {
                            completion.onSuccess(dec_response.getJSONObject("user"));
                        } else {
                            completion.onError(APIResponse.message(dec_response));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        completion.onError(e.getMessage());
                    }
                }
            }
            @Override
            public void onError(String responseMessage) {
                if(completion != null) {
                    completion.onError(responseMessage);
                }
            }
        });
    }


    //callback
    public interface OnResendCodeCompletion {
        /**
         * Results of resendCodeForEmail: the success value is the hash_user_id from the decrypted
         * reply. onDoneBefore has an empty default, so callers may leave it out.
         */
        default void onDoneBefore() {};
        void onSuccess(String hash_user_id);
        void onError(String responseMessage);
    }

    /**
     * Used by requestPasswordReset and requestDeleteAccount. In requestDeleteAccount the success
     * value is the email returned by the server.
     */
    public interface OnRequestByEmailCompletion {
        default void onDoneBefore() {};
        void onSuccess(String email);
        void onError(String responseMessage);
    }

}
