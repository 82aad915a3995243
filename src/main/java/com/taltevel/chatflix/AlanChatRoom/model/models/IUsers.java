/*
 * Contract for looking up a message sender's User by sender id.
 */
package com.taltevel.chatflix.AlanChatRoom.model.models;

import com.taltevel.chatflix.AlanChatRoom.model.User;

import org.json.JSONException;

public interface IUsers {
    User getSender(String senderId) throws JSONException;
}
