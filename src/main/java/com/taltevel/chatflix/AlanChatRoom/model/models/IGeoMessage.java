/*
 * Contract for a chat message read from JSON, implemented by GeoMessage: identifiers, text, raw
 * and formatted creation time, sender, media URL, size and thumbnail, likes, post flag, message
 * type, an options array and a locally stored cell type.
 */
package com.taltevel.chatflix.AlanChatRoom.model.models;

import com.taltevel.chatflix.Enums.MessageType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface IGeoMessage {
    int getIdInt() throws JSONException;
    String getId() throws JSONException;
    String getPostID() throws JSONException;
    String getMessage() throws JSONException;

    String getCreatedAtFormatted() throws JSONException;

    String getCreatedAt() throws JSONException;

    String getSenderID() throws JSONException;

    String getMediaURL() throws JSONException;

    int getMediaWidth() throws JSONException;

    int getMediaHeight() throws JSONException;

    String getMediaThumb() throws JSONException;

    String getLikes() throws JSONException;

    void setLikes(String likesCount) throws JSONException;

    boolean isLikedByLoggedUser() throws JSONException;

    void setIsLikedByLoggedUser(boolean isLikedByLoggedUser) throws JSONException;

    MessageType getMessageType() throws JSONException;

    boolean isPost() throws JSONException;

    void setCellType(int cellType) throws JSONException;

    int getCellType() throws JSONException;

    JSONArray getOptions() throws JSONException;

    /**
     * Gives access to the JSON object behind the message; GeoMessage returns itself.
     */
    JSONObject getJSONObject();
}
