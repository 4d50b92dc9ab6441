/*
 * Robolectric tests of several UI helpers. They cover mapping window-extension fold features into
 * WindowLayout values, a range selector that queues pointer input and reduces it to one range, and
 * a spring animation stepped by a fake frame clock. They also cover a shadow modifier element and
 * its node, a theme lambda that picks surface colours, and window-inset wrappers with
 * default-value factories. The Recorder and Clock fakes make the viewport and the frame timing
 * deterministic, and suspend bodies run to completion through PreferencesTest.run before the
 * checks.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Rect;
import android.view.*;
import androidx.compose.animation.core.SpringSpec;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.*;
import androidx.compose.runtime.*;
import androidx.compose.ui.graphics.*;
import androidx.window.extensions.layout.*;
import java.util.*;
import kotlin.coroutines.*;
import kotlin.jvm.functions.*;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UiHelpersTest {
    /**
     * Builds a FoldingFeature whose bounds start at the origin with right edge r and bottom edge
     * b. The type and state are passed through as raw ints.
     */
    static FoldingFeature fold(int r, int b, int type, int state) { return new FoldingFeature(new Rect(0, 0, r, b), type, state); }

    /**
     * Packs x and y into one long with Preconditions.packFloats; Recorder.check reads x back from
     * the high 32 bits.
     */
    static long p(float x, float y) { return Preconditions.packFloats(x, y); }

    @Test
    public void foldingMapperKeepsValidFolds() {
        // The window is 1080×2400 px and starts at the origin.
        LayoutMetrics metrics = new LayoutMetrics(new WindowBounds(0, 0, 1080, 2400));
        DisplayFeature other = () -> new Rect(0, 0, 1080, 40);
        // Of the eight entries, only two are expected to survive: the full-width 1080×40 fold
        // (type 1, state 1) and the full-height 40×2400 hinge (type 2, state 2). The non-fold
        // feature, the 500-wide and empty rects, the rect covering the whole window, the type 3
        // entry and the state 3 entry are all dropped.
        WindowLayoutInfo info = new WindowLayoutInfo(List.of(fold(1080, 40, 1, 1), other, fold(500, 40, 1, 1),
                fold(0, 0, 1, 1), fold(1080, 2400, 2, 1), fold(1080, 40, 3, 1), fold(1080, 40, 1, 3), fold(40, 2400, 2, 2)));
        assertEquals(new WindowLayout(List.of(
                new HardwareFoldingFeature(new WindowBounds(0, 0, 1080, 40), FeatureProperty.FOLD, FeatureProperty.FLAT),
                new HardwareFoldingFeature(new WindowBounds(0, 0, 40, 2400), FeatureProperty.HINGE, FeatureProperty.HALF_OPENED))),
                FoldingFeatureMapper.mapLayoutInfo(metrics, info));
        Context context = RuntimeEnvironment.getApplication();
        // Uses the Robolectric window's real width so that the fold below spans it fully and
        // survives the mapping.
        int width = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds().width();
        WindowLayout layout = FoldingFeatureMapper.mapWindowLayout(context, new WindowLayoutInfo(List.of(fold(width, 10, 1, 2))));
        assertEquals(FeatureProperty.HALF_OPENED, layout.getDisplayFeatures().get(0).getState());
    }

    /**
     * A fake viewport. map returns its input unchanged, check returns the float in the high 32
     * bits of a packed position (its x), and select records every range passed to it.
     */
    static final class Recorder implements Viewport {
        final List<RangeInfo> selected = new ArrayList<>();
        public long map(long at) { return at; }
        public float check(long at) { return Float.intBitsToFloat((int) (at >> 32)); }
        public void select(RangeInfo range) { selected.add(range); }
    }

    @Test
    public void rangeSelectorQueuesAndMerges() throws Exception {
        Recorder view = new Recorder();
        // Replay 4 keeps emitted events in the replay cache, so the last assertion can inspect
        // them.
        MutableSharedFlow<Object> output = SharedFlowKt.MutableSharedFlow(4, 0, BufferOverflow.SUSPEND);
        RangeSelector sel = new RangeSelector(view, new State(), new SelectorContext(output));
        // An update with no batches needs no work.
        assertFalse(sel.needsUpdate(new Update(List.of(), 0)));
        InputBatch batch = new InputBatch(List.of(new InputChange(p(1.5f, -2f), 5),
                new InputChange(p(0f, 5f), 6)), p(0f, 1f), 7);
        // The batch holds the changes (1.5,-2) at time 5 and (0,5) at time 6, plus the position
        // (0,1) at time 7. Queuing it makes needsUpdate report true.
        assertTrue(sel.needsUpdate(new Update(List.of(batch), 12)));
        // The queued events reduce to one range at (-1.5,1) with time 7 and flag true. A second
        // reduce returns null because nothing is left queued.
        assertEquals(new RangeInfo(p(-1.5f, 1f), 7, true), RangeSelector.reduceRanges(sel.getEvents()));
        assertNull(RangeSelector.reduceRanges(sel.getEvents()));
        // A batch with no changes leaves nothing to do.
        assertFalse(sel.needsUpdate(new Update(List.of(new InputBatch(List.of(), 0L, 8)), 1)));
        sel.forceUpdate = true;
        // forceUpdate makes even an empty update report true.
        assertTrue(sel.needsUpdate(new Update(List.of(), 0)));
        sel.needsUpdate(new Update(List.of(batch), 1));
        // The range (2,0) at time 4 reaches the viewport as (0.5,2) at time 5. That equals 2−1.5
        // and 0−(−2), the input less the first queued change, stamped with that change's time. A
        // VelocityEvent is emitted to output.
        PreferencesTest.run((s, c) -> sel.applySelection(view, new RangeInfo(p(2f, 0f), 4, false), c));
        assertEquals(List.of(new RangeInfo(p(0.5f, 2f), 5, false)), view.selected);
        assertTrue(output.getReplayCache().get(0) instanceof VelocityEvent);
    }

    /**
     * A fake frame clock. Each frame request adds 16,000,000 ns (16 ms) and runs the callback at
     * once, so an animation finishes without real frames; the context methods use the interface
     * defaults.
     */
    static final class Clock implements MonotonicFrameClock {
        long time;
        public <R> Object withFrameNanos(Function1<? super Long, ? extends R> onFrame, Continuation<? super R> c) {
            return onFrame.invoke(time += 16_000_000L);
        }
        public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) { return DefaultImpls.get(this, key); }
        public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> op) { return DefaultImpls.fold(this, initial, op); }
        public CoroutineContext minusKey(CoroutineContext.Key<?> key) { return DefaultImpls.minusKey(this, key); }
        public CoroutineContext plus(CoroutineContext context) { return DefaultImpls.plus(this, context); }
    }

    @Test
    public void animatableStepsToZeroFrameByFrame() throws Exception {
        // A spring with damping ratio 1, stiffness 1500 and visibility threshold 0.01.
        UpdatableAnimationState animatable = new UpdatableAnimationState(new SpringSpec<>(1f, 1500f, 0.01f));
        animatable.setValue(100f);
        float[] moved = {0};
        int[] frames = {0};
        // The deltas passed to the first callback are summed and the frames are counted. Bringing
        // the value from 100 to 0 requires the deltas to add up to 100.
        PreferencesTest.run(new Clock(), (s, c) -> animatable.animateToZero(d -> moved[0] += d, () -> frames[0]++, c));
        assertEquals(0f, animatable.getValue(), 0f);
        assertEquals(100f, moved[0], 1e-3f);
        assertTrue(frames[0] > 2);
        // Once the animation finishes, the last frame time is reset to Long.MIN_VALUE.
        assertEquals(Long.MIN_VALUE, animatable.getLastFrameTime());
    }

    @Test
    public void shadowLayerPushedOnlyWhenAttached() {
        ShadowElement el = new ShadowElement(RectangleShapeKt.getRectangleShape(), true, ColorUtils.fromArgb(0xFF000000L), ColorUtils.fromArgb(0xFF0000FFL));
        ShadowNode node = (ShadowNode) el.create();
        GraphicsLayerScope scope = GraphicsLayerScopeKt.GraphicsLayerScope();
        // The layer block of a node created from el sets a shadow elevation of 3 and clip true.
        node.layerBlock.invoke(scope);
        assertEquals(3f, scope.getShadowElevation(), 0f);
        assertTrue(scope.getClip());
        ShadowElement round = new ShadowElement(RoundedCornerShapeKt.getCircleShape(), false, el.ambientColor, el.spotColor);
        node.layerNode = new LayerNode();
        // Updating a node that is not attached pushes no layer block to its layer node.
        round.update(node);
        assertNull(node.layerNode.layerBlock);
        node.attached = true;
        // Once the node is attached, update pushes the circle shape and clip false into the layer
        // node's scope.
        round.update(node);
        assertEquals(RoundedCornerShapeKt.getCircleShape(), node.layerNode.scope.getShape());
        assertFalse(node.layerNode.scope.getClip());
        ShadowElement same = new ShadowElement(el.shape, true, el.ambientColor, el.spotColor);
        // Elements with equal shape, clip and colours are equal and have equal hash codes.
        // toString lists elevation, shape, clip and the colours.
        assertEquals(same, el);
        assertEquals(same.hashCode(), el.hashCode());
        assertNotEquals(el, round);
        assertTrue(el.toString().startsWith("ShadowGraphicsLayerElement(elevation=3.0.dp, shape=RectangleShape, clip=true, ambientColor=Color("));
    }

    @Test
    public void themeLambdaAppliesSurfaces() throws Exception {
        ThemeState state = new ThemeState();
        Object pal = DynamicTonalPaletteKt.dynamicLightColorScheme(RuntimeEnvironment.getApplication());
        long lo = Colors.surface, hi = Colors.surfaceHigh;
        // Each row gives the first flag, the colour scheme, the second flag, the expected
        // background and the expected surface. When the first flag is set, both colours are lo.
        // With no scheme, the background is hi. With a scheme and the second flag set, the surface
        // is hi; otherwise both are lo.
        for (Object[] t : new Object[][] {{true, null, false, lo, lo}, {false, null, false, hi, lo}, {false, pal, true, lo, hi}, {false, pal, false, lo, lo}}) {
            // Each row runs a fresh ThemeApplyLambda that writes into the shared state through a
            // mutableStateOf holding it.
            PreferencesTest.run(new ThemeApplyLambda((Boolean) t[0], (ColorScheme) t[1], (Boolean) t[2],
                    SnapshotStateKt.mutableStateOf(state, SnapshotStateKt.structuralEqualityPolicy()), null)::invoke);
            assertEquals(List.of(t[3], t[4]), List.of(state.getBackground(), state.getSurface()));
        }
    }

    @Test
    public void insetsWrappersAndValueFactories() {
        View view = new View(RuntimeEnvironment.getApplication());
        WindowInsets insets = new WindowInsets.Builder().build();
        // When the callback returns the compat unchanged, the same platform WindowInsets come
        // back. When it returns a compat over a new WindowInsetsImpl, the result is null.
        assertSame(insets, new WindowInsetsApplier(view, compat -> compat).onApplyWindowInsets(view, insets));
        assertNull(new WindowInsetsApplier(view, compat -> new WindowInsetsCompat(new WindowInsetsImpl())).onApplyWindowInsets(view, insets));
        // The freshly created view gives null root insets.
        assertNull(WindowInsetsHelper.computeRootInsets(view));
        // The three factories create an unspecified Color, null and an empty map.
        assertEquals(new Color(Color.UNSPECIFIED), ValueFactory.UNSPECIFIED_COLOR.create());
        assertNull(ValueFactory.NO_DEFAULT.create());
        assertEquals(Map.of(), ValueFactory.EMPTY_MAP.create());
    }
}
