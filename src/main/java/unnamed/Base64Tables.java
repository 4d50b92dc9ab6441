package unnamed;

public abstract class Base64Tables {
    public static final byte[] STANDARD_ALPHABET;

    static {
        Context2 context = Context2.DEFAULT;
        // The standard alphabet is the only table kept.
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        STANDARD_ALPHABET = Utf8Bytes.encodeUtf8(alphabet).data;
        // The URL-safe alphabet is encoded, but the result is discarded.
        alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        Utf8Bytes.encodeUtf8(alphabet);
    }
}
