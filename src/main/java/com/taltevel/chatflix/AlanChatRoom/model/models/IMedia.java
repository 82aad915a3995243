/*
 * Contract for a media item read from JSON, implemented by Media: ids, sender, width, height, URL,
 * thumbnail, type and the backing JSON object.
 */
package com.taltevel.chatflix.AlanChatRoom.model.models;

import org.json.JSONException;
import org.json.JSONObject;

public interface IMedia {
    int getIdInt() throws JSONException;
    String getId() throws JSONException;
    String getSenderID() throws JSONException;

    int getWidth() throws JSONException;

    int getHeight() throws JSONException;

    String getURL() throws JSONException;

    String getThumb() throws JSONException;

    int getType() throws JSONException;

    JSONObject getJSONObject();
}
