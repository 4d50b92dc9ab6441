/*
 * Gives ComposeUtils the Compose and AndroidX calls it makes, under its own names, mostly as
 * @JvmStatic objects that Java can reach. Composer.call is the bridge: each adapter that needs a
 * composable context runs a @Composable block with the explicit composer. Many adapters take a
 * defaults bit mask, where a set bit swaps an argument for the library's default. Packed Longs
 * carry offsets, sizes and text ranges as two 32-bit halves. Further groups hold the
 * Box-with-constraints measuring, the ContentHost slot, an IME session that mirrors text into
 * InputState, selection lookups, font scaling, and a provider that saves and restores
 * SavedStateHandles.
 */
@file:Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER", "DEPRECATION")

package unnamed

import android.content.Context
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.material3.FabPosition
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.materialize
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.MultiParagraph
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.fontscaling.FontScaleConverter
import androidx.compose.ui.unit.fontscaling.FontScaleConverterFactory
import androidx.compose.ui.unit.sp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass

// The Compose / AndroidX API that ComposeUtils calls under other names: typealiases and thin adapters
// handing on to the real libraries, plus small own copies of library internals.

typealias CloseableScope = CoroutineScope
// Handed through to the session or the element untouched: nothing is called on them.
typealias InputSession = Any
typealias InputTarget = Any
typealias InputRequest = Any

// Runs a plugin-compiled @Composable lambda with the explicit composer (the prototype's Blocks idiom).
internal fun <T> Composer.call(block: @Composable () -> T): T = (block as (Composer, Int) -> T)(this, 0)
// An unchecked cast: a ComposableLambda is every FunctionN, which an `as` to a function type of arity 3+ rejects.
internal fun <T> Any.lambda(): T = this as T

/**
 * This must match the call that opened the group: a node needs endNode, and a replace group needs
 * endReplaceGroup.
 */
fun Composer.end(isNode: Boolean) = if (isNode) endNode() else endReplaceGroup()
/**
 * changed stores the value in the current slot and returns true when it differs from what that
 * slot held at the last composition; changedBoolean works the same way.
 */
fun Composer.changedInt(value: Int) = changed(value)
fun Composer.changedBoolean(value: Boolean) = changed(value)
/**
 * True when a parameter changed or when the composer is not skipping.
 */
fun Composer.shouldExecute(flags: Int, parametersChanged: Boolean) = parametersChanged || !skipping
fun Composer.currentLocals() = currentCompositionLocalMap
fun Composer.isSkipping() = skipping
/**
 * The setter registers block as the function that recomposes this scope; reading the property
 * throws.
 */
var ScopeUpdateScope.updateBlock: Function2<*, *, *>
    get() = throw UnsupportedOperationException("updateBlock is write-only")
    set(block) = updateScope(block as (Composer, Int) -> Unit)
fun <T> State<T>.getValue(): T = value
fun MutableIntState.intValue(): Int = intValue
fun CloseableScope(context: CoroutineContext): CoroutineScope = LayoutConstants.closeableScope(context) as CoroutineScope
val SubcomposeLayoutState.stateSetter get() = LayoutConstants.stateSetter(this)
val SubcomposeLayoutState.contextSetter get() = LayoutConstants.contextSetter(this)
val SubcomposeLayoutState.measureSetter get() = LayoutConstants.measureSetter(this)
/**
 * Trim codes: 1 gives FirstLineTop, 16 gives LastLineBottom, 17 (both bits) gives Both, and any
 * other value gives None. alignment is passed on unchanged.
 */
fun LineHeightSpec(alignment: LineHeightStyle.Alignment, trim: Int, mode: Int) = LineHeightStyle(
    alignment, when (trim) {
        1 -> LineHeightStyle.Trim.FirstLineTop
        16 -> LineHeightStyle.Trim.LastLineBottom
        17 -> LineHeightStyle.Trim.Both
        else -> LineHeightStyle.Trim.None
    }
)
fun InsetsSpec(first: WindowInsets, second: WindowInsets) = first.union(second)
/**
 * A side is kept only when all of its bits are in sides. For example, 15 keeps Start (9) and End
 * (6), 48 keeps Top and Bottom, and 8 alone keeps nothing. reduce needs at least one kept side, so
 * an empty selection throws.
 */
fun InsetsSides(insets: WindowInsets, sides: Int) = insets.only(
    listOf(9 to WindowInsetsSides.Start, 6 to WindowInsetsSides.End, 16 to WindowInsetsSides.Top, 32 to WindowInsetsSides.Bottom)
        .filter { sides and it.first == it.first }.map { it.second }.reduce { a, b -> a + b }
)

/** MainActivity's root content (and the Java-visible ComposableLambda): the real ComposableLambdaImpl. */
class ComposableContent(key: Int, tracked: Boolean, block: Any) : ComposableLambda by composableLambdaInstance(key, tracked, block)

/**
 * As a data class, two PixelSize values are equal exactly when their packed Longs are equal; equal
 * compares two raw packed values in the same way.
 */
