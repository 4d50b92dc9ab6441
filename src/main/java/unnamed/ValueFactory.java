/*
 * Supplies fresh default values through one create() that switches on a kind byte. The five shared
 * instances cover kinds 0 to 4.
 */
package unnamed;

import androidx.compose.ui.graphics.ColorKt;
import java.util.LinkedHashMap;

public final class ValueFactory implements ValueProvider {
    public static final ValueFactory DEFAULT_COLOR = new ValueFactory((byte) 0);
    public static final ValueFactory UNSPECIFIED_COLOR = new ValueFactory((byte) 1);
    public static final ValueFactory NO_VALUE = new ValueFactory((byte) 2);
    public static final ValueFactory NO_DEFAULT = new ValueFactory((byte) 3);
    public static final ValueFactory EMPTY_MAP = new ValueFactory((byte) 4);
    public final byte kind;

    public ValueFactory(byte b) {
        this.kind = b;
    }

    @Override
    public final Object create() {
        byte kind = this.kind;
        // Kind 0 wraps the color that ColorKt.Color builds from its int argument. Kind 1 wraps
        // Color.UNSPECIFIED. Kinds 2 and 3 both give null. Any kind above 3 gives a new empty
        // LinkedHashMap on every call.
        if (kind == 0) {
            return new Color(ColorKt.Color(1308617531));
        } else if (kind == 1) {
            return new Color(Color.UNSPECIFIED);
        } else if (kind == 2 || kind == 3) {
            return null;
        } else {
            return new LinkedHashMap();
        }
    }
}
