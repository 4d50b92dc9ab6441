// Stand-in for androidx.window.extensions (not served): only what FoldingFeatureMapper calls.
package androidx.window.extensions.layout;

import android.graphics.Rect;

public interface DisplayFeature {
    Rect getBounds();
}