data class PixelSize(@JvmField val packed: Long) {
    companion object { @JvmStatic fun equal(a: Long, b: Long) = a == b }
}

enum class ColorRole { Primary, OnSurface, OnSurfaceVariant, OnPrimary }
enum class ShapeToken { CornerFull }
class MarkerObject(@JvmField val kind: Byte)
class ActionLambda(@JvmField val kind: Byte)

/**
 * Composer.Empty is what rememberedValue returns for a slot that holds nothing yet.
 */
object ComposerConstants { @JvmField val Empty: Any = Composer.Empty }
object EmptyModifierChain { @JvmField val Instance: Modifier = Modifier }
object NodeFactories { @JvmField val LayoutNodeFactory = LayoutConstants.layoutNodeFactory() as () -> Any }
object ColorLocals { @JvmField val LocalColors = LayoutConstants.colors() }
object TypeScaleLocal { @JvmField val Local = LayoutConstants.typography() }
val Typography.contentStyle: TextStyle get() = bodyLarge
val Typography.messageStyle: TextStyle get() = bodyLarge
object StatePolicies {
    /**
     * Writing a value equal (==) to the current one does not count as a change, so readers are not
     * invalidated.
     */
    @JvmField val Equality: SnapshotMutationPolicy<Any?> = structuralEqualityPolicy()
}

object SizeModifiers {
    /**
     * These modifiers are built once and shared by every caller.
     */
    @JvmField val FillMaxSize = Modifier.fillMaxSize()
    @JvmField val FillMaxWidth = Modifier.fillMaxWidth()
    /**
     * height is in dp, so 56f gives 56.dp.
     */
    @JvmStatic fun height(modifier: Modifier, height: Float) = modifier.height(height.dp)
}

object PaddingModifiers {
    /** Defaulted sides arrive as 0, the library default. */
    @JvmStatic fun padding(modifier: Modifier, start: Float, top: Float, end: Float, bottom: Float, defaults: Int) =
        modifier.padding(start.dp, top.dp, end.dp, bottom.dp)
    @JvmStatic fun paddingAll(modifier: Modifier, all: Float) = modifier.padding(all.dp)
}

object LayerModifiers {
    /**
     * Bits of defaults reset single values: 1 sets scaleX to 1, 2 sets scaleY to 1, 4 sets alpha
     * to 1, and 8 sets translationX to 0. With defaults 5 and scaleY 0.5f, the layer keeps scaleY
     * 0.5 and uses scaleX 1 and alpha 1. A null shape becomes RectangleShape.
     */
    @JvmStatic fun graphicsLayer(
        modifier: Modifier, scaleX: Float, scaleY: Float, alpha: Float, translationX: Float, shadowElevation: Long,
        shape: Shape?, clip: Boolean, ambientShadow: Long, spotShadow: Long, defaults: Int
    ) = modifier.graphicsLayer(
        scaleX = if (defaults and 1 != 0) 1f else scaleX, scaleY = if (defaults and 2 != 0) 1f else scaleY,
        alpha = if (defaults and 4 != 0) 1f else alpha, translationX = if (defaults and 8 != 0) 0f else translationX,
        shape = shape ?: RectangleShape, clip = clip
    )
    @JvmStatic fun insetsPadding(modifier: Modifier, insets: WindowInsets) = modifier.windowInsetsPadding(insets)
}

class InsetsHolder(@JvmField val contentInsets: WindowInsets, @JvmField val topInsets: WindowInsets, @JvmField val bottomInsets: WindowInsets) {
    companion object {
        /**
         * safeDrawing, statusBars and navigationBars are composable getters, so they are read
         * through the composer. Each call builds a new holder from their values at that
         * composition.
         */
        @JvmStatic fun current(c: Composer) = c.call { InsetsHolder(WindowInsets.safeDrawing, WindowInsets.statusBars, WindowInsets.navigationBars) }
    }
}

object BoxSupport {
    @JvmStatic fun emptyBox(modifier: Modifier, c: Composer, changed: Int) = c.call { Box(modifier) }
    @JvmStatic fun boxMeasurePolicy(alignment: Alignment, propagateMinConstraints: Boolean): MeasurePolicy =
        LayoutConstants.boxPolicy(alignment, propagateMinConstraints)
}

object ColumnPolicies {
    @JvmStatic fun create(vertical: Arrangement.Vertical, horizontal: Alignment.Horizontal, c: Composer, changed: Int): MeasurePolicy =
        LayoutConstants.columnPolicy(vertical, horizontal, c, changed)
}

object ComposeNodes {
    /** Updater.set: applies the value to the current node when inserting or when it changed. */
    @JvmStatic fun set(block: Function2<*, *, *>, c: Composer, value: Any?) {
        // When the node is being inserted, the value is always applied; afterwards, a value equal
        // to the remembered one leaves the node untouched. The new value is remembered before
        // apply runs block on the current node with it.
        if (c.inserting || c.rememberedValue() != value) {
            c.updateRememberedValue(value)
            c.apply(value, block as Any?.(Any?) -> Unit)
        }
    }
    @JvmStatic fun updateKeyHash(c: Composer) = Updater<Any>(c)
    @JvmStatic fun spacer(c: Composer, modifier: Modifier) = c.call { Spacer(modifier) }
}

