/*
 * Extends IMessage and nests Image, a message kind that adds an image URL.
 */
package com.taltevel.chatflix.AlanChatRoom.model.models;

public interface MessageContentType extends IMessage {
    interface Image extends IMessage {
        String getImageUrl();
    }
}
