/*
 * Wraps one user's JSON object and reads its id, names and picture URL by key, each getter
 * throwing JSONException when its key is absent.
 */
package com.taltevel.chatflix.AlanChatRoom.model;

import com.taltevel.chatflix.AlanChatRoom.model.models.IUser;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends JSONObject implements IUser {
    public User(JSONObject jsonObject) throws JSONException {
        super(jsonObject.toString());
    }
    
    @Override
    public String getId() throws JSONException {
        return this.getString("id");
    }
    
    /**
     * Joins first and last name with one space, e.g. Ada and Lovelace give Ada Lovelace.
     */
    @Override
    public String getName() throws JSONException {
        return this.getFirstName() + " " + this.getLastName();
    }
    
    @Override
    public String getFirstName() throws JSONException {
        return this.getString("first_name");
    }
    
    @Override
    public String getLastName() throws JSONException {
        return this.getString("last_name");
    }
    
    /**
     * The picture URL comes from the media_url key.
     */
    @Override
    public String getPic() throws JSONException {
        return this.getString("media_url");
    }

}
