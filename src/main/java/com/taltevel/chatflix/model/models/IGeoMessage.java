/*
 * Defines read and write access to a geo message or post: ids, text, media size and URLs,
 * timestamps, likes and display cell type.
 */
package com.taltevel.chatflix.model.models;

import org.json.JSONException;
import org.json.JSONObject;

public interface IGeoMessage{
    int getIdInt() throws JSONException;

    String getId() throws JSONException;

    String getSenderID() throws JSONException;

    String getMessage() throws JSONException;

    String getPostID() throws JSONException;

    /**
     * The cell type and likes can be changed through setters; likes are held as a String, not a
     * number.
     */
    int getCellType() throws JSONException;

    void setCellType(int cellType) throws JSONException;

    int getMediaWidth() throws JSONException;

    int getMediaHeight() throws JSONException;

    String getMediaThumb() throws JSONException;

    String getMediaURL() throws JSONException;

    String getCreatedAtFormatted() throws JSONException;

    String getLikes() throws JSONException;

    void setLikes(String likes) throws JSONException;

    boolean isLikedByLoggedUser() throws JSONException;

    void setIsLikedByLoggedUser(boolean isLikedByLoggedUser) throws JSONException;

    boolean isPost() throws JSONException;

    String getCreatedAt() throws JSONException;

    int getMessageType() throws JSONException;

    /**
     * Gives access to the underlying JSON, and is the only method here that cannot throw
     * JSONException.
     */
    JSONObject getJSONObject();
}
