/*
 * Declares text-layout queries by character offset, plus bounds from a long value and the raw
 * layout data.
 */
package unnamed;

public interface LayoutMeasurer {
    int measureStart(int offset);
    int measureEnd(int offset);
    int measureCenter(int offset);
    Bounds measureBounds(long bounds);
    int lineForOffset(int offset);
    Object getLayoutData();
}