/**
 * A null modifier materializes as the empty Modifier.
 */
object Materializer { @JvmStatic fun materialize(c: Composer, modifier: Modifier?) = c.materialize(modifier ?: Modifier) }

/**
 * The returned context links compositions created below this point to this one, so they see its
 * composition locals.
 */
object Compositions { @JvmStatic fun current(c: Composer): CompositionContext = c.call { rememberCompositionContext() } }

/**
 * index and offset only seed a new state; later calls with other values keep the remembered
 * position.
 */
object ListScrollStates { @JvmStatic fun remember(index: Int, offset: Int, c: Composer, changed: Int) = c.call { rememberLazyListState(index, offset) } }

object LambdaSupport {
    /**
     * tracked is true, so the remembered instance stays the same across compositions and takes the
     * newest block.
     */
    @JvmStatic fun remember(key: Int, block: Any, c: Composer): ComposableLambda = c.call { rememberComposableLambda(key, true, block) }
}

object StateSupport {
    @JvmStatic fun mutableStateOf(value: Any?): MutableState<Any?> = androidx.compose.runtime.mutableStateOf(value)
    @JvmStatic fun rememberUpdated(value: Any?, c: Composer): State<Any?> = c.call { rememberUpdatedState(value) }
    /**
     * A change in any of the keys discards the saved value and calls init again. init must not
     * return null, because the !! throws.
     */
    @JvmStatic fun rememberSaveable(keys: Array<Any?>, init: () -> Any?, c: Composer, changed: Int): Any =
        c.call { rememberSaveable(*keys) { init()!! } }
}

object RuntimeSupport {
    /**
     * coroutineScope returns only after its children complete, and block returns Nothing, so this
     * call ends only by an exception or cancellation.
     */
    @JvmStatic suspend fun runInNewScope(block: suspend CoroutineScope.() -> Nothing): Nothing = coroutineScope(block)
    /**
     * The first value is the flow's current value; each later emission updates the State and
     * recomposes its readers.
     */
    @JvmStatic fun collectAsState(flow: StateFlow<*>, c: Composer, changed: Int): State<Any?> = c.call { (flow as StateFlow<Any?>).collectAsState() }
    @JvmStatic fun painterResource(id: Int, changed: Int, c: Composer): Painter = c.call { painterResource(id) }
}

object Effects {
    /**
     * The effect restarts when key1 or key2 changes, cancelling the previous run, and it is
     * cancelled when it leaves the composition.
     */
    @JvmStatic fun launched(key1: Any?, key2: Any?, block: (Any?, Any?) -> Any?, c: Composer) =
        c.call { LaunchedEffect(key1, key2, block as suspend CoroutineScope.() -> Unit) }
    /**
     * effect runs after each composition that is applied successfully; its result is dropped.
     */
    @JvmStatic fun sideEffect(effect: () -> Any?, c: Composer) = c.call { SideEffect { effect() } }
    /**
     * effect receives the DisposableEffectScope and must return that scope's onDispose result, as
     * DisposeCallback does; any other return value fails the cast.
     */
    @JvmStatic fun disposable(key: Any?, effect: (Any?) -> Any?, c: Composer) =
        c.call { DisposableEffect(key) { effect(this) as DisposableEffectResult } }
    /** onSize gets the measured size as a PixelSize (width in the high 32 bits, height in the low). */
    @JvmStatic fun onSizeChanged(modifier: Modifier, onSize: (Any?) -> Any?) =
        modifier.onSizeChanged { onSize(PixelSize((it.width.toLong() shl 32) or (it.height.toLong() and 0xffffffffL))) }
}

object ComposeSupport {
    @JvmStatic fun provide(value: ProvidedValue<*>, content: ComposableLambda, c: Composer, changed: Int) =
        c.call { CompositionLocalProvider(value, content = content as @Composable () -> Unit) }
    @JvmStatic fun luminance(color: Color) = color.luminance()
    @JvmStatic fun rootOf(coordinates: LayoutCoordinates) = coordinates.findRootCoordinates()
    /** The part of the layout that its ancestors leave visible (clipped or not), in its own coordinates. */
    @JvmStatic fun boundsOf(coordinates: LayoutCoordinates, clip: Boolean): Bounds {
        val root = coordinates.findRootCoordinates()
        val r = root.localBoundingBoxOf(coordinates, clip)
        val topLeft = coordinates.localPositionOf(root, r.topLeft)
        val bottomRight = coordinates.localPositionOf(root, r.bottomRight)
        return Bounds(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y)
    }
}

