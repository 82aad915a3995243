/*
 * Wraps one chat message received as JSON and reads its fields by key, implementing IGeoMessage.
 * The constructor re-parses the given object's text, so this instance holds its own entries and
 * later puts of likes, liked or cell_type leave the source object as it was. Most getters throw
 * JSONException when their key is absent; the media size, likes and liked getters return defaults
 * instead.
 */
package com.taltevel.chatflix.AlanChatRoom.model;

import com.taltevel.chatflix.AlanChatRoom.model.models.IGeoMessage;
import com.taltevel.chatflix.Enums.MessageType;
import com.taltevel.chatflix.Helpers.Helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoMessage extends JSONObject implements IGeoMessage {
    public GeoMessage(JSONObject jsonObject) throws JSONException {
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
    public String getPostID() throws JSONException {
        return this.getString("post_id");
    }
    
    @Override
    public String getMessage() throws JSONException {
        return this.getString("message");
    }
    
    /**
     * Returns the server's created value after conversion by
     * Helper.systemTimeZoneStringFromMySQLUTCTimestamp; getCreatedAt returns it unconverted.
     */
    @Override
    public String getCreatedAtFormatted() throws JSONException {
        String serverCreatedAt = this.getString("created");
        final String localCreatedAt = Helper.systemTimeZoneStringFromMySQLUTCTimestamp(serverCreatedAt);
        
        return localCreatedAt;
    }
    
    @Override
    public String getCreatedAt() throws JSONException {
        return this.getString("created");
    }
    
    @Override
    public String getSenderID() throws JSONException {
        return this.getString("sender_id");
    }
    
    @Override
    public String getMediaURL() throws JSONException {
        return this.getString("media_url");
    }
    
    /**
     * Returns 0 when media_width is missing or not an integer, so callers need no try block;
     * getMediaHeight does the same for media_height.
     */
    @Override
    public int getMediaWidth() {
        int width = 0;
        try {
            width = this.getInt("media_width");
        } catch (JSONException ignored) {
        
        }
        return width;
    }

    @Override
    public int getMediaHeight() {
        int height = 0;
        try {
            height = this.getInt("media_height");
        } catch (JSONException ignored) {

        }

        return height;
    }

    @Override
    public String getMediaThumb() throws JSONException {
        return this.getString("media_thumb");
    }

    /**
     * An absent likes key yields an empty string rather than an exception.
     */
    @Override
    public String getLikes() throws JSONException {
        if (this.has("likes")) {
            return this.getString("likes");
        } else {
            return "";
        }

    }
    
    @Override
    public void setLikes(String likesCount) throws JSONException {
        this.put("likes", likesCount);
    }
    
    /**
     * A missing liked key means not liked; a present value is read as a string and passed to
     * Helper.toBoolean.
     */
    @Override
    public boolean isLikedByLoggedUser() throws JSONException {
        if (this.has("liked")) {
            return Helper.toBoolean(this.getString("liked"));
        } else {
            return false;
        }
    }
    
    @Override
    public void setIsLikedByLoggedUser(boolean isLikedByLoggedUser) throws JSONException {
        this.put("liked", isLikedByLoggedUser);
    }
    
    @Override
    public MessageType getMessageType() throws JSONException {
        MessageType messageType = MessageType.valueOf(this.getInt("message_type"));
        return messageType;
    }
    
    /**
     * Only an is_post value of 1 counts as a post; 0 or any other integer gives false.
     */
    @Override
    public boolean isPost() throws JSONException {
        return this.getInt("is_post") == 1 ? true : false;
    }
    
    /**
     * cell_type is written onto the message itself, so getCellType throws until setCellType has
     * been called for that message.
     */
    @Override
    public void setCellType(int cellType) throws JSONException {
        this.put("cell_type", cellType);
    }
    
    @Override
    public int getCellType() throws JSONException {
        return this.getInt("cell_type");
    }

    @Override
    public JSONArray getOptions() throws JSONException {
        return this.getJSONArray("options");
    }

    /**
     * Returns this object, not a copy, so edits through the result change the message.
     */
    @Override
    public JSONObject getJSONObject() {
        return this;
    }
}
