/*
 * Defines a user's name, id and picture; each getter may throw JSONException.
 */
package com.taltevel.chatflix.model.models;

import org.json.JSONException;

public interface IUser{
    String getName() throws JSONException;

    String getId() throws JSONException;

    String getPic() throws JSONException;
}
