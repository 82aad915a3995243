/*
 * Read access to a media record. Every field getter may throw JSONException, so callers must
 * handle a malformed record, and getJSONObject exposes the underlying JSON.
 */
package com.taltevel.chatflix.communications.chunksuploader.database.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface IMedia {
    public int getIdInt() throws JSONException;
    public String getId() throws JSONException;
    public String getSenderID() throws JSONException;
    public int getWidth() throws JSONException;
    public int getHeight() throws JSONException;

    public String getURL() throws JSONException;
    public String getThumb() throws JSONException;
    public int getType() throws JSONException;
    public JSONObject getJSONObject();
}
