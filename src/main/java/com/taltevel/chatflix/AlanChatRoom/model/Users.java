/*
 * Holds users as one JSON object keyed by user id, each value being that user's JSON object.
 * getSender wraps an entry as a User, addNewUsers merges another set in, and removeAllUsers
 * empties this one in place.
 */
package com.taltevel.chatflix.AlanChatRoom.model;

import com.taltevel.chatflix.AlanChatRoom.model.models.IUsers;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Users extends JSONObject implements IUsers {
    public Users() throws JSONException {
        super(String.valueOf(new JSONObject()));
    }

    public Users(JSONObject jsonObject) throws JSONException {
        super(jsonObject.toString());
    }
    
    @Override
    public User getSender(String senderId) throws JSONException {
        // The id -1 maps to no user and returns null; any other id must exist with an object value
        // or getJSONObject throws.
        if (senderId.equals("-1")) {
            return null;
        } else {
            return new User(this.getJSONObject(senderId));
        }
    }
    
    
    /**
     * Copies every entry; an id already present is overwritten by the incoming user.
     */
    public void addNewUsers(Users users) throws JSONException {
        Iterator<String> keys = users.keys();
        
        while (keys.hasNext()) {
            String key = keys.next();
            this.put(key, users.get(key));
        }
    }
    
    public void removeAllUsers() throws JSONException {
        Iterator<String> keys = this.keys();
        while (keys.hasNext())
        {
            keys.next();
            keys.remove();
        }
    }
}
