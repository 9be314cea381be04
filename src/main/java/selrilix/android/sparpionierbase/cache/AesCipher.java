/*
 * Turns strings into Base64-encoded AES/CBC ciphertext and back, using a key derived by PBKDF2
 * from a fixed password and salt and a fixed 16-byte IV. Both encrypt and decrypt derive the key
 * anew on each call. Each of them logs and returns null on any failure instead of throwing.
 */
package selrilix.android.sparpionierbase.cache;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verschlüsselt/Entschlüsselt mit AES und einem aus Passwort abgeleiteten Schlüssel (PBKDF2WithHmacSHA1).
 */
public class AesCipher {

    private static final char[] password = "PASSWORD_PLACEHOLDER".toCharArray();
    private static final byte[] salt = "SALT_PLACEHOLDER".getBytes(AppUtils.UTF8_CHARSET);
    /**
     * AES uses a 16-byte block, so the CBC IV must be exactly 16 bytes; encrypt and decrypt share
     * it, so output made by one can be read by the other.
     */
    private static final byte[] iv = new byte[]{0x04, 121, 58, 51, 0x01, 0x1f, 101, 87, 0x04, 121, 58, 120, 0x09, 0x1e, 85, 80};

    /** The "And8bit" name is Android's own; where it is missing, the plain name derives the same key for ASCII passwords. */
    private static SecretKeyFactory getFactory(String name) throws NoSuchAlgorithmException {
        try {
            return SecretKeyFactory.getInstance(name);
        } catch (NoSuchAlgorithmException e) {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        }
    }

    private static SecretKey deriveKey() {
        try {
            SecretKeyFactory factory = getFactory(Build.VERSION.SDK_INT >= 19 ? "PBKDF2WithHmacSHA1And8bit" : "PBKDF2WithHmacSHA1");
            // 100 iterations and a length of 256 bits give a 32-byte key, which selects AES-256.
            SecretKey fromPassword = factory.generateSecret(new PBEKeySpec(password, salt, 100, 256));
            return new SecretKeySpec(fromPassword.getEncoded(), "AES");
        } catch(Exception ignored) {
        }
        // A null key makes cipher.init throw, which encrypt and decrypt catch and turn into a null
        // result.
        return(null);
    }

    /**
     * @param str Text-String im Speicher.
     * @return verschlüsseltes, Base64-kodiertes Array im Speicher.
     */
    public static byte[] encrypt(String str) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(), ivSpec);
            byte encrypted[] = cipher.doFinal(str.getBytes(AppUtils.UTF8_CHARSET));
            // Base64.DEFAULT inserts line breaks, and decrypt decodes with the same flag.
            return(Base64.encode(encrypted, Base64.DEFAULT));
        } catch (Exception ignored) {
            Log.e("datasync", "encrypt-fehler", ignored);
        }
        return(null);
    }

    /**
     * @param data verschlüsseltes, Base64-kodiertes Array im Speicher.
     * @return Text-String im Speicher.
     */
    public static String decrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(), new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return(new String(decrypted, AppUtils.UTF8_CHARSET));
        } catch (Exception ignored) {
            // A wrong key or a corrupt file lands here as a padding or Base64 error, and it is
            // logged only at debug level.
            Log.d("datasync", "decrypt-fehler", ignored);
        }
        return(null);
    }

}
