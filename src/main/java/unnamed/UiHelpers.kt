/*
 * Groups several small UI helpers. A frame-driven animation moves UpdatableAnimationState's value
 * toward zero: Step advances it by the time since the last frame, Completion flushes the rest, and
 * each reports the change to a Source. Position changes packed as two floats in a Long are merged
 * in RangeInfo and sent to a Viewport, and a bounded EventChannel with a draining sequence reads
 * what is queued without waiting. Also here are a shadow layer block for modifier nodes and a
 * mutex-guarded theme colour update. The file ends with packed bounds, window-insets wrapping and
 * window-size calculators.
 */
package unnamed

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.MutatorMutex
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToLong
import androidx.compose.runtime.State as ComposeState
import androidx.compose.ui.graphics.Color as UiColor
import androidx.compose.ui.unit.Dp as UiDp

// UpdatableAnimationState.kt: the frame loop of a value animated to zero.

fun AnimationSpec<Float>.resolve(converter: TwoWayConverter<Float, AnimationVector1D>) = vectorize(converter)
/**
 * The factor that scales animation durations; Step treats 0 as finishing at once.
 */
fun MotionDurationScale.scale() = scaleFactor
/**
 * Suspends until the next frame, then calls onFrame with that frame's time in nanoseconds.
 */
suspend fun MonotonicFrameClock.awaitFrame(onFrame: (Long) -> Unit) = withFrameNanos(onFrame)

object SpringEngine {
    @JvmField val Factory = Float.VectorConverter
}

object DebugLog {
    /**
     * Logs a warning under the tag Animatable.
     */
    @JvmStatic fun warn(message: String) = Log.w("Animatable", message)
}

/** Receives the change of value of each frame. */
fun interface Source {
    fun onDelta(delta: Float)
}

/** Called after each frame. */
fun interface Scope {
    fun cancel()
}

/** One frame: advances the spec from the value toward zero by the time since the last frame. */
class Step(private val animatable: UpdatableAnimationState, private val durationScale: Float, private val source: Source) : (Long) -> Unit {
    override fun invoke(frameTime: Long) {
        val a = animatable
        // The first frame only records its time, so with a non-zero scale it gets a play time of 0
        // and reports a delta of 0.
        if (a.lastFrameTime == Long.MIN_VALUE) a.lastFrameTime = frameTime
        val current = AnimationVector1D(a.value)
        val zero = UpdatableAnimationState.ZERO_VELOCITY
        // A scale of 0 jumps to the spec's full duration, so the value reaches zero in this frame.
        // Otherwise the elapsed time is divided by the scale: 16,000,000 ns at scale 2 gives
        // 8,000,000 ns.
        val playTime = if (durationScale == 0f) a.state.getDurationNanos(current, zero, a.velocity)
        else ((frameTime - a.lastFrameTime) / durationScale).roundToLong()
        // The spec restarts from the current value and velocity on every frame, so the play time
        // covers only this frame's step.
        val next = a.state.getValueFromNanos(playTime, current, zero, a.velocity).value
        a.velocity = a.state.getVelocityFromNanos(playTime, current, zero, a.velocity)
        a.lastFrameTime = frameTime
        // The delta is old minus new, the amount removed this frame. Example: a value going from
        // 10 to 7 reports 3.
        val delta = a.value - next
        a.value = next
        source.onDelta(delta)
    }
}

/** The last frame: the rest of the value goes at once. */
class Completion(private val animatable: UpdatableAnimationState, private val source: Source, kind: Int) : (Long) -> Unit {
    override fun invoke(frameTime: Long) {
        // The whole remaining value is reported as one delta, and the value ends at exactly 0.
        val delta = animatable.value
        animatable.value = 0f
        source.onDelta(delta)
    }
}

// RangeSelector.kt: queued position changes, merged and tracked per axis.

fun VelocityTracker1D.addPoint(timeMillis: Long, value: Float) = addDataPoint(timeMillis, value)
/**
 * The velocity from the added points, with its magnitude capped at maximum.
 */
fun VelocityTracker1D.velocity(maximum: Float) = calculateVelocity(maximum)