object TextStyleSpec {
    /** TextStyle.copy with the color and line height style given (the other values are defaulted). */
    @JvmStatic fun copy(
        style: TextStyle, color: Color, fontSize: Long, fontWeight: Any?, fontStyle: Any?, letterSpacing: Long,
        background: Long, textAlign: Any?, lineHeightStyle: LineHeightStyle?, defaults: Int
    ) = style.copy(color = color, lineHeightStyle = lineHeightStyle)
}

object TextViews {
    /**
     * A null modifier becomes Modifier.
     */
    @JvmStatic fun text(
        text: String, modifier: Modifier?, color: Color, fontSize: Long, fontStyle: Any?, letterSpacing: Long, decoration: Any?,
        lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyle,
        c: Composer, changed: Int, changed1: Int, defaults: Int
    ) = c.call { Text(text, modifier ?: Modifier, color = color, style = style) }
}

object Buttons {
    /**
     * Bit 4 of defaults makes the button enabled whatever enabled says. A null shape, colors,
     * elevation or contentPadding takes the ButtonDefaults value, while a null border means no
     * border.
     */
    @JvmStatic fun button(
        onClick: () -> Any?, modifier: Modifier?, enabled: Boolean, shape: Shape?, colors: ButtonColors?, elevation: ButtonElevation?,
        border: BorderStroke?, contentPadding: PaddingValues?, content: ComposableLambda, c: Composer, changed: Int, defaults: Int
    ) = c.call {
        Button(
            { onClick() }, modifier ?: Modifier, defaults and 4 != 0 || enabled, shape ?: ButtonDefaults.shape,
            colors ?: ButtonDefaults.buttonColors(), elevation ?: ButtonDefaults.buttonElevation(), border,
            contentPadding ?: ButtonDefaults.ContentPadding, content = content.lambda<@Composable RowScope.() -> Unit>()
        )
    }
}

object Surfaces {
    /**
     * contentColor carries a Color's packed value as a Long, which toULong turns back into a
     * Color. Bit 8 of defaults replaces it with contentColorFor(color). A null shape becomes
     * RectangleShape, and both elevations are taken as dp.
     */
    @JvmStatic fun surface(
        modifier: Modifier, shape: Shape?, color: Color, contentColor: Long, tonalElevation: Float, shadowElevation: Float,
        content: ComposableLambda, c: Composer, changed: Int, defaults: Int
    ) = c.call {
        Surface(
            modifier, shape ?: RectangleShape, color, if (defaults and 8 != 0) contentColorFor(color) else Color(contentColor.toULong()),
            tonalElevation.dp, shadowElevation.dp, content = content as @Composable () -> Unit
        )
    }
}

object SelectionSupport {
    @JvmStatic fun container(modifier: Modifier?, content: ComposableLambda, c: Composer, changed: Int) =
        c.call { SelectionContainer(modifier ?: Modifier, content as @Composable () -> Unit) }
}

object UiSupport {
    /**
     * A null slot becomes ComposeUtils.EmptyContentBlock, so Scaffold always gets a content
     * lambda.
     */
    private fun ComposableLambda?.slot() = (this ?: ComposeUtils.EmptyContentBlock) as @Composable () -> Unit

    /** material3 Scaffold; bits of defaults mark the defaulted parameters (modifier 0, ..., contentColor 7). */
    @JvmStatic fun scaffold(
        modifier: Modifier?, topBar: ComposableLambda?, bottomBar: ComposableLambda?, snackbarHost: ComposableLambda?,
        fab: ComposableLambda?, fabPosition: Int, containerColor: Long, contentColor: Long, insets: WindowInsets,
        content: ComposableLambda, c: Composer, changed: Int, defaults: Int
    ) = c.call {
        // container is worked out first because the default content color depends on it: bit 128
        // picks contentColorFor(container), whether or not bit 64 chose the background.
        val container = if (defaults and 64 != 0) MaterialTheme.colorScheme.background else Color(containerColor.toULong())
        // Without bit 32, fabPosition indexes the list: 0 gives Start, 1 Center, 2 End and 3
        // EndOverlay. Any other index throws IndexOutOfBoundsException.
        Scaffold(
            modifier ?: Modifier, topBar.slot(), bottomBar.slot(), snackbarHost.slot(), fab.slot(),
            if (defaults and 32 != 0) FabPosition.End else listOf(FabPosition.Start, FabPosition.Center, FabPosition.End, FabPosition.EndOverlay)[fabPosition],
            container, if (defaults and 128 != 0) contentColorFor(container) else Color(contentColor.toULong()), insets,
            content.lambda<@Composable (PaddingValues) -> Unit>()
        )
    }
    /**
     * Both Longs hold two Float bit patterns, high half first. offset gives left and top, and size
     * gives width and height, so right is x plus width and bottom is y plus height.
     */
    @JvmStatic fun boundsFrom(offset: Long, size: Long): Bounds {
        val x = Float.fromBits((offset shr 32).toInt())
        val y = Float.fromBits(offset.toInt())
        return Bounds(x, y, x + Float.fromBits((size shr 32).toInt()), y + Float.fromBits(size.toInt()))
    }
    /**
     * end is masked so that a negative end cannot overwrite start's half. For example,
     * packRange(3, 7) holds 3 in the high half and 7 in the low half.
     */
    @JvmStatic fun packRange(start: Int, end: Int) = (start.toLong() shl 32) or (end.toLong() and 0xffffffffL)
}

