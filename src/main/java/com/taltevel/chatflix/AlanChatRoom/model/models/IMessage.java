/*
 * Declares a read-only view of a chat message: ids, text, sender, time, avatar and background
 * flags, media URL and kind checks.
 */
package com.taltevel.chatflix.AlanChatRoom.model.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getMessageId();

    String getText();

    IUser getUser();

    Date getCreatedAt();

    boolean getShowAvatar();

    String getMediaURL();

    boolean isLocation();

    boolean isVoice();

    boolean isVideo();

    boolean getHasCustomBackground();
}
