/*
 * Bridges a view's insets listener to an InsetsCallback: the platform insets are wrapped for the
 * callback, and the callback's result is unwrapped, or null is returned when that result is not a
 * PlatformInsets. The constructor's view is not stored.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsApplier implements View.OnApplyWindowInsetsListener {
    public final InsetsCallback callback;

    public WindowInsetsApplier(final View view, final InsetsCallback callback) {
        this.callback = callback;
    }
    
    @Override
    public WindowInsets onApplyWindowInsets(final View view, final WindowInsets windowInsets) {
        final var result = callback.applyInsets(WindowInsetsCompat.fromWindowInsets(view, windowInsets)).impl;
        return result instanceof PlatformInsets ? ((PlatformInsets) result).insets : null;
    }
}