object ModifierSupport {
    /**
     * An untracked ComposableLambda around EmptyContentLambda, used for a slot with nothing to
     * show.
     */
    @JvmField val DefaultContent: ComposableLambda = composableLambdaInstance(-1571120049, false, EmptyContentLambda())
    @JvmField val ViewModelKey = ExtrasKey(2.toByte())
    /**
     * As with Buttons.button, bit 4 of defaults makes the click enabled whatever enabled says.
     */
    @JvmStatic fun clickable(
        modifier: Modifier, source: MutableInteractionSource?, indication: Indication?, enabled: Boolean, label: String?,
        onClick: () -> Any?, defaults: Int
    ) = modifier.clickable(source, indication, defaults and 4 != 0 || enabled, label) { onClick() }
}

object Defaults {
    @JvmField val VerticalCenter: Arrangement.Vertical = Arrangement.Center
    /**
     * Wraps ContentLambda(1), which shows the text "Retry".
     */
    @JvmField val RetryButtonContent: ComposableLambda = composableLambdaInstance(1296434562, false, ContentLambda(1))
    /**
     * Null pairs are dropped before the Bundle is built.
     */
    @JvmStatic fun bundleOf(pairs: Array<Pair<String, Any?>?>) = androidx.core.os.bundleOf(*pairs.filterNotNull().toTypedArray())
}

/** The empty composable content `{}`. */
class EmptyContentLambda : (Composer, Int) -> Unit {
    override fun invoke(c: Composer, changed: Int) {
        // When the low two bits of changed equal 2 and the composer is skipping, the group is
        // skipped; in every case nothing is emitted.
        if (changed and 3 == 2 && c.skipping) c.skipToGroupEnd()
    }
}

/** Singleton content lambdas of one scope argument: kind 1 is the retry button's label, the others are empty. */
class ContentLambda(private val kind: Byte) : (Any?, Composer, Int) -> Unit {
    override fun invoke(scope: Any?, c: Composer, changed: Int) =
        if (kind.toInt() == 1) c.call { Text("Retry") } else EmptyContentLambda().invoke(c, changed)
}

/** Kind 3: DocumentScreen's restart block. Kind 6: AlignedBox's measure block (BoxWithConstraints). */
class ComposeCallback(private val a: Any?, private val b: Any?, private val kind: Byte, private val changed: Int = 0) : (Any?, Any?) -> Any? {
    /**
     * The argument order differs from the primary constructor, but both forms store viewModel in a
     * and onBack in b.
     */
    constructor(kind: Byte, changed: Int, viewModel: Any?, onBack: Any?) : this(viewModel, onBack, kind, changed)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // Kind 3 passes the saved changed value with its lowest bit set; every other kind
        // measures.
        if (kind.toInt() == 3) return ComposeUtils.DocumentScreen(a as Controller, b as () -> Any?, p1 as Composer, changed or 1)
        val scope = p1 as SubcomposeMeasureScope
        val constraints = p2 as Constraints
        // The fixed slot id Unit makes each measure pass recompose the same slot instead of adding
        // a new one. The content gets a scope carrying this pass's constraints.
        val measurables = scope.subcompose(Unit) {
            (b as ComposableLambda).invoke(ConstraintsScope(scope, constraints), currentComposer, 0)
        }
        // The stored policy then measures the subcomposed children under the same constraints.
        return with(a as MeasurePolicy) { scope.measure(measurables, constraints) }
    }
}

/**
 * Minimum sizes convert px to dp at the scope's density, and an unbounded maximum becomes
 * Dp.Infinity. At density 2.625, a maximum width of 1080 px is about 411.4 dp. BoxScope's
 * alignment members come from LayoutConstants.boxScope().
 */
private class ConstraintsScope(density: Density, override val constraints: Constraints) : BoxWithConstraintsScope,
    BoxScope by LayoutConstants.boxScope() {
    override val minWidth = with(density) { constraints.minWidth.toDp() }
    override val maxWidth = if (constraints.hasBoundedWidth) with(density) { constraints.maxWidth.toDp() } else Dp.Infinity
    override val minHeight = with(density) { constraints.minHeight.toDp() }
    override val maxHeight = if (constraints.hasBoundedHeight) with(density) { constraints.maxHeight.toDp() } else Dp.Infinity
}

