/*
 * Rewrites media file names into size-prefixed variants and strips phone strings down to digits.
 */
package com.taltevel.chatflix.Helpers;

public class AlanHelper {

	/**
	 * For example, "image_1.jpg" becomes "50_image_1.jpg".
	 */
	static public String pic_50(String s) {
		return s.replace("media_", "50_media_").replace("image_", "50_image_");
	}

	static public String pic_150(String s) {
		return s.replace("media_", "150_media_").replace("image_", "150_image_");
	}

	static public String pic_300(String s) {
		return s.replace("media_", "300_media_").replace("image_", "300_image_");
	}

	static public String pic_700(String s) {
		return s.replace("media_", "700_media_").replace("image_", "700_image_");
	}

	/**
	 * For example, "(11) 9876-5432" gives "1198765432".
	 */
	static public String phoneOnlyNumberCharacters(String s) {
		return s.replaceAll("[^0-9]","");
	}
}
