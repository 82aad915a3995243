/*
 * Gives each supported language an integer code and picks a language from a locale language
 * string, falling back to English.
 */
package com.taltevel.chatflix.Enums;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Language {

	Language_PT_BR(0),
	Language_EN_US(1)
	;

	private int _value;

	private Language(int value) {
		this._value = value;
	}

	private static Map map = new HashMap();

	static {
		for (Language language : Language.values()) {
			map.put(language._value, language);
		}
	}

	/**
	 * Returns null for an integer with no constant, such as 2.
	 */
	public static Language valueOf(int value) {
		return (Language) map.get(value);
	}

	public int getValue() {
		return _value;
	}

	public static Language currentLanguage(){
		return Language.languageFromString(Locale.getDefault().getLanguage());
	}

	public static Language languageFromString(String languageCode){
		Language language = Language_EN_US;

		// Lowercasing lets "PT-BR" match; a null code throws NullPointerException.
		languageCode = languageCode.toLowerCase();

		// Any code containing "pt" gives Portuguese; "fr" matches neither branch and stays
		// English.
		if (languageCode.contains("pt-br") || languageCode.contains("pt")) {
			language = Language_PT_BR;
		} else if (languageCode.contains("en-us") || languageCode.contains("en-uk") || languageCode.contains("en")) {
			language = Language_EN_US;
		}

		return language;
	}
}
