/*
 * Looks up the User who sent a message by that user's id.
 */
package com.taltevel.chatflix.model.models;

import com.taltevel.chatflix.AlanChatRoom.model.User;

import org.json.JSONException;

public interface IUsers {

    User getSender(String id) throws JSONException;
}
