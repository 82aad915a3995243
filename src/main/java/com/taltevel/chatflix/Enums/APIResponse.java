/*
 * Holds API status codes and the token key, and reads the integer "status" and string "message"
 * fields from a reply JSONObject.
 */
package com.taltevel.chatflix.Enums;

import org.json.JSONException;
import org.json.JSONObject;

public class APIResponse {
	//TODO Atualizar enumerado com os formatos de resposta da API

	public static final int SUCCESS = 200;
	public static final int FAILED = 100;

	public static final int UNCONFIRMED_USER = 69;

	public static final String KEY_TOKEN = "token";

	/**
	 * Throws JSONException when the field is missing or not an integer.
	 */
	public static int status(JSONObject json) throws JSONException {
		return json.getInt("status");

	}

	public static String message(JSONObject json) throws JSONException {
		return json.getString("message");

	}
}
