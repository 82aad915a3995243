package com.taltevel.chatflix.model.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementers must override the name getWitdh exactly as spelled.
 */
public interface IMedia{
    int getIdInt() throws JSONException;

    String getId() throws JSONException;

    String getSenderID() throws JSONException;

    int getWitdh() throws JSONException;

    int getHeight() throws JSONException;

    String getURL() throws JSONException;

    String getThumb() throws JSONException;

    int getType() throws JSONException;

    JSONObject getJSONObject();
}
