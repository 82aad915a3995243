/*
 * Wraps a media record received as JSON. The constructor copies the given object by parsing its
 * text again, and each IMedia getter reads one fixed key from that copy with the strict get
 * methods. A missing key or a value that can't be converted therefore throws JSONException, not a
 * default.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.entities;

import com.taltevel.chatflix.communications.chunksuploader.database.interfaces.IMedia;

import org.json.JSONException;
import org.json.JSONObject;

public class Media  extends JSONObject implements IMedia {
    public Media(JSONObject json) throws JSONException {
        // Serialising and parsing again gives this instance its own data, so later changes to the
        // passed object do not show through here.
        super(json.toString());
    }

    @Override
    public int getIdInt() throws JSONException {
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
        // Returns this object itself, not a copy, so edits made through the result change this
        // Media.
        return this;
    }
}
