/*
 * Wraps the app's default SharedPreferences. JSON objects and arrays are stored as their string
 * form, numbers as longs, strings as plain strings, and other objects as Gson JSON. Writes use
 * apply(), which updates the in-memory preferences at once and writes to disk in the background.
 * Readers return null, or -1 for numbers, when a key is absent.
 */
package com.taltevel.chatflix.managers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataPersistence {

    /**
     * Reads a JSON object stored in the default shared preferences.
     * @param key Key of the shared Preference
     * @return the stored JSONObject, or null if it is missing or cannot be parsed
     */
    public static JSONObject getJSONObject(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // "null" is the default, so a missing key and a stored literal "null" both return null,
        // and unparsable text also returns null.
        String objectString = preferences.getString(key, "null");
        JSONObject obj = null;
        try {
            if (objectString.equals("null")) {
                return null;
            }
            obj = new JSONObject(objectString);
        } catch (JSONException e) {
            return null;
        }
        return obj;
    }

    /**
     * Same rules as getJSONObject: a missing key, stored "null" or text that is not a JSON array
     * all give null.
     */
    public static JSONArray getJSONArray(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String arrayString = preferences.getString(key, "null");
        JSONArray arr = null;
        try {
            if (arrayString.equals("null")) {
                return null;
            }
            arr = new JSONArray(arrayString);
        } catch (JSONException e) {
            return null;
        }
        return arr;
    }

    public static void saveJSONArray(String key, JSONArray array, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores array.toString(), the text that getJSONArray parses back.
        editor.putString(key, array.toString());
        editor.apply();
    }

    public static void removePreference(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove(key).apply();
    }

    /**
     * Despite the name, this reads a long and returns -1 when the key is missing, so a stored -1
     * looks the same as no value.
     */
    public static long getInt(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(key, -1);
    }

    public static void saveInt(String key, long integer, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, integer);
        editor.apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getSharedString(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, null);
    }

    /**
     * Same as removePreference.
     */
    public static void deleteSharedString(String key, Context context) {
        removePreference(key, context);
    }

    public static void saveSharedString(String key, String value, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void saveJSONObject(String key, JSONObject object, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, object.toString());
        editor.apply();
    }

    /**
     * Same as removePreference, since JSON objects are stored as plain strings.
     */
    public static void removeJSONObject(String key, Context context) {
        removePreference(key, context);
    }

    /**
     * Gson rebuilds an instance of type from the stored JSON, so the class must match what
     * saveObject wrote under this key.
     */
    public static <T> T getObject(String key, Context context, Class<T> type) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = pref.getString(key, "");
        return gson.fromJson(json, type);
    }

    public static void saveObject(String key, Object object, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String jsonString = gson.toJson(object);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, jsonString);
        editor.apply();
    }

    /**
     * Wraps the array as {"lists": [...]} under the preference key "lists". Read it back with
     * getJSONObject("lists") and then its lists array. If put fails, the error is only printed and
     * nothing is saved.
     */
    public static void saveLists(JSONArray lists, Context context) {
        JSONObject lists_obj = new JSONObject();
        try {
            lists_obj.put("lists", lists);
            saveJSONObject("lists",lists_obj,context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
