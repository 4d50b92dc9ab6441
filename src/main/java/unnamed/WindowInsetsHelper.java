/*
 * Builds a WindowInsetsCompat from a view's root window insets and fills in its implementation
 * with those insets and the root view before finishing it.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {
    public static WindowInsetsCompat computeRootInsets(final View view) {
        WindowInsets rootWindowInsets = view.getRootWindowInsets();
        // getRootWindowInsets returns null while the view is not attached to a window, and this
        // method then returns null.
        if (rootWindowInsets == null) {
            return null;
        }
        WindowInsetsCompat compatInsets = WindowInsetsCompat.fromWindowInsets(null, rootWindowInsets);
        WindowInsetsImpl impl = compatInsets.impl;
        // The impl receives the insets, then the root view, then finish, in that order, before the
        // insets are returned.
        impl.setRootWindowInsets(compatInsets);
        View rootView = view.getRootView();
        impl.setRootView(rootView);
        impl.applyRootView(rootView);
        impl.finish();
        return compatInsets;
    }
}
