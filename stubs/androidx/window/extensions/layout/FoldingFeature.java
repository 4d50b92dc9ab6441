// Stand-in for androidx.window.extensions (not served): only what FoldingFeatureMapper calls.
package androidx.window.extensions.layout;

import android.graphics.Rect;

/** A fold or hinge of the display: type 1 fold, 2 hinge; state 1 flat, 2 half opened. */
public class FoldingFeature implements DisplayFeature {
    private final Rect bounds;
    private final int type;
    private final int state;

    public FoldingFeature(Rect bounds, int type, int state) {
        this.bounds = new Rect(bounds);
        this.type = type;
        this.state = state;
    }

    @Override
    public Rect getBounds() {
        return new Rect(bounds);
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }
}
