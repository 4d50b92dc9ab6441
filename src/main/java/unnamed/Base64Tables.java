/*
 * Holds the standard Base64 alphabet as a byte array, encoded to UTF-8 through okio's ByteString
 * once when the class initializes.
 */
package unnamed;

import okio.ByteString;

public abstract class Base64Tables {
    public static final byte[] STANDARD_ALPHABET;

    static {
        ByteString.Companion context = ByteString.Companion;
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        STANDARD_ALPHABET = ByteString.encodeUtf8(alphabet).toByteArray();
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        ByteString.encodeUtf8(alphabet);
    }
}
