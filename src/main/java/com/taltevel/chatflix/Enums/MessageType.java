/*
 * Numbers chat message kinds 0 to 11: six plain kinds, then six quiz kinds in the same order, with
 * a map from integers back to constants.
 */
package com.taltevel.chatflix.Enums;

import java.util.HashMap;
import java.util.Map;

public enum MessageType {
    MessageTypeText(0), MessageTypeImage(1), MessageTypeAudio(2),MessageTypeVideo(3),MessageTypePush(4),MessageTypeVideoPopup(5),
    MessageTypeQuizText(6), MessageTypeQuizVideo(7), MessageTypeQuizAudio(8), MessageTypeQuizImage(9), MessageTypeQuizPush(10), MessageTypeQuizVideoPopup(11);

    private final int value;

    private MessageType(int value) {
        this.value = value;
    }

    private static Map map = new HashMap();

    static {
        for (MessageType type : MessageType.values()) {
            map.put(type.value, type);
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * An integer with no constant, such as 12, yields null rather than throwing; this overload
     * sits beside the enum's built-in valueOf(String).
     */
    public  static MessageType valueOf(int value) {
        return (MessageType)map.get(value);
    }

    /**
     * True only for the six Quiz constants, codes 6 through 11; null or any plain type gives
     * false.
     */
    public static boolean isMessageTypeAnyTypeOfQuiz(MessageType messageType){
        return(messageType == MessageType.MessageTypeQuizText ||
                messageType == MessageType.MessageTypeQuizVideo ||
                messageType == MessageType.MessageTypeQuizAudio ||
                messageType == MessageType.MessageTypeQuizImage ||
                messageType == MessageType.MessageTypeQuizPush  ||
                messageType == MessageType.MessageTypeQuizVideoPopup);
    }
}
