/*
 * Holds two Compose State references as final fields, set once at construction.
 */
package unnamed;

import androidx.compose.runtime.State;

public final class StatePair {
    public final State first;
    public final State second;

    public StatePair(final State first, final State second) {
        this.first = first;
        this.second = second;
    }
}
