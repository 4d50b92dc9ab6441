/*
 * Adds a result registry, a lifecycle tracker and a request-code counter as public fields, built
 * when the activity object is constructed, and routes permission results through that registry.
 */
package unnamed;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * ComponentActivity with the result registry, lifecycle and request-code counter that MainActivity's
 * inlined launcher registration reads as fields.
 */
public class BaseActivity extends ComponentActivity {
    public final ResultRegistry activityResultRegistry = new ResultRegistry(this);
    public final LifecycleTracker lifecycleRegistry = new LifecycleTracker(getLifecycle());
    public final AtomicInteger requestCodeCounter = new AtomicInteger();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Packs the permissions and grant results under the RequestMultiplePermissions extras, so
        // a callback for that contract can read them as an ordinary RESULT_OK result.
        Intent data = new Intent()
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
        // A false return means the registry took no request for requestCode, so the platform's
        // handling still runs.
        if (!activityResultRegistry.dispatchResult(requestCode, RESULT_OK, data)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
