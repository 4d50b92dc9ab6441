/*
 * Converts window-extension layout info into a WindowLayout that holds only valid fold and hinge
 * features. mapWindowLayout chooses a metrics calculator and mode by SDK level (API 34 and above,
 * or older), computes LayoutMetrics for the context, and passes them to mapLayoutInfo.
 * mapLayoutInfo walks every display feature and keeps each non-null result of mapFoldingFeature. A
 * feature is dropped if it is not a FoldingFeature, if its type or state is unrecognized, or if
 * its bounds do not fit the window as a full-length line.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import androidx.window.extensions.layout.DisplayFeature;
import androidx.window.extensions.layout.FoldingFeature;
import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public abstract class FoldingFeatureMapper {
    public static WindowLayout mapLayoutInfo(LayoutMetrics metrics, WindowLayoutInfo windowLayoutInfo) {
        metrics.getClass();
        Iterable displayFeatures = windowLayoutInfo.getDisplayFeatures();
        displayFeatures.getClass();
        ArrayList arrayList = new ArrayList();
        Iterator it = displayFeatures.iterator();
        while (it.hasNext()) {
            DisplayFeature displayFeature = (DisplayFeature) it.next();
            // Display features that are not FoldingFeature map to null and are skipped, so the
            // returned layout can hold an empty list.
            HardwareFoldingFeature feature = displayFeature instanceof FoldingFeature ? mapFoldingFeature(metrics, (FoldingFeature) displayFeature) : null;
            if (feature != null) {
                arrayList.add(feature);
            }
        }
        return new WindowLayout(arrayList);
    }

    public static HardwareFoldingFeature mapFoldingFeature(LayoutMetrics metrics, FoldingFeature foldingFeature) {
        FeatureProperty type;
        FeatureProperty state;
        metrics.getClass();
        ((Object) foldingFeature).getClass();
        // Type and state codes other than 1 and 2 have no mapping, so the whole feature is
        // rejected rather than given a default.
        switch (foldingFeature.getType()) {
            case (0x1): {
                type = FeatureProperty.FOLD;
                break;
            }
            case (0x2): {
                type = FeatureProperty.HINGE;
                break;
            }
            default: {
                return null;
            }
        }
        switch (foldingFeature.getState()) {
            case (0x1): {
                state = FeatureProperty.FLAT;
                break;
            }
            case (0x2): {
                state = FeatureProperty.HALF_OPENED;
                break;
            }
            default: {
                return null;
            }
        }
        WindowBounds bounds = new WindowBounds(Objects.requireNonNull(foldingFeature.getBounds()));
        Rect windowRect = metrics.bounds.toRect();
        // A feature must be non-empty, match the window exactly in one dimension, and be smaller
        // in the other. In a 1000x2000 window, a 0x2000 vertical fold passes: the heights match
        // and the width is smaller. A 0x0 feature fails here, a 500x500 feature fails the next
        // check, and a 1000x2000 feature fails the one after.
        if (bounds.getHeight() == 0 && bounds.getWidth() == 0) {
            return null;
        }
        if (bounds.getWidth() != windowRect.width() && bounds.getHeight() != windowRect.height()) {
            return null;
        }
        if (bounds.getWidth() >= windowRect.width() && bounds.getHeight() >= windowRect.height()) {
            return null;
        }
        if (bounds.getWidth() == windowRect.width() && bounds.getHeight() == windowRect.height()) {
            return null;
        }
        return new HardwareFoldingFeature(new WindowBounds(Objects.requireNonNull(foldingFeature.getBounds())), type, state);
    }

    public static WindowLayout mapWindowLayout(Context context, WindowLayoutInfo windowLayoutInfo) {
        MetricsMode mode;
        // The same SDK condition picks the calculator below, so the mode and the calculator always
        // agree.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mode = MetricsMode.CURRENT;
        } else {
            mode = MetricsMode.LEGACY;
        }
        return mapLayoutInfo((Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? MetricsCalculatorApi34.INSTANCE : LegacyMetricsCalculator.INSTANCE).computeMetrics(context, mode), windowLayoutInfo);
    }
}
