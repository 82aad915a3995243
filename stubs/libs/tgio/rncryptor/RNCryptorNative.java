// Stand-in for the RNCryptorNative library, which no registry serves: RNCryptor v3 through JNCryptor.
package tgio.rncryptor;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.nio.charset.StandardCharsets;

public class RNCryptorNative {

    /**
     * Returns the Base64 text (one line) of the RNCryptor v3 message, as bytes.
     */
    public byte[] encrypt(String data, String password) {
        try {
            byte[] crypted = new AES256JNCryptor().encryptData(data.getBytes(StandardCharsets.UTF_8), password.toCharArray());
            return Base64.encode(crypted, Base64.NO_WRAP);
        } catch (CryptorException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A message that does not decrypt with the password gives an empty string, which the caller's
     * JSON parsing then reports.
     */
    public String decrypt(String base64, String password) {
        try {
            byte[] plain = new AES256JNCryptor().decryptData(Base64.decode(base64, Base64.DEFAULT), password.toCharArray());
            return new String(plain, StandardCharsets.UTF_8);
        } catch (CryptorException | IllegalArgumentException e) {
            return "";
        }
    }
}
