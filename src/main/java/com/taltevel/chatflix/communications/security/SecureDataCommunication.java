/*
 * Packs a JSONObject into a text token and unpacks it again. encode and encrypt share one
 * wrapping. The JSON text becomes an inner string (Base64 for encode, RNCryptor with a fixed
 * password for encrypt), which is placed between two random numbers joined by a separator, and the
 * whole string is Base64-encoded. decode and decrypt reverse this by Base64-decoding, splitting on
 * the separator and keeping the middle part. The two genParams methods put the resulting token
 * into a new single-entry map under the key token.
 */
package com.taltevel.chatflix.communications.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class SecureDataCommunication {
    public static String encodeToBase64(String string) {
        // With Base64.DEFAULT the encoder inserts line breaks into long output, so tokens can
        // contain newlines.
        return Base64.encodeToString(string.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }
    public static String decodeFromBase64(String string) {
        byte[] decoded = Base64.decode(string, Base64.DEFAULT);
        return new String(decoded, StandardCharsets.UTF_8);
    }

    private static int getRandomNumber(int max) {
        Random rnd = new Random();
        // nextInt(max) returns 0 up to max minus 1, which is 0 to 99998 for the calls below.
        return rnd.nextInt(max);
    }

    public static String encode(JSONObject data) {
        String encString = encodeToBase64(data.toString());
        // The random numbers only pad the token, and decode discards them. For example, an inner
        // string "abc" becomes "123.suckers.abc.suckers.456" before the outer Base64 step.
        String completeString = getRandomNumber(99999)+".suckers."+encString+".suckers."+getRandomNumber(99999);
        return SecureDataCommunication.encodeToBase64(completeString);
    }

    public static JSONObject decode(String data) throws JSONException {
        String decString = SecureDataCommunication.decodeFromBase64(data);
        // Index 1 is the text between the first and second separator, which is the inner payload.
        // Input without the separator makes this index throw ArrayIndexOutOfBoundsException.
        String decodedString = decString.split(".suckers.")[1];
        decodedString = SecureDataCommunication.decodeFromBase64(decodedString);
        return new JSONObject(decodedString);
    }

    public static Map<String, String> genParamsWithToken(Map<String, String> params) {
        JSONObject jsonObject = new JSONObject(params);
        String token = SecureDataCommunication.encode(jsonObject);
        Map<String, String> rs = new HashMap<>();
        rs.put("token",token);
        return rs;
    }

    public static Map<String, String> genEncParamsWithToken(Map<String, String> params) {
        String encodedToken = "";
        // Adds encryption_version to the caller's own map, so that map must be mutable and keeps
        // the extra entry afterwards.
        params.put("encryption_version", Integer.toString(encVersion()));
        JSONObject jsonObject = new JSONObject(params);
        encodedToken = SecureDataCommunication.encrypt(jsonObject);

        Map<String, String> rs = new HashMap<>();
        rs.put("token", encodedToken);

        return rs;
    }


    private static int encVersion() {
        return ENCRYPTION_VERSION;
    }

    private static final int ENCRYPTION_VERSION = 1;
    private static final String ENCRYPTION_PASS = "YOUR_ENCRYPTION_PASSWORD";

    private static String encryptString(String data) {
        byte[] cryptedData = new RNCryptorNative().encrypt(data, ENCRYPTION_PASS);
        // Turns the cipher output bytes into a String using the platform default charset.
        return new String(cryptedData);
    }

    private static String decryptBase64String(String base64EncryptedString) {
        return new RNCryptorNative().decrypt(base64EncryptedString, ENCRYPTION_PASS);
    }

    public static String encrypt(JSONObject data) {
        String encString = encryptString(data.toString());
        String completeString = getRandomNumber(99999)+".suckers."+encString+".suckers."+getRandomNumber(99999);
        return SecureDataCommunication.encodeToBase64(completeString);
    }

    public static JSONObject decrypt(String data) throws JSONException {
        String decString = SecureDataCommunication.decodeFromBase64(data);
        String decodedString = decString.split(".suckers.")[1];
        // The middle part is decrypted with the same password that encryptString uses, and the
        // result is parsed as JSON.
        decodedString = decryptBase64String(decodedString);
        return new JSONObject(decodedString);
    }


}