/** Restart blocks: kind 1 ProvideHost, kind 12 SubcomposeHostWithState. */
class GroupRestart(private val a: Any?, private val b: Any?, private val content: Any?, private val changed: Int, private val kind: Byte) :
    (Composer, Int) -> Unit {
    /**
     * Kind 1 restarts ProvideHost, and any other kind restarts SubcomposeHostWithState. Either way
     * the saved changed value goes in with its lowest bit set.
     */
    override fun invoke(c: Composer, ignored: Int) = if (kind.toInt() == 1) {
        ComposeUtils.ProvideHost(a as Modifier?, b as ProvidableCompositionLocal<Any?>, content as ComposableLambda, c, changed or 1)
    } else {
        ComposeUtils.SubcomposeHostWithState(a as SubcomposeLayoutState, b as Modifier?, content as (Any?, Any?) -> Any?, c, changed or 1)
    }
}

class SubcomposeRestart(private val modifier: Modifier?, private val measure: (Any?, Any?) -> Any?, private val changed: Int, private val defaults: Int) :
    (Composer, Int) -> Unit {
    /**
     * The same restart pattern for SubcomposeHost, with defaults passed on unchanged.
     */
    override fun invoke(c: Composer, ignored: Int) = ComposeUtils.SubcomposeHost(modifier, measure, c, changed or 1, defaults)
}

/** Kind 19: the subcompose side effect that recomposes the slots with the new measure block. */
class StateCallback(private val state: SubcomposeLayoutState, private val kind: Byte) : () -> Any? {
    override fun invoke() = LayoutConstants.forceRecompose(state)
}

/** Kind 11: disposes the remembered host when it leaves the composition. */
class DisposeCallback(private val host: ContentHost, private val kind: Byte) : (Any?) -> Any? {
    /**
     * onDispose registers host.dispose, which runs when the effect leaves the composition or its
     * key changes.
     */
    override fun invoke(scope: Any?) = (scope as DisposableEffectScope).onDispose { host.dispose() }
}

/** The host ProvideHost hands down: shows its default content after the given content until disposed. */
class ContentHost(@JvmField val defaultContent: ComposableLambda) {
    @JvmField var active = true
    fun dispose() { active = false }
    fun content(modifier: Modifier?, holder: MutableState<Any?>, content: ComposableLambda, c: Composer) = c.call {
        Box(modifier ?: Modifier) {
            (content as @Composable () -> Unit)()
            if (active) ((holder.value ?: defaultContent) as @Composable () -> Unit)()
        }
    }
}

// Modifier elements of the helper modifiers: the key-event ones and the test tag hand on to the real modifiers.
class DefaultModifierElement : Modifier.Element
class CallbackElement(@JvmField val callback: (Any?) -> Any?) : Modifier.Element
/**
 * callback must return a Boolean, and true marks the key event as consumed. The element delegates
 * everything to the onKeyEvent modifier.
 */
class EventElement(callback: (Any?) -> Any?) : Modifier by Modifier.onKeyEvent({ callback(it) as Boolean })
/**
 * This version receives the key event before the focused child does.
 */
class PreviewEventElement(callback: (Any?) -> Any?) : Modifier by Modifier.onPreviewKeyEvent({ callback(it) as Boolean })
class PropertiesSpec(@JvmField val properties: Map<String, Any?>)
class PropertiesElement(@JvmField val properties: PropertiesSpec) : Modifier.Element
class TagElement(tag: String) : Modifier by Modifier.testTag(tag)
class InputHandlersElement(
    @JvmField val target: InputTarget, @JvmField val onEvent: (Any?) -> Any?, @JvmField val request: InputRequest, @JvmField val onResult: (Any?) -> Any?
) : Modifier.Element

// The text input session copy: a view's input method manager, the edited text and the session body.
open class ViewHandler(@JvmField val view: View, private val kind: Byte) {
    /**
     * restartInput makes the IME ask for a new connection, so it picks up text changed outside it.
     */
    fun restartInput() = (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).restartInput(view)
}
class ViewHandlerApi34(view: View, kind: Byte) : ViewHandler(view, kind)
/**
 * The text is held in snapshot state, so SessionBlock's snapshotFlow sees each change.
 */
class InputState(text: String) { @JvmField val text = androidx.compose.runtime.mutableStateOf(text) }

