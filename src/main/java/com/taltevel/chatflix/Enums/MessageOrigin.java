/*
 * Numbers message origins 1 to 3 and maps integers back to them through a map filled once when the
 * class loads.
 */
package com.taltevel.chatflix.Enums;

import java.util.HashMap;
import java.util.Map;

public enum MessageOrigin {
	MessageOriginIncoming(1), MessageOriginOutcoming(2), MessageOriginSystem(3);

	private final int value;

	private MessageOrigin(int value) {
		this.value = value;
	}

	private static Map map = new HashMap();

	static {
		for (MessageOrigin origin : MessageOrigin.values()) {
			map.put(origin.value, origin);
		}
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Returns null for unknown codes such as 0.
	 */
	public static MessageOrigin valueOf(int value) {
		return (MessageOrigin)map.get(value);
	}
}
