/*
 * Holds the file names of bundled mp3 sounds as shared constants, so code that plays them refers
 * to one name instead of repeating literals.
 */
package com.taltevel.chatflix.managers;

public class Sounds {

	public static final String ASSET_SOUND_HAPTICS_SUCCESS = "haptics-success.mp3";
	public static final String ASSET_SOUND_WHOOSH = "whoosh.mp3";
	public static final String ASSET_SOUND_BOTTLE_CORK = "bottle_cork.mp3";
	public static final String ASSET_SOUND_TICKET_TEAR_SHORT = "ticket-tear-short.mp3";
	public static final String ASSET_POSITIVE_ACK = "sim_toolkit_positive_ack.mp3";
	public static final String ASSET_NEGATIVE_ACK = "sim_toolkit_negative_ack.mp3";

}
