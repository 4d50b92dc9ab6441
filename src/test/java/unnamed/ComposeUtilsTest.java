/*
 * Tests for small helpers in ComposeUtils: hex formatting, range checks, bounds containment, a 4x4
 * matrix row-by-column product, alpha layers, SavedStateHandle creation from creation extras,
 * per-ViewModel coroutine scopes, and the AlignedBox and ProvideHost composables. Owner supplies a
 * saved-state registry, a ViewModel store and an ExtrasMap naming itself, so
 * createSavedStateHandle can be driven without an activity. State saved from one Owner is restored
 * into a second one to check the handle's restore rules. The composable test hosts both
 * composables in a ComposeView and reads the results through Semantics.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import androidx.activity.ComponentActivity;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.layout.OnGloballyPositionedModifierKt;
import androidx.compose.ui.platform.ComposeView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryController;
import androidx.savedstate.SavedStateRegistryOwner;
import com.example.research.Semantics;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ComposeUtilsTest {
    /** A registry and store owner whose creation extras name it; optionally with the saved-handles provider. */
    static final class Owner implements SavedStateRegistryOwner, ViewModelStoreOwner {
        /**
         * createUnsafe skips the main-thread checks of a normal LifecycleRegistry.
         */
        final LifecycleRegistry lifecycle = LifecycleRegistry.createUnsafe(this);
        final SavedStateRegistryController saved = SavedStateRegistryController.create(this);
        final ViewModelStore store = new ViewModelStore();
        final ExtrasMap extras = new ExtrasMap();

        Owner(Bundle state, boolean handles) {
            // The registry must be attached before restore; restoring null starts with no saved
            // state.
            saved.performAttach();
            saved.performRestore(state);
            if (handles) {
                // Registered under the name that createSavedStateHandle looks for; without it that
                // call throws the enableSavedStateHandles IllegalStateException.
                getSavedStateRegistry().registerSavedStateProvider(
                        "androidx.lifecycle.internal.SavedStateHandlesProvider", new HandlesProvider(getSavedStateRegistry(), this));
            }
            // All three keys are filled, so every argument check in createSavedStateHandle passes
            // for an Owner's own extras.
            extras.map.put(ComposeUtils.SavedStateRegistryOwnerKey, this);
            extras.map.put(ComposeUtils.ViewModelStoreOwnerKey, this);
            extras.map.put(ModifierSupport.ViewModelKey, "vm");
        }

        @Override public Lifecycle getLifecycle() { return lifecycle; }
        @Override public SavedStateRegistry getSavedStateRegistry() { return saved.getSavedStateRegistry(); }
        @Override public ViewModelStore getViewModelStore() { return store; }
    }

    static Bundle args(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    @Test
    public void numberAndRangeHelpersFollowTheirRules() {
        // Negative values print as their unsigned 32-bit form: -1 gives ffffffff and MIN_VALUE
        // gives 80000000.
        assertEquals("0", ComposeUtils.toHexString(0));
        assertEquals("1a3", ComposeUtils.toHexString(0x1a3));
        assertEquals("ffffffff", ComposeUtils.toHexString(-1));
        assertEquals("80000000", ComposeUtils.toHexString(Integer.MIN_VALUE));

        // Ranges ending exactly at size are accepted, including a zero count at offset 10 of 10.
        ComposeUtils.checkOffsetAndCount(10, 8, 2);
        ComposeUtils.checkOffsetAndCount(10, 10, 0);
        // Each bad triple must throw with size, offset and byteCount in the message; the last one
        // overflows offset plus count past Long.MAX_VALUE and must still be rejected.
        for (long[] bad : new long[][] {{10, 8, 3}, {10, -1, 1}, {10, 0, -1}, {10, 11, 0}, {Long.MAX_VALUE, 1, Long.MAX_VALUE}}) {
            ArrayIndexOutOfBoundsException e = assertThrows(ArrayIndexOutOfBoundsException.class,
                    () -> ComposeUtils.checkOffsetAndCount(bad[0], bad[1], bad[2]));
            assertEquals("size=" + bad[0] + " offset=" + bad[1] + " byteCount=" + bad[2], e.getMessage());
        }
        // toIndex equal to size passes; one more throws.
        ComposeUtils.checkToIndex(2, 2);
        assertEquals("toIndex (3) is greater than size (2).",
                assertThrows(IndexOutOfBoundsException.class, () -> ComposeUtils.checkToIndex(3, 2)).getMessage());

        Bounds box = new Bounds(1f, 2f, 5f, 6f);
        // Points on the box edges (x of 1 or 5, y of 6 or 2) count as inside, 5.01 lies past the
        // right edge, and NaN is never inside.
        assertTrue(ComposeUtils.boundsContain(Preconditions.packFloats(1f, 6f), box));
        assertTrue(ComposeUtils.boundsContain(Preconditions.packFloats(5f, 2f), box));
        assertFalse(ComposeUtils.boundsContain(Preconditions.packFloats(5.01f, 3f), box));
        assertFalse(ComposeUtils.boundsContain(Preconditions.packFloats(Float.NaN, 3f), box));

        float[] left = new float[16];
        float[] right = new float[16];
        for (int i = 0; i < 16; i++) {
            left[i] = i;
            right[i] = 16 - i;
        }
        // Row 1 of left is 4, 5, 6, 7 and column 2 of right is 14, 10, 6, 2, giving 56 + 50 + 36 +
        // 14 = 156.
        assertEquals(4 * 14 + 5 * 10 + 6 * 6 + 7 * 2, ComposeUtils.rowTimesColumn(left, 1, right, 2), 0f);
    }

    @Test
    public void alphaOneAddsNoLayer() {
        Modifier m = SizeModifiers.FillMaxSize;
        // Alpha 1 returns the very same modifier; 0.5 adds a graphics-layer element.
        assertSame(m, ComposeUtils.withAlpha(m, 1f));
        Modifier half = ComposeUtils.withAlpha(m, 0.5f);
        assertNotSame(m, half);
        assertTrue(half.any(e -> e.getClass().getSimpleName().contains("GraphicsLayer")));
    }

    @Test
    public void savedStateHandleNeedsTheOwnersTheKeyAndTheProvider() {
        // Keys are added one at a time, and before each addition the message names the first key
        // still missing: saved-state owner, then store owner, then view-model key.
        ExtrasMap extras = new ExtrasMap();
        Owner owner = new Owner(null, false);
        String[] names = {"SAVED_STATE_REGISTRY_OWNER_KEY", "VIEW_MODEL_STORE_OWNER_KEY", "VIEW_MODEL_KEY"};
        ExtrasKey[] keys = {ComposeUtils.SavedStateRegistryOwnerKey, ComposeUtils.ViewModelStoreOwnerKey, ModifierSupport.ViewModelKey};
        Object[] values = {owner, owner, "vm"};
        for (int i = 0; i < 3; i++) {
            assertEquals("CreationExtras must have a value by `" + names[i] + "`",
                    assertThrows(IllegalArgumentException.class, () -> ComposeUtils.createSavedStateHandle(extras)).getMessage());
            extras.map.put(keys[i], values[i]);
        }
        // With all keys present this Owner has no handles provider, so creation fails with an
        // IllegalStateException instead.
        assertEquals("enableSavedStateHandles() wasn't called prior to createSavedStateHandle() call",
                assertThrows(IllegalStateException.class, () -> ComposeUtils.createSavedStateHandle(extras)).getMessage());
    }

    @Test
    public void savedHandleIsRestoredOnceThenStartsFromTheDefaultArgs() {
        Owner first = new Owner(null, true);
        first.extras.map.put(ComposeUtils.DefaultArgsKey, args("q", "cat"));
        // The handle created through a CopiedMap of the extras must be returned again for the
        // original extras.
        SavedStateHandle handle = ComposeUtils.createSavedStateHandle(new CopiedMap(first.extras));
        assertEquals("cat", handle.get("q"));
        assertSame(handle, ComposeUtils.createSavedStateHandle(first.extras));
        handle.set("q", "dog");
        Bundle state = new Bundle();
        // Saving the registry writes the handle's "dog" value into the bundle.
        first.saved.performSave(state);

        Owner second = new Owner(state, true);
        second.extras.map.put(ComposeUtils.DefaultArgsKey, args("q", "cat"));
        // The second Owner gets "dog" back once; after its store is cleared, a new handle starts
        // again from the "cat" default args.
        assertEquals("dog", ComposeUtils.createSavedStateHandle(second.extras).get("q"));
        second.store.clear();
        assertEquals("cat", ComposeUtils.createSavedStateHandle(second.extras).get("q"));
    }

    @Test
    public void viewModelScopeIsOnePerModelAndEndsWithTheModel() {
        ViewModel model = new ViewModel() {};
        // Asking twice for the same model gives the same scope, and it equals ViewModelKt's scope;
        // another model gets its own, and clearing the store holding the model cancels it.
        CoroutineScope scope = ComposeUtils.viewModelScope(model);
        assertSame(scope, ComposeUtils.viewModelScope(model));
        assertSame(scope, ViewModelKt.getViewModelScope(model));
        assertNotSame(scope, ComposeUtils.viewModelScope(new ViewModel() {}));
        ViewModelStore store = new ViewModelStore();
        store.put("model", model);
        assertTrue(CoroutineScopeKt.isActive(scope));
        store.clear();
        assertFalse(CoroutineScopeKt.isActive(scope));
    }

    /** AlignedBox (subcomposed with constraints) and ProvideHost (the host handed down, disposed with the composition). */
    @Test
    public void alignedBoxAndProvideHostComposeTheirContent() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        ComposeView view = new ComposeView(activity);
        activity.setContentView(view);
        // A static local with a null default; readHost records what ProvideHost provides through
        // it, then composes the same content as AlignedBox.
        ProvidableCompositionLocal<Object> local = CompositionLocalKt.staticCompositionLocalOf(() -> null);
        Object[] seen = new Object[2];
        Function2<Composer, Integer, Unit> readHost = (c, changed) -> {
            seen[0] = c.consume(local);
            new ContentLambda((byte) 1).invoke(null, c, 0);
            return Unit.INSTANCE;
        };
        Modifier positioned = OnGloballyPositionedModifierKt.onGloballyPositioned(Modifier.Companion, coordinates -> {
            seen[1] = coordinates;
            return Unit.INSTANCE;
        });
        view.setContent((Composer c, Integer changed) -> {
            ComposeUtils.AlignedBox(null, null, new ComposableContent(1, false, new ContentLambda((byte) 1)), c, 0);
            ComposeUtils.ProvideHost(positioned, local, new ComposableContent(2, true, readHost), c, 0);
            return Unit.INSTANCE;
        });
        View root = activity.getWindow().getDecorView();
        Semantics.frames(root);

        // One "Retry" comes from AlignedBox's content and one from readHost inside ProvideHost.
        assertEquals(List.of("Retry", "Retry"), Semantics.texts(root));
        ContentHost host = (ContentHost) seen[0];
        assertTrue(host.active);
        LayoutCoordinates coordinates = (LayoutCoordinates) seen[1];
        Bounds box = new Bounds(1f, 2f, 5f, 6f);
        // Translating between the same coordinates leaves the bounds unchanged while the
        // composition is alive.
        assertEquals(box, ComposeUtils.translateBounds(box, coordinates, coordinates));
        // Disposing the composition must deactivate the provided host, and translating with those
        // coordinates then yields Bounds.Zero.
        view.disposeComposition();
        assertFalse(host.active);
        assertEquals(Bounds.Zero, ComposeUtils.translateBounds(box, coordinates, coordinates));
    }
}
