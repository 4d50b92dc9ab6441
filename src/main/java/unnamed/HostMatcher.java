package unnamed;

public final class HostMatcher {
    public final Context2 scope;
    public final String host;
    /**
     * The alternatives cover a leading or trailing dot, or a last label that is all digits or
     * 0x-prefixed hex.
     */
    public static final Pattern HOST_PATTERN = new Pattern("(\\..*)|(.*\\.)|((.*\\.)?[0-9]+)|((.*\\.)?0[xX][0-9a-fA-F]*)");

    public HostMatcher(Context2 context, String host) {
        scope = context;
        this.host = host;
    }
}
