/*
 * Sends form POSTs through one shared OkHttp client and returns the JSON reply through
 * OnAlanCallCompletion. post and postWithProgress each build a body from the map entries that have
 * a value, then pass it to send. send points the URL at the override host through serverUrl and
 * enqueues the call. OkHttp's callback thread turns the outcome into either parsed data or an
 * error message, and done reposts that to the main thread.
 */
package com.taltevel.chatflix.communications;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltevel.chatflix.Enums.APIResponse;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs form fields and parses the reply as JSON. The completion runs on the main thread:
 * onDoneBefore first, then exactly one of onSuccess and onError. With the system property
 * chatflix.server set (e.g. http://127.0.0.1:8089), requests go to that scheme, host and port,
 * keeping the URL's path and query.
 */
public class AlanCall {

    /**
     * onError can receive a null message when the failing exception carries none, since send
     * passes getMessage() through unchanged.
     */
    public interface OnAlanCallCompletion {
        void onSuccess(JSONObject data);
        void onError(String message);
        default void onDoneBefore() {}
    }

    /**
     * One client serves every request, so all calls share its connection pool and dispatcher
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * A missing "status" reads as 0 through optInt, so a null-free reply without that key succeeds
     * only if APIResponse.SUCCESS is 0.
     */
    public static boolean HasStatusSuccess(JSONObject response) {
        return response != null && response.optInt("status") == APIResponse.SUCCESS;
    }

    public static void post(String url, Map<String, String> params, Context context, OnAlanCallCompletion completion) {
        FormBody.Builder form = new FormBody.Builder();
        // Entries with a null value are left out of the body rather than sent as empty fields.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) form.add(param.getKey(), param.getValue());
        }
        send(url, form.build(), completion);
    }

    /**
     * The same fields as a multipart/form-data body; the listener hears, on the main thread, how
     * much of the body has been written.
     */
    public static void postWithProgress(String url, Map<String, String> params, Context context, OnAlanCallCompletion completion, MultipartRequest.MultipartProgressListener progressListener) {
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) multipart.addFormDataPart(param.getKey(), param.getValue());
        }
        send(url, new MultipartRequest(multipart.build(), progressListener), completion);
    }

    /**
     * Only the scheme, host and port come from the override. For example, a URL with path
     * /v1/login and query lang=pt keeps /v1/login?lang=pt on the override's host and port. An
     * unparsable url or override makes HttpUrl.get throw on the caller's thread, before anything
     * is enqueued.
     */
    static HttpUrl serverUrl(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("chatflix.server");
        if (server == null || server.isEmpty()) return httpUrl;
        HttpUrl target = HttpUrl.get(server);
        return httpUrl.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }

    private static void send(String url, RequestBody body, OnAlanCallCompletion completion) {
        Request request = new Request.Builder().url(serverUrl(url)).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done(completion, null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every branch. A non-2xx reply's text is
                // read and dropped without parsing. A 2xx reply whose text is not a JSON object
                // ends in onError with the parser's message.
                try (ResponseBody responseBody = response.body()) {
                    String text = responseBody.string();
                    if (response.isSuccessful()) {
                        done(completion, new JSONObject(text), null);
                    } else {
                        done(completion, null, "Server error " + response.code());
                    }
                } catch (IOException | JSONException e) {
                    done(completion, null, e.getMessage());
                }
            }
        });
    }

    /**
     * A null completion drops the result. A main-looper Handler is made per call because the
     * results arrive on OkHttp's background threads.
     */
    private static void done(OnAlanCallCompletion completion, JSONObject data, String error) {
        if (completion == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            completion.onDoneBefore();
            if (data != null) {
                completion.onSuccess(data);
            } else {
                completion.onError(error);
            }
        });
    }
}
