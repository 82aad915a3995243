/*
 * Defines typed read access to a media item: ids, sender, pixel size, full and thumbnail URLs, and
 * a numeric type.
 */
package com.taltevel.chatflix.model.models;

import org.json.JSONException;
import org.json.JSONObject;

public interface IMedia{
    int getIdInt() throws JSONException;

    String getId() throws JSONException;

    String getSenderID() throws JSONException;

    int getWidth() throws JSONException;

    int getHeight() throws JSONException;

    String getURL() throws JSONException;

    String getThumb() throws JSONException;

    int getType() throws JSONException;

    /**
     * The one member that cannot throw JSONException.
     */
    JSONObject getJSONObject();
}