/**
 * Reads the high 32 bits back as the x float, the inverse of Preconditions.packFloats' first
 * argument.
 */
private fun xOf(packed: Long) = Float.fromBits((packed shr 32).toInt())
/**
 * Reads the low 32 bits back as the y float.
 */
private fun yOf(packed: Long) = Float.fromBits((packed and 0xffffffffL).toInt())

/** A selector's trackers; the ranges hold changes, so they track differentially. */
class State {
    // Differential trackers take each added point as a change since the previous one, not as an
    // absolute position.
    @JvmField val xTracker: Any = VelocityTracker1D(true)
    @JvmField val yTracker: Any = VelocityTracker1D(true)
}

/** Where a selector sends its velocity events. */
class SelectorContext(@JvmField val output: FlowCollector<Any?>)

interface Viewport {
    fun map(position: Long): Long
    fun check(position: Long): Float
    fun select(range: RangeInfo)
}

open class BaseSelector(@JvmField val viewport: Viewport, @JvmField val stateStore: State, context: SelectorContext) {
    @JvmField val output = context.output
    @JvmField var forceUpdate = false

    /**
     * Delivers the update's merged range to the update's viewport.
     */
    fun runUpdate(update: RangeUpdate) = update.run()
}

/** A change of position ([offset]: x in the high, y in the low 32 bits) at [time] ms. */
data class RangeInfo(val offset: Long, val time: Long, val isFinal: Boolean) {
    /**
     * Adds the two changes axis by axis, keeps the later time, and is final if either change is.
     * Example: (1, 2) at 10 ms merged with (3, -1) at 20 ms gives (4, 1) at 20 ms.
     */
    fun merge(other: RangeInfo) =
        RangeInfo(Preconditions.packFloats(xOf(offset) + xOf(other.offset), yOf(offset) + yOf(other.offset)), other.time, isFinal || other.isFinal)
}

class RangeUpdate(selector: RangeSelector, private val viewport: Viewport, private val merged: ValueRef, completion: Any?, kind: Int) {
    /**
     * merged.value must already hold a RangeInfo; null or any other type throws at the cast.
     */
    fun run() = viewport.select(merged.value as RangeInfo)
}

data class VelocityEvent(val velocity: Long)

class InputChange(@JvmField val position: Long, @JvmField val time: Long)

class InputBatch(private val changes: List<InputChange>, @JvmField val position: Long, @JvmField val time: Long) {
    fun changes(): List<InputChange> = changes
}

class Update(@JvmField val items: List<Any?>, @JvmField val type: Int)

/**
 * The marker EventChannel.offer returns when the channel refuses an element.
 */
object SendFailure

class EventChannel(capacity: Int) {
    /**
     * Once capacity elements are waiting, trySend fails; with capacity 0, an offer succeeds only
     * if a receiver is already waiting.
     */
    private val channel = Channel<Any?>(capacity)

    /**
     * Never suspends: returns Unit on success, or SendFailure when the channel is full or closed.
     */
    fun offer(element: Any?): Any = if (channel.trySend(element).isSuccess) Unit else SendFailure
    fun poll(): Any? = channel.tryReceive().getOrNull()
}

class ChannelSource(private val channel: EventChannel, kind: Int) {
    fun next(): Any? = channel.poll()
}

/** Yields what the channel holds now, without waiting. */
class DrainJob(private val source: ChannelSource, completion: Any?) : suspend (SequenceScope<Any?>) -> Unit {
    /**
     * Stops at the first null from next(), whether the channel is empty or a null element was
     * queued; it never waits for new elements.
     */
    private val drain: suspend SequenceScope<Any?>.() -> Unit = { while (true) yield(source.next() ?: break) }
    override suspend fun invoke(scope: SequenceScope<Any?>) = drain(scope)
}

// ShadowElement.java: a modifier node whose layer gets a shadow.
abstract class ModifierNodeElement {
    /**
     * create builds a fresh node, and update refreshes an existing node from this element.
     */
    abstract fun create(): ModifierNode
    abstract fun update(node: ModifierNode)
}

open class ModifierNode {
    @JvmField val node: ModifierNode = this
    /**
     * ListUtils.requireNode accepts the node only while this is true.
     */
    @JvmField var attached = false
    @JvmField var layerNode: LayerNode? = null
}

