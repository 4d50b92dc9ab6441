package unnamed;

/**
 * Pairs one primary and one secondary state. Both references are final.
 */
public final class StatePair {
    public final PrimaryState first;
    public final SecondaryState second;

    public StatePair(final PrimaryState first, final SecondaryState second) {
        this.first = first;
        this.second = second;
    }
}
