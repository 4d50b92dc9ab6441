/*
 * Holds a host and a ByteString.Companion scope; the shared pattern fits hosts with a dot at
 * either end or a decimal or hex final label.
 */
package unnamed;

import kotlin.text.Regex;
import okio.ByteString;

public final class HostMatcher {
    public final ByteString.Companion scope;
    public final String host;
    public static final Regex HOST_PATTERN = new Regex("(\\..*)|(.*\\.)|((.*\\.)?[0-9]+)|((.*\\.)?0[xX][0-9a-fA-F]*)");

    public HostMatcher(ByteString.Companion context, String host) {
        scope = context;
        this.host = host;
    }
}
