/*
 * Contract for a user read from JSON, implemented by User; each getter may throw JSONException.
 */
package com.taltevel.chatflix.AlanChatRoom.model.models;

import org.json.JSONException;

public interface IUser {
    String getId() throws JSONException;
    String getName() throws JSONException;
    String getFirstName() throws JSONException;
    String getLastName() throws JSONException;
    String getPic() throws JSONException;

}