/** Shows the keyboard and hands the IME a connection that edits state; edits go to onValue, the IME action to onDone. */
class SessionBlock(
    private val layout: TextLayoutResult, private val state: InputState, private val session: InputSession, private val handler: ViewHandler,
    private val host: PlatformTextInputSession, private val config: ImeOptions, private val onValue: (Any?) -> Any?, private val onDone: () -> Any?,
    private val controller: SoftwareKeyboardController, private val onResult: (Any?) -> Any?, continuation: Continuation<*>?
) : suspend (CoroutineScope) -> Nothing {
    override suspend fun invoke(scope: CoroutineScope): Nothing {
        // Started undispatched so the watcher subscribes before startInputMethod suspends. Input
        // is restarted only when the state's text differs from editable, so text written back by
        // the connection's own edits causes no restart.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            snapshotFlow { state.text.value }.collect { if (it != editable.toString()) handler.restartInput() }
        }
        // The keyboard is asked to show before the session starts.
        controller.show()
        // startInputMethod suspends until the session is cancelled, so invoke never returns
        // normally. The factory runs for each connection the IME asks for and refills editable
        // from the state each time.
        host.startInputMethod { info ->
            info.inputType = if (config.singleLine) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            info.imeOptions = if (config.imeAction == ImeAction.Search) EditorInfo.IME_ACTION_SEARCH else EditorInfo.IME_ACTION_DONE
            editable.replace(0, editable.length, state.text.value)
            // Each new connection is also handed to onResult.
            Connection().also { onResult(it) }
        }
    }

    /**
     * One buffer is shared by every Connection, and the base class edits it through getEditable.
     */
    private val editable = SpannableStringBuilder()

    /**
     * fullEditor is true, so the base class treats the shared editable as a full text editor.
     */
    private inner class Connection : BaseInputConnection(host.view, true) {
        override fun getEditable() = this@SessionBlock.editable
        // Runs after the base edit: it copies editable into the state, hands the new text to
        // onValue, and returns the base result unchanged.
        private fun sync(done: Boolean) = done.also { state.text.value = editable.toString(); onValue(state.text.value) }
        override fun commitText(text: CharSequence?, position: Int) = sync(super.commitText(text, position))
        override fun setComposingText(text: CharSequence?, position: Int) = sync(super.setComposingText(text, position))
        override fun deleteSurroundingText(before: Int, after: Int) = sync(super.deleteSurroundingText(before, after))
        // Every editor action, whatever its actionCode, calls onDone and reports the action as
        // handled.
        override fun performEditorAction(actionCode: Int) = true.also { onDone() }
    }
}

// LayoutCoordinates with offsets packed in a Long: x float bits high, y low.
private fun Long.offset() = Offset(Float.fromBits((this shr 32).toInt()), Float.fromBits(toInt()))
/**
 * y is masked so its sign bit stays out of x's half.
 */
private fun Offset.packed() = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
fun LayoutCoordinates.isAttached() = isAttached
/**
 * Each converter unpacks the offset, converts it through LayoutCoordinates, and packs the result
 * the same way.
 */
fun LayoutCoordinates.toRoot(offset: Long) = localToRoot(offset.offset()).packed()
fun LayoutCoordinates.toWindow(offset: Long) = localToWindow(offset.offset()).packed()
fun LayoutCoordinates.fromWindow(offset: Long) = windowToLocal(offset.offset()).packed()
fun LayoutCoordinates.positionOf(source: LayoutCoordinates, offset: Long) = localPositionOf(source, offset.offset()).packed()
fun Measurable.parentData() = parentData

// Text layout lookups used by the magnifier copy.
val TextLayoutResult.multiLine: MultiParagraph get() = multiParagraph
fun TextLayoutResult.lineStart(line: Int) = getLineStart(line)
fun TextLayoutResult.lineLeft(line: Int) = getLineLeft(line)
fun TextLayoutResult.lineRight(line: Int) = getLineRight(line)
fun MultiParagraph.lineForOffset(offset: Int) = getLineForOffset(offset)
/**
 * visibleEnd set to true leaves trailing whitespace out of the line's end.
 */
fun MultiParagraph.lineEnd(line: Int, visibleEnd: Boolean) = getLineEnd(line, visibleEnd)
fun MultiParagraph.lineTop(line: Int) = getLineTop(line)
fun MultiParagraph.lineBottom(line: Int) = getLineBottom(line)
object TextRanges {
    const val Zero = 0L
    // A range is collapsed when both halves are equal: packRange(4, 4) is collapsed, packRange(4,
    // 9) is not, and Zero is collapsed at 0.
    @JvmStatic fun isCollapsed(range: Long) = (range shr 32).toInt() == range.toInt()
}
object Ranges {
    /**
     * coerceIn throws IllegalArgumentException when min is greater than max.
     */
    @JvmStatic fun coerceInt(value: Int, min: Int, max: Int) = value.coerceIn(min, max)
    @JvmStatic fun coerceFloat(value: Float, min: Float, max: Float) = value.coerceIn(min, max)
}
class PointerPosition(@JvmField val offset: Long)
class SelectionAnchor(@JvmField val offset: Int, @JvmField val selectableId: Long)

/** The selection state the magnifier reads: registered text selectables, the container and the drag position. */
class SelectionController(@JvmField var containerCoordinates: LayoutCoordinates?, @JvmField val dragPosition: State<PointerPosition>) {
    @JvmField val selectables = HashMap<Long, Selectable>()
    /**
     * Returns null for an id that no selectable was registered under.
     */
    fun selectableFor(anchor: SelectionAnchor) = selectables[anchor.selectableId]

