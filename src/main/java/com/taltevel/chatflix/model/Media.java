/*
 * Wraps a media JSON record in a typed view that implements IMedia.
 */
package com.taltevel.chatflix.model;

import com.taltevel.chatflix.model.models.IMedia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It is a JSONObject itself, so it can be passed wherever raw JSON is expected.
 */
public class Media extends JSONObject implements IMedia {

    public Media(JSONObject media) throws JSONException {
        // Serialises the argument and parses it again, so this object is independent of the one
        // passed in.
        super(media.toString());
    }

    @Override
    public int getIdInt() throws JSONException {
        // Every getter throws JSONException when its key is missing or its value cannot be read as
        // the requested type.
        return getInt("id");
    }

    @Override
    public String getId() throws JSONException {
        return getString("id");
    }

    @Override
    public String getSenderID() throws JSONException {
        return getString("sender_id");
    }

    @Override
    public int getWidth() throws JSONException {
        return getInt("width");
    }

    @Override
    public int getHeight() throws JSONException {
        return getInt("height");
    }

    @Override
    public String getURL() throws JSONException {
        return getString("url");
    }

    @Override
    public String getThumb() throws JSONException {
        return getString("thumb");
    }

    @Override
    public int getType() throws JSONException {
        return getInt("type");
    }

    @Override
    public JSONObject getJSONObject() {
        // Returns this object itself, not a copy, so changes through the result also change this
        // Media.
        return this;
    }
}
