/*
 * Defines what a chat message exposes: its ids, creation date, text or media URL, display flags,
 * media kind and sending User.
 */
package com.taltevel.chatflix.model.models;

import com.taltevel.chatflix.AlanChatRoom.model.User;

import java.util.Date;

public interface IMessage {

    Date getCreatedAt();

    String getId();
    String getMessageId();

    String getMediaURL();

    String getText();

    boolean getHasCustomBackground();

    boolean getShowAvatar();

    boolean isVideo();
    boolean isVoice();
    boolean isLocation();

    User getUser();
}