    /**
     * coordinates is invoked on each call, so it gives the layout's current position or null.
     * lastOffset gives 0 for a layout with no lines.
     */
    class Selectable(@JvmField val provider: LayoutProvider, private val coordinates: () -> LayoutCoordinates?) {
        fun coordinates() = coordinates.invoke()
        /** The offset after the last visible character. */
        fun lastOffset(layout: TextLayoutResult) = if (layout.lineCount == 0) 0 else layout.getLineEnd(layout.lineCount - 1, true)
    }
    /**
     * The layout is read on each call and is null when none is available.
     */
    class LayoutProvider(private val layout: () -> TextLayoutResult?) { fun current() = layout() }
}

// Density with a font scale converter (Density(context)).
class ScaledDensity(override val density: Float, override val fontScale: Float, private val converter: FontScaleConverter) : Density {
    override fun Dp.toSp(): TextUnit = converter.convertDpToSp(value).sp
    override fun TextUnit.toDp(): Dp = converter.convertSpToDp(value).dp
}
/**
 * Example at fontScale 1.5: 14 sp becomes 21 dp, and 21 dp becomes 14 sp. A zero scale maps every
 * dp to 0 sp instead of dividing by zero.
 */
class LinearFontScaleMapping(private val fontScale: Float) : FontScaleConverter {
    override fun convertSpToDp(sp: Float) = sp * fontScale
    override fun convertDpToSp(dp: Float) = if (fontScale == 0f) 0f else dp / fontScale
}
object FontScaleMappings { @JvmStatic fun forScale(fontScale: Float) = FontScaleConverterFactory.forScale(fontScale) }

// View-model creation extras and the saved-state-handle copy's types.
open class ExtrasMap {
    /**
     * Insertion-ordered; get looks keys up in this map, and subclasses may override it.
     */
    @JvmField val map = LinkedHashMap<Any?, Any?>()
    open operator fun get(key: ExtrasKey): Any? = map[key]
}
/**
 * ExtrasKey does not override equals, so a lookup finds a value only with the very instance it was
 * stored under, such as ModifierSupport.ViewModelKey.
 */
class ExtrasKey(@JvmField val kind: Byte)
fun SavedStateRegistryOwner.registry() = savedStateRegistry
fun SavedStateRegistry.providerFor(key: String) = getSavedStateProvider(key)
fun ViewModelStoreOwner.store() = viewModelStore
/**
 * Owners without a default factory get CreationExtras.Empty.
 */
fun ViewModelStoreOwner.defaultExtras() = (this as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras ?: CreationExtras.Empty
/**
 * The store keeps one ViewModel per key, so the same key returns the same instance.
 */
fun ViewModelProvider.get(type: KClass<*>, key: String): ViewModel = get(key, type as KClass<ViewModel>)
/**
 * Tags live in the ViewModel's closeables: setTag needs an AutoCloseable, which is closed when the
 * ViewModel is cleared, and getTag gives null for an unknown key.
 */
fun ViewModel.getTag(key: String): Any? = getCloseable<AutoCloseable>(key)
fun ViewModel.setTag(key: String, value: Any?) = addCloseable(key, value as AutoCloseable)
/**
 * Returns the same map, not a copy, so later writes to it show through.
 */
object MapSupport { @JvmStatic fun build(map: MutableMap<String, Any?>): Map<String, Any?> = map }

/** Restores the saved handles of one registry; registered under "androidx.lifecycle.internal.SavedStateHandlesProvider". */
class HandlesProvider(private val registry: SavedStateRegistry, private val owner: ViewModelStoreOwner) : SavedStateRegistry.SavedStateProvider {
    @JvmField var restoredState: android.os.Bundle? = null
    private var restored = false

    /**
     * Runs at most once between saves. The registry hands out a restored bundle only once, so a
     * second consume would get nothing.
     */
    fun performRestore() {
        if (restored) return
        val saved = registry.consumeRestoredStateForKey("androidx.lifecycle.internal.SavedStateHandlesProvider")
        // Earlier restored values are kept, and the registry's values, put in last, win on any
        // shared key.
        restoredState = android.os.Bundle().apply { restoredState?.let { putAll(it) }; saved?.let { putAll(it) } }
        restored = true
    }

    /**
     * restoredState is copied first, so handles not created since the restore keep their saved
     * values. Each live handle then overwrites its own key.
     */
    override fun saveState() = android.os.Bundle().apply {
        restoredState?.let { putAll(it) }
        // Each handle is saved as a flat bundle of its values, the form createSavedStateHandle restores.
        ComposeUtils.handlesViewModel(owner).handles.forEach { (key, handle) ->
            putBundle(key, androidx.core.os.bundleOf(*handle.keys().map { it to handle.get<Any?>(it) }.toTypedArray()))
        }
        // Clearing the flag lets the next performRestore read the registry again.
        restored = false
    }
}
/**
 * Holds one SavedStateHandle per key, and saveState writes each one under that same key.
 */
class HandlesViewModel : ViewModel() { @JvmField val handles = HashMap<String, SavedStateHandle>() }
class HandlesFactory : ViewModelProvider.Factory {
    /**
     * Whatever modelClass is asked for, this factory builds a HandlesViewModel, so it serves only
     * that class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T = HandlesViewModel() as T
}
