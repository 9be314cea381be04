package selrilix.android.sparpionierbase.module.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Wandelt die als Text übertragenen Bilddaten (Base64) wieder in Bytes um.
 */
public class ByteArrayConverter {

    public static byte[] toByteArray(String data) throws IOException {
        // Null input becomes an IOException, like malformed Base64 below, so callers handle one
        // checked type.
        if (data == null)
            throw new IOException("Keine Bilddaten");
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
