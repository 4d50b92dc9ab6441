/*
 * Wraps a list of URL templates as a DictionarySource value. equals, hashCode and toString all
 * defer to that one list, so two instances are equal exactly when their lists hold equal templates
 * in the same order.
 */
package unnamed;

import java.util.List;

public final class AddDictionarySources implements DictionarySource {
    public final List urlTemplates;

    public AddDictionarySources(List urlTemplates) {
        this.urlTemplates = urlTemplates;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddDictionarySources)) return false;
        if (urlTemplates.equals(((AddDictionarySources) o).urlTemplates)) return true;
        return false;
    }

    @Override
    public final int hashCode() {
        return urlTemplates.hashCode();
    }

    @Override
    public final String toString() {
        return "AddDictionarySources(urlTemplates=" + urlTemplates + ")";
    }
}
