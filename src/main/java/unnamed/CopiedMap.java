/*
 * Makes an ExtrasMap copy that takes every entry of a source map when built and answers lookups
 * from its own map.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class CopiedMap extends ExtrasMap {
    public CopiedMap(ExtrasMap source) {
        super();
        source.getClass();
        LinkedHashMap entries = source.map;
        this.map.putAll(entries);
    }

    @Override
    public final Object get(ExtrasKey key) {
        return this.map.get(key);
    }
}