class ShadowNode(@JvmField var layerBlock: LayerBlock) : ModifierNode()

/** A node's graphics layer: a new block is applied to its layer properties. */
class LayerNode {
    /**
     * One scope per layer node, passed to every block, so each block's settings land in this same
     * scope.
     */
    @JvmField val scope: GraphicsLayerScope = GraphicsLayerScope()
    @JvmField var layerBlock: ((GraphicsLayerScope) -> Unit)? = null

    fun setLayerBlock(block: (GraphicsLayerScope) -> Unit, forceUpdate: Boolean) {
        // Skips only when the same block instance comes again without a forced update; an equal
        // but distinct instance is applied again.
        if (!forceUpdate && block === layerBlock) return
        layerBlock = block
        // The block runs at once against the shared scope.
        block(scope)
    }
}

class LayerBlock(private val element: ShadowElement, kind: Byte) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        // Elevation is fixed at 3 dp, converted to pixels with the scope's density.
        scope.shadowElevation = with(scope) { 3.dp.toPx() }
        scope.shape = element.shape
        scope.clip = element.clip
        scope.ambientShadowColor = UiColor(element.ambientColor.toULong())
        scope.spotShadowColor = UiColor(element.spotColor.toULong())
    }
}

object Dp {
    @JvmStatic fun areEqual(a: Float, b: Float) = UiDp(a) == UiDp(b)
    /**
     * Dp's text form is the number followed by .dp, so 4f gives "4.0.dp".
     */
    @JvmStatic fun format(value: Float) = UiDp(value).toString()
}

// ThemeApplyLambda.kt: the surface colours applied to the theme's colour scheme.

object Colors {
    /**
     * The key under which a MotionDurationScale is found in a coroutine context.
     */
    @JvmField val timingKey: CoroutineContext.Key<MotionDurationScale> = MotionDurationScale.Key
    @JvmField val surface = 0xFFFEF7FFL
    @JvmField val surfaceHigh = 0xFFECE6F0L
}

class SchemeCombo(@JvmField val background: Long, @JvmField val surface: Long)

/** The theme's applied background and surface colours (ARGB), as Compose state. */
class ThemeState {
    /**
     * Only one mutate block runs at a time on this mutex.
     */
    @JvmField val colors = MutatorMutex()
    /**
     * Both colours start at Colors.surface; as snapshot state, every write recomposes their
     * readers.
     */
    var background by mutableLongStateOf(Colors.surface)
    var surface by mutableLongStateOf(Colors.surface)
}

/**
 * Copies both colours of the combo into the theme state.
 */
class ThemeApplier(private val state: ThemeState, private val combo: SchemeCombo, completion: Any?, kind: Int) : suspend () -> Unit {
    override suspend fun invoke() {
        state.background = combo.background
        state.surface = combo.surface
    }
}

/** Runs the applier while holding the theme's mutex at [priority]. */
class ContextTask(private val priority: MutatePriority, private val mutex: MutatorMutex, private val block: ThemeApplier, completion: Any?, kind: Int) :
    suspend (CoroutineScope) -> Any? {
    /**
     * A running block of lower or equal priority is cancelled, and this one waits for it before
     * running; a running block of higher priority makes this call throw CancellationException.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = mutex.mutate(priority, block)
}

// ComposeUtils / LayoutMeasurer: a rectangle in pixels.
data class Bounds(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Packs left as x and top as y, in the same layout as RangeInfo offsets.
     */
    fun topLeft(): Long = Preconditions.packFloats(left, top)
    /**
     * Width and height, packed the same way. Example: left 10, right 30, top 5, bottom 25 give 20
     * by 20.
     */
    fun size(): Long = Preconditions.packFloats(right - left, bottom - top)

    companion object {
        @JvmField val Zero = Bounds(0f, 0f, 0f, 0f)
    }
}

// ColorPalette, ValueFactory.
class CubicCurve(a: Float, b: Float, c: Float, d: Float) : Easing by CubicBezierEasing(a, b, c, d)

fun interface ValueProvider {
    fun create(): Any?
}

