/*
 * Iterates a SortedArrayMap's entries and supports remove() so that the position stays correct
 * when the sorted list shrinks.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

// walks the sorted entry list first, then the overflow map
public final class MergedEntryIterator
        implements Iterator {
    /**
     * Starts at -1 so the first next() reads position 0. After the list is used up, index keeps
     * growing past its size, which tells next() and remove() to use the map iterator instead.
     */
    public int index;
    public final SortedArrayMap owner;
    public Iterator mapIterator;
    public boolean canRemove;

    public MergedEntryIterator(SortedArrayMap owner) {
        this.owner = owner;
        this.index = -1;
    }

    /**
     * Created lazily and then reused, so iteration over overflowEntries resumes from where it
     * stopped.
     */
    public final Iterator getMapIterator() {
        Iterator iterator = this.mapIterator;
        if (iterator == null) {
            this.mapIterator = iterator = this.owner.overflowEntries.entrySet().iterator();
        }
        return iterator;
    }

    @Override
    public final boolean hasNext() {
        return this.index + 1 < this.owner.entryList.size() || !this.owner.overflowEntries.isEmpty() && this.getMapIterator().hasNext();
    }

    @Override
    public final Object next() {
        this.canRemove = true;
        if (++this.index < this.owner.entryList.size()) {
            return (Map.Entry) this.owner.entryList.get(this.index);
        }
        return (Map.Entry) this.getMapIterator().next();
    }

    @Override
    public final void remove() {
        if (this.canRemove) {
            this.canRemove = false;
            int i = SortedArrayMap.DEFAULT_SIZE;
            this.owner.checkMutable();
            if (this.index < this.owner.entryList.size()) {
                SortedArrayMap map = this.owner;
                // Stepping index back one makes the next call to next() return the entry that
                // shifts into the removed slot. For example, removing at index 2 leaves index at
                // 1, so next() reads the new element at 2.
                int n = this.index--;
                map.removeEntryAt(n);
                return;
            }
            this.getMapIterator().remove();
            return;
        }
        // Also reached by a second remove() with no next() in between, because each removal clears
        // canRemove.
        IllegalStateHelper.throwIllegalState("remove() was called before next()");
    }
}
