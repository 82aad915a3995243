package com.taltevel.chatflix.model.models;

public interface MessageContentType extends IMessage {

    /**
     * Image messages add getImageUrl on top of the base message accessors.
     */
    interface Image extends IMessage { /*this is for default image message type that has image url payload*/

        String getImageUrl();
    }

}
