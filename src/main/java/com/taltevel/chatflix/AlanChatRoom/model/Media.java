/*
 * Wraps one media item received as JSON, reading id, sender, size, URLs and type by key for
 * IMedia. The constructor parses the source's text into a separate object, and every getter throws
 * JSONException when its key is missing. Unlike GeoMessage's media size getters, width and height
 * here have no fallback.
 */
package com.taltevel.chatflix.AlanChatRoom.model;

import com.taltevel.chatflix.AlanChatRoom.model.models.IMedia;

import org.json.JSONException;
import org.json.JSONObject;

public class Media extends JSONObject implements IMedia {
    public Media(JSONObject jsonObject) throws JSONException {
        super(jsonObject.toString());
    }
    
    @Override
    public int getIdInt() throws JSONException {
        return this.getInt("id");
    }
    
    @Override
    public String getId() throws JSONException {
        return this.getString("id");
    }
    
    @Override
    public String getSenderID() throws JSONException {
        return this.getString("sender_id");
    }
    
    @Override
    public int getWidth() throws JSONException {
        return this.getInt("width");
    }
    
    @Override
    public int getHeight() throws JSONException {
        return this.getInt("height");
    }
    
    @Override
    public String getURL() throws JSONException {
        return this.getString("url");
    }
    
    @Override
    public String getThumb() throws JSONException {
        return this.getString("thumb");
    }
    
    @Override
    public int getType() throws JSONException {
        return this.getInt("type");
    }
    
    /**
     * Returns this instance itself.
     */
    @Override
    public JSONObject getJSONObject() {
        return this;
    }
}
