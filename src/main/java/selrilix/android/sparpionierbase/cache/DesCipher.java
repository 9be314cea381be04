/*
 * Encrypts strings to raw DES/CBC bytes and back with a fixed key and an 8-byte IV, with no Base64
 * step, unlike AesCipher. Each call builds a fresh cipher. When building fails, the helper returns
 * null, doFinal then throws, and the catch logs the error and returns null.
 */
package selrilix.android.sparpionierbase.cache;

import selrilix.android.sparpionierbase.main.AppLog;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Ver-/Entschlüsselt mit DES. Liefert bei Fehlern "null".
 */
public class DesCipher {

    private static byte[] key;

    static {
        // getBytes() uses the platform default charset. DESKeySpec reads only the first 8 bytes of
        // this array and throws if it is shorter.
        key = "KEY_PLACEHOLDER".getBytes();
    }

    public static byte[] encrypt(String data) {
        byte[] encrypted = null;
        try {
            Cipher eCipher = createEncryptCipher();
            // The platform default charset is used here and in decrypt, so text survives the round
            // trip only where both sides share that charset.
            encrypted = eCipher.doFinal(data.getBytes());
        } catch (Exception e) {
            AppLog.errorWithThrowable(DesCipher.class, "encrypt-Fehler", e);
        }
        return encrypted;
    }

    public static String decrypt(byte[] data) {
        String value = null;
        try {
            Cipher dCipher = createDecryptCipher();
            byte[] result = dCipher.doFinal(data);
            value = new String(result);
        } catch (Exception e) {
            AppLog.errorWithThrowable(DesCipher.class, "decrypt-Fehler", e);
        }
        return value;
    }

    private static Cipher createEncryptCipher() {
        Cipher eCipher = null;
        try {
            DESKeySpec desKeySpec = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // DES works on 8-byte blocks, so the CBC IV is 8 bytes, and decrypt must use the same
            // bytes.
            byte[] iv = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
            IvParameterSpec iparamSpec = new IvParameterSpec(iv);
            eCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            eCipher.init(Cipher.ENCRYPT_MODE, secretKey, iparamSpec);
        } catch (Exception ignored) {
        }
        return eCipher;
    }

    private static Cipher createDecryptCipher() {
        Cipher dCipher = null;
        try {
            DESKeySpec desKeySpec = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            byte[] iv = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
            IvParameterSpec iparamSpec = new IvParameterSpec(iv);
            dCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            dCipher.init(Cipher.DECRYPT_MODE, secretKey, iparamSpec);
        } catch (Exception ignored) {
        }
        return dCipher;
    }

}
