package com.taltevel.chatflix.Enums;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum Language {

	Language_PT_BR(0),
	Language_EN_US(1)
	;

	private int _value;

	private Language(int Value) {
		this._value = Value;
	}

	private static Map map = new HashMap();

	static {
		for (Language pageType : Language.values()) {
			map.put(pageType._value, pageType);
		}
	}

	/**
	 * Returns null for any number with no matching constant.
	 */
	public static Language valueOf(int pageType) {
		return (Language) map.get(pageType);
	}

	public int getValue() {
		return _value;
	}

	public static Language CurrenLanguage(){
		return Language.languageIntFromString(Locale.getDefault().getLanguage());
	}

	/**
	 * Anything unrecognized falls back to EN_US. Portuguese is checked first, so text containing
	 * both codes maps to PT_BR.
	 */
	public static Language languageIntFromString(String Language){
		Language language = Language_EN_US;

		Language = Language.toLowerCase();

		if (Language.contains("pt-br") || Language.contains("pt")) {
			language = Language_PT_BR;
		} else if (Language.contains("en-us") || Language.contains("en-uk") || Language.contains("en")) {
			language = Language_EN_US;
		}

		return language;
	}
}