// WindowInsetsApplier / WindowInsetsHelper.
fun interface InsetsCallback {
    fun applyInsets(insets: WindowInsetsCompat): WindowInsetsCompat
}

open class WindowInsetsImpl {
    /**
     * Null until fromWindowInsets records it for an attached view.
     */
    @JvmField var rootInsets: WindowInsetsCompat? = null
    @JvmField var root: View? = null
    /**
     * applyRootView fills this with the window's visible display frame.
     */
    @JvmField val visibleFrame = Rect()
    /**
     * Set by finish once the root details are recorded; it stays false for insets wrapped without
     * an attached view.
     */
    @JvmField var complete = false

    fun setRootWindowInsets(insets: WindowInsetsCompat?) { rootInsets = insets }
    fun setRootView(view: View) { root = view }
    fun applyRootView(view: View) = view.getWindowVisibleDisplayFrame(visibleFrame)
    fun finish() { complete = true }
}

class PlatformInsets(@JvmField val insets: WindowInsets) : WindowInsetsImpl()

class WindowInsetsCompat(@JvmField val impl: WindowInsetsImpl) {
    companion object {
        /** Wraps [insets]; with an attached [view], the root insets and root view are recorded too. */
        @JvmStatic
        fun fromWindowInsets(view: View?, insets: WindowInsets): WindowInsetsCompat {
            val compat = WindowInsetsCompat(PlatformInsets(insets))
            // Root details are recorded only for an attached view; a null or detached view leaves
            // them unset and complete false.
            if (view != null && view.isAttachedToWindow) {
                compat.impl.setRootWindowInsets(WindowInsetsHelper.computeRootInsets(view))
                compat.impl.setRootView(view.rootView)
                // The visible frame is measured on the root view, not on view itself.
                compat.impl.applyRootView(view.rootView)
                compat.impl.finish()
            }
            return compat
        }
    }
}

// FoldingFeatureMapper.java.
enum class FeatureProperty { FOLD, HINGE, FLAT, HALF_OPENED }

enum class MetricsMode { CURRENT, LEGACY }

data class WindowBounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Copies the rect's four edges.
     */
    constructor(rect: Rect) : this(rect.left, rect.top, rect.right, rect.bottom)

    /**
     * Example: left 10 and right 110 give a width of 100.
     */
    val width get() = right - left
    val height get() = bottom - top
    /**
     * Returns a new Rect on every call.
     */
    fun toRect() = Rect(left, top, right, bottom)
}

data class HardwareFoldingFeature(val bounds: WindowBounds, val type: FeatureProperty, val state: FeatureProperty)

data class WindowLayout(val displayFeatures: List<HardwareFoldingFeature>)

class LayoutMetrics(@JvmField val bounds: WindowBounds)

/** Window size from the display metrics. */
open class LegacyMetricsCalculator {
    /**
     * Both modes give the same result: the display metrics' width and height, with the origin at
     * 0, 0.
     */
    open fun computeMetrics(context: Context, mode: MetricsMode): LayoutMetrics {
        val metrics = context.resources.displayMetrics
        return LayoutMetrics(WindowBounds(Rect(0, 0, metrics.widthPixels, metrics.heightPixels)))
    }

    companion object {
        /**
         * One shared instance.
         */
        @JvmField val INSTANCE = LegacyMetricsCalculator()
    }
}

/** Window size from the window manager: the current window, or the largest one it may get. */
class MetricsCalculatorApi34 : LegacyMetricsCalculator() {
    override fun computeMetrics(context: Context, mode: MetricsMode): LayoutMetrics {
        val windows = context.getSystemService(WindowManager::class.java)!!
        // CURRENT gives the window's present bounds; the other mode gives the largest bounds it
        // could take. These WindowManager calls exist only from API 30, and the !! throws when the
        // service is missing.
        val metrics = if (mode == MetricsMode.CURRENT) windows.currentWindowMetrics else windows.maximumWindowMetrics
        return LayoutMetrics(WindowBounds(metrics.bounds))
    }

    companion object {
        /**
         * One shared instance.
         */
        @JvmField val INSTANCE = MetricsCalculatorApi34()
    }
}
