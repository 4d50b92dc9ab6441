/*
 * Holds the shared constants and static helpers behind a Compose document viewer, along with the
 * layout, text-input, geometry and view-model plumbing it relies on. DocumentScreen collects a
 * view model's state and hands it to DocumentScaffold. DocumentBody and DocumentTopBar then render
 * the same DocumentState kinds: null, loading, loaded and error. Every composable here follows one
 * pattern: open a restart group, fold each parameter's change report into a dirty word, skip when
 * nothing changed, cache objects through rememberedValue and updateRememberedValue, and finally
 * register an update block so the group can be re-run alone. The non-UI helpers pack two floats
 * into one Long (x in the high 32 bits, y in the low 32 bits), validate index arguments, and
 * create per-owner SavedStateHandle and coroutine-scope objects.
 */
@file:OptIn(androidx.compose.runtime.InternalComposeApi::class)

package unnamed

import android.content.Context
import android.os.Build
import android.os.Bundle

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.AnimationVector3D
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.colorspace.WhitePoint
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LayoutIdParentData
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.SubcomposeLayoutState
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistryOwner
import com.example.research.R

import java.util.Arrays
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Abstract and with nothing outside its companion, so every member is reached statically; JvmField
 * and JvmStatic expose them to Java callers as plain static fields and methods.
 */
abstract class ComposeUtils {
    companion object {
        /**
         * Lowercase nibble-to-character table read by toHexString, so hex output uses a–f; index
         * 10 gives 'a' and index 15 gives 'f'.
         */
        @JvmField
        val HexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

        /**
         * One shared instance per dimension from 1 to 4 with every component at positive infinity;
         * the NegativeInfinite set below mirrors this with negative infinity.
         */
        @JvmField
        val InfiniteVector1 = AnimationVector1D(Float.POSITIVE_INFINITY)

        @JvmField
        val InfiniteVector2 = AnimationVector2D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

        @JvmField
        val InfiniteVector3 = AnimationVector3D(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)

        @JvmField
        val InfiniteVector4 = AnimationVector4D(
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY
        )

        @JvmField
        val NegativeInfiniteVector1 = AnimationVector1D(Float.NEGATIVE_INFINITY)

        @JvmField
        val NegativeInfiniteVector2 = AnimationVector2D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

        @JvmField
        val NegativeInfiniteVector3 = AnimationVector3D(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY)

        @JvmField
        val NegativeInfiniteVector4 = AnimationVector4D(
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY
        )

        @JvmField
        val ResumeToken = TokenSymbol("RESUME_TOKEN", 5.toByte())

        /**
         * The three content blocks are each created once with a fixed key and with tracked set to
         * false, and every caller shares the same instance.
         */
        @JvmField
        val EmptyContentBlock = composableLambdaInstance(-1571120048, false, EmptyContentLambda())

        @JvmField
        val PrimaryContentBlock = composableLambdaInstance(-1455401925, false, ContentLambda(0.toByte()))

        @JvmField
        val SecondaryContentBlock = composableLambdaInstance(327938172, false, ContentLambda(2.toByte()))

        @JvmField
        val Marker = MarkerObject(19.toByte())

        @JvmField
        val PrimaryColor = ColorRole.Primary

        @JvmField
        val OnSurfaceColor = ColorRole.OnSurface

        @JvmField
        val OnSurfaceAlpha = 0.1F

        @JvmField
        val OnSurfaceVariantColor = ColorRole.OnSurfaceVariant

        @JvmField
        val DisabledAlpha = 0.38F

        @JvmField
        val FullAlpha = 1.0F

        @JvmField
        val OnPrimaryColor = ColorRole.OnPrimary

        /**
         * CIE chromaticity coordinates (x, y) of the standard illuminants C, D50, D60 and D65.
         */
        @JvmField
        val IlluminantC = WhitePoint(0.31006F, 0.31616F)

        @JvmField
        val IlluminantD50 = WhitePoint(0.34567F, 0.3585F)

        @JvmField
        val IlluminantD60 = WhitePoint(0.32168F, 0.33767F)

        @JvmField
        val IlluminantD65 = WhitePoint(0.31271F, 0.32902F)

        /**
         * D50 white point as XYZ tristimulus values, with Y normalized to 1.0.
         */
        @JvmField
        val IlluminantD50Xyz = floatArrayOf(0.964212F, 1.0F, 0.825188F)

        /**
         * Zero-length array that any code needing an empty stack trace can share instead of
         * allocating its own.
         */
        @JvmField
        val EmptyStackTrace = arrayOfNulls<StackTraceElement>(0)

        @JvmField
        val DefaultFactory = FactoryLambda(16.toByte())

        @JvmField
        val DefaultAction = ActionLambda(2.toByte())

        /**
         * This and the next two keys are lookups into ExtrasMap made by createSavedStateHandle. A
         * missing registry-owner or store-owner entry throws there, while DefaultArgsKey may be
         * absent.
         */
        @JvmField
        val SavedStateRegistryOwnerKey = ExtrasKey(29.toByte())

        @JvmField
        val ViewModelStoreOwnerKey = ExtrasKey(0.toByte())

        @JvmField
        val DefaultArgsKey = ExtrasKey(1.toByte())

        /**
         * Left and top start at positive infinity and right and bottom at negative infinity.
         * Taking a min over lefts and tops and a max over rights and bottoms, starting from this
         * value, therefore yields the edges of the first real rectangle folded in.
         */
        @JvmField
        val InvertedInfiniteBounds = Bounds(
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY,
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY
        )

        @JvmField
        val FullCornerShape = ShapeToken.CornerFull

        @JvmField
        val SmallSpacing = 8.0F

        @JvmField
        val LargeSpacing = 24.0F

        @JvmField
        val AuxiliaryKey = ExtrasKey(8.toByte())

        @JvmField
        val SharedLock = Any()

        /**
         * Used only for its identity as the monitor in viewModelScope, so two threads asking for
         * the same view model's scope at once cannot create two scopes.
         */
        @JvmField
        val ViewModelScopeLock = ExtrasKey(10.toByte())

        /**
         * Returns a new DefaultModifierElement on each call rather than a cached one.
         */
        @JvmStatic
        fun createDefaultModifier(): Modifier {
            return DefaultModifierElement()
        }

        /**
         * Packs every argument, plus a trailing null, into one SessionBlock and runs it through
         * RuntimeSupport.runInNewScope. The Nothing return type means this suspend call can end
         * only by throwing, which includes cancellation.
         */
        @JvmStatic
        suspend fun runInputSession(
            host: PlatformTextInputSession,
            state: InputState,
            session: InputSession,
            config: ImeOptions,
            onValue: (Any?) -> Any?,
            onDone: () -> Any?,
            handler: ViewHandler,
            layout: TextLayoutResult,
            controller: SoftwareKeyboardController,
            onResult: (Any?) -> Any?
        ): Nothing {
            return RuntimeSupport.runInNewScope(
                SessionBlock(layout, state, session, handler, host, config, onValue, onDone, controller, onResult, null)
            )
        }

        /**
         * Same session as runInputSession, except that it builds the view handler itself from the
         * host's view instead of taking one from the caller.
         */
        @JvmStatic
        suspend fun startInputSession(
            host: PlatformTextInputSession,
            state: InputState,
            session: InputSession,
            config: ImeOptions,
            onValue: (Any?) -> Any?,
            onDone: () -> Any?,
            layout: TextLayoutResult,
            controller: SoftwareKeyboardController,
            onResult: (Any?) -> Any?
        ): Nothing {
            val view = host.view
            // From API 34 (UPSIDE_DOWN_CAKE) onward the ViewHandlerApi34 subtype is used; earlier
            // devices get the base ViewHandler. Both receive the same view and tag byte.
            val handler: ViewHandler =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ViewHandlerApi34(view, 6.toByte()) else ViewHandler(view, 6.toByte())
            runInputSession(host, state, session, config, onValue, onDone, handler, layout, controller, onResult)
        }

        @JvmStatic
        fun withInputHandlers(
            modifier: Modifier,
            target: InputTarget,
            onEvent: (Any?) -> Any?,
            request: InputRequest,
            onResult: (Any?) -> Any?
        ): Modifier {
            // Appended after the receiver's elements, so the input handlers run in the chain
            // position that follows whatever the caller already attached.
            return modifier.then(InputHandlersElement(target, onEvent, request, onResult))
        }

        /**
         * Formats the value as unsigned lowercase hex without leading zeros. Negative input keeps
         * its two's-complement bits, so -1 gives "ffffffff" and 255 gives "ff".
         */
        @JvmStatic
        fun toHexString(value: Int): String? {
            // Without this early return, zero would have all eight '0' characters stripped by the
            // loop below and would come out as an empty string.
            if (value == 0) {
                return "0"
            }
            val digits = HexDigits
            // Each digit takes a 4-bit nibble from most to least significant. The `and 0xf` mask
            // removes the sign bits that the arithmetic `shr` copies in for negative values.
            val digit1 = digits[value shr 28 and 0xf]
            val digit2 = digits[value shr 24 and 0xf]
            val digit3 = digits[value shr 20 and 0xf]
            val digit4 = digits[value shr 16 and 0xf]
            val digit5 = digits[value shr 12 and 0xf]
            val digit6 = digits[value shr 8 and 0xf]
            val digit7 = digits[value shr 4 and 0xf]
            val digit8 = digits[value and 0xf]
            val chars = CharArray(8)
            var start = 0
            chars[0] = digit1
            chars[1] = digit2
            chars[2] = digit3
            chars[3] = digit4
            chars[4] = digit5
            chars[5] = digit6
            chars[6] = digit7
            chars[7] = digit8
            // skip leading zeros
            while (start < 8 && chars[start] == '0') {
                start++
            }
            if (start >= 0) {
                if (start <= 8) {
                    // Copies only the significant tail; with start 6 that is 8 - 6 = 2 characters,
                    // "ff".
                    return String(chars, start, 8 - start)
                }
                throw IllegalArgumentException("startIndex: $start > endIndex: 8")
            }
            throw IndexOutOfBoundsException("startIndex: $start, endIndex: 8, size: 8")
        }

        /**
         * Maps a rectangle from source's space into target's space through window coordinates. It
         * returns Bounds.Zero whenever either layout is detached.
         */
        @JvmStatic
        fun translateBounds(bounds: Bounds, source: LayoutCoordinates, target: LayoutCoordinates): Bounds {
            if (source.isAttached() && target.isAttached()) {
                val topLeft = bounds.topLeft()
                // Only the top-left corner is transformed, and the original size is reused. Any
                // scaling or rotation between the two layouts is therefore not reflected in the
                // result.
                return UiSupport.boundsFrom(
                    target.fromWindow(ComposeSupport.rootOf(source).toWindow(topLeft)),
                    bounds.size()
                )
            }
            return Bounds.Zero
        }

        /**
         * Converts the layout's own bounds to root coordinates by mapping its top-left and
         * bottom-right corners separately through toRoot and rebuilding a rectangle from them.
         */
        @JvmStatic
        fun rootBounds(coordinates: LayoutCoordinates): Bounds {
            val bounds = ComposeSupport.boundsOf(coordinates, true)
            val topLeft = coordinates.toRoot(bounds.topLeft())
            val right = bounds.right
            val bottom = bounds.bottom
            // Packs right into the high 32 bits and bottom into the low 32 bits, using raw float
            // bits. Masking the low half with 0xffffffffL stops a negative bottom's sign extension
            // from overwriting the high half.
            val bottomRight = coordinates.toRoot(
                (right.toRawBits().toLong() shl 32) or (bottom.toRawBits().toLong() and 0xffffffffL)
            )
            // Unpacks each corner: the high word is x and the low word is y.
            return Bounds(
                Float.fromBits((topLeft shr 32).toInt()),
                Float.fromBits((topLeft and 0xffffffffL).toInt()),
                Float.fromBits((bottomRight shr 32).toInt()),
                Float.fromBits((bottomRight and 0xffffffffL).toInt())
            )
        }

        @JvmStatic
        fun createFloatAnimatable(initial: Float): Animatable<Float, AnimationVector1D> {
            // 0.01 is the visibility threshold, meaning the animation may treat itself as settled
            // once it is within 0.01 of its target.
            return Animatable(initial, Float.VectorConverter, 0.01F)
        }

        /**
         * Renders one document state. A null or loading state gives an empty full-size box. A
         * loaded state gives a scrollable list of paragraphs whose position survives saving. An
         * error state gives a centered message and a button. Each parameter has a 3-bit slot in
         * the dirty word: 4 means changed and 2 means unchanged. The slots for state, modifier,
         * onBack, onLinkClick and onScroll sit at bits 1, 4, 7, 10 and 13. Bit 2 of defaults marks
         * an omitted modifier, and bit 0x10 marks an omitted onScroll.
         */
        @JvmStatic
        fun DocumentBody(
            state: DocumentState?,
            modifier: Modifier?,
            onBack: (() -> Any?)?,
            onLinkClick: (Any?) -> Any?,
            onScroll: ((Any?, Any?) -> Any?)?,
            composer: Composer,
            changed: Int,
            defaults: Int
        ) {
            composer.startRestartGroup(-719846918)
            // The caller's changed bits are ORed in unmasked, so a caller that already reported 4
            // for state forces recomposition even when composer.changed says the value is equal.
            val stateFlags = changed or (if (composer.changed(state)) 4 else 2)
            val modifierDefaulted = defaults and 2
            val modifierFlags: Int
            var currentModifier: Modifier?
            if (modifierDefaulted != 0) {
                // An omitted modifier fills its slot with 0x30. Its low bit 0x10 matches the
                // unchanged pattern tested below, so a default never blocks skipping.
                modifierFlags = stateFlags or 0x30
                currentModifier = modifier
            } else {
                currentModifier = modifier
                modifierFlags = stateFlags or (if (composer.changed(modifier)) 32 else 16)
            }
            // Both callback slots compare by instance identity, so a new lambda object counts as
            // changed even if it does the same thing.
            val callbackFlags = modifierFlags or (if (composer.changedInstance(onBack)) 256 else 128) or
                    (if (composer.changedInstance(onLinkClick)) 2048 else 1024)
            val scrollDefaulted = defaults and 0x10
            val dirty: Int
            var currentOnScroll: ((Any?, Any?) -> Any?)?
            if (scrollDefaulted != 0) {
                // An omitted onScroll fills its slot with 0x6000, whose 0x2000 bit matches the
                // unchanged pattern in the skip test.
                dirty = callbackFlags or 0x6000
                currentOnScroll = onScroll
            } else {
                currentOnScroll = onScroll
                dirty = callbackFlags or (if (composer.changedInstance(onScroll)) 16384 else 8192)
            }
            // 0x2493 keeps bit 0 and the low bit of each of the five slots. The body is skipped
            // only when this masked value equals 0x2492 = 2|16|128|1024|8192, meaning every slot
            // reported unchanged, and bit 0 is clear.
            if (composer.shouldExecute(dirty and 1, (dirty and 0x2493) != 9362)) {
                val emptyModifier: Modifier = EmptyModifierChain.Instance
                // Defaults are applied only when the body runs; on the skip path the caller's
                // values stay as they were for the restart block.
                if (modifierDefaulted != 0) {
                    currentModifier = emptyModifier
                }
                if (scrollDefaulted != 0) {
                    currentOnScroll = null
                }
                // Null and loading both draw the same empty full-size box, but each sits in its
                // own replace group so switching between them changes group identity.
                if (state == null) {
                    composer.startReplaceGroup(-180860438)
                    BoxSupport.emptyBox(currentModifier!!.then(SizeModifiers.FillMaxSize), composer, 0)
                    composer.end(false)
                } else if (state is DocumentLoading) {
                    composer.startReplaceGroup(-187527670)
                    BoxSupport.emptyBox(currentModifier!!.then(SizeModifiers.FillMaxSize), composer, 0)
                    composer.end(false)
                } else {
                    val isLoaded = state is DocumentLoaded
                    val empty = ComposerConstants.Empty
                    if (isLoaded) {
                        composer.startReplaceGroup(-187251212)
                        val loaded = state as DocumentLoaded
                        var lines: List<*> = loaded.lines
                        // Combining id and title gives one key that the saved scroll position,
                        // both launched effects and the content lambda all depend on; loading
                        // another document changes it and resets them.
                        val key = "${loaded.id}:${loaded.title}"
                        val indexKeys = arrayOf<Any?>(key)
                        val contentStyle = (composer.consume(TypeScaleLocal.Local) as Typography).contentStyle
                        val colorsLocal = ColorLocals.LocalColors
                        val textStyle = TextStyleSpec.copy(
                            contentStyle, (composer.consume(colorsLocal) as ColorScheme).onBackground, 0L, null, null,
                            0L, 0L, null, LineHeightSpec(LineHeightStyle.Alignment.Center, 17, 0), 15728638
                        )
                        // Whenever initialIndex changes, the init lambda is recreated.
                        // rememberSaveable reruns init only when indexKeys changes, though, so a
                        // new initialIndex for the same key does not move an already saved index.
                        val initialIndex = loaded.initialIndex
                        val initialOffset = loaded.initialOffset
                        val indexChanged = composer.changedInt(initialIndex)
                        var indexInit = composer.rememberedValue()
                        if (indexChanged || indexInit === empty) {
                            indexInit = SaveableInitLambda(initialIndex, 0.toByte())
                            composer.updateRememberedValue(indexInit)
                        }
                        val indexState =
                            StateSupport.rememberSaveable(indexKeys, indexInit as () -> Any?, composer, 0) as MutableIntState
                        // The offset follows the same scheme as the index, with its own remembered
                        // init lambda and the same single key.
                        val offsetKeys = arrayOf<Any?>(key)
                        val offsetChanged = composer.changedInt(initialOffset)
                        var offsetInit = composer.rememberedValue()
                        if (offsetChanged || offsetInit === empty) {
                            offsetInit = SaveableInitLambda(initialOffset, 1.toByte())
                            composer.updateRememberedValue(offsetInit)
                        }
                        val offsetState =
                            StateSupport.rememberSaveable(offsetKeys, offsetInit as () -> Any?, composer, 0) as MutableIntState
                        // The list state is seeded from the current saved index and offset.
                        // ListScrollStates.remember decides whether a later change to those two
                        // values affects an existing list state.
                        val listState = ListScrollStates.remember(indexState.intValue(), offsetState.intValue(), composer, 0)
                        var sizeHolder = composer.rememberedValue()
                        // Starts at PixelSize(0) before the first measurement; the onSizeChanged
                        // callback below replaces it.
                        if (sizeHolder === empty) {
                            sizeHolder = StateSupport.mutableStateOf(PixelSize(0L))
                            composer.updateRememberedValue(sizeHolder)
                        }
                        val viewSize = sizeHolder as MutableState<Any?>
                        // These wrappers always hold the newest callbacks. This lets handlers that
                        // are remembered once still call the caller's current onLinkClick and
                        // onScroll.
                        val linkClickState = StateSupport.rememberUpdated(onLinkClick, composer)
                        val scrollState = StateSupport.rememberUpdated(currentOnScroll, composer)
                        var linkHandler = composer.rememberedValue()
                        // Built once and never rebuilt, because it reads the click callback
                        // through linkClickState rather than capturing it directly.
                        if (linkHandler === empty) {
                            linkHandler = StateLambda(linkClickState, 3.toByte())
                            composer.updateRememberedValue(linkHandler)
                        }
                        val onLink = linkHandler as (Any?) -> Any?
                        val scrollEffectChanged = composer.changed(listState) or composer.changed(indexState) or
                                composer.changed(offsetState) or composer.changed(scrollState)
                        var scrollEffect = composer.rememberedValue()
                        if (scrollEffectChanged || scrollEffect === empty) {
                            scrollEffect = EffectBlock(listState, indexState, offsetState, scrollState, null, 3.toByte())
                            composer.updateRememberedValue(scrollEffect)
                        }
                        // Launched with listState and key as its keys, so it restarts when either
                        // the list state or the document changes.
                        Effects.launched(listState, key, scrollEffect as (Any?, Any?) -> Any?, composer)
                        // Reading the size state during composition subscribes this group to it,
                        // so each new measured size recomposes and restarts the size effect below.
                        val size = viewSize.getValue() as PixelSize
                        val sizeEffectChanged = composer.changed(indexState) or composer.changed(offsetState) or
                                composer.changed(listState)
                        var sizeEffect = composer.rememberedValue()
                        if (sizeEffectChanged || sizeEffect === empty) {
                            sizeEffect = ScrollEffectBlock(indexState, offsetState, listState, viewSize, null, 0.toByte())
                            composer.updateRememberedValue(sizeEffect)
                        }
                        Effects.launched(size, key, sizeEffect as (Any?, Any?) -> Any?, composer)
                        // More than 100 source lines counts as long. This flag, not the merged
                        // block count, selects the rendering branch further down.
                        val isLong = lines.size > 100
                        // A background luminance under 0.5 selects the dark-theme span recoloring
                        // below.
                        val isDark =
                            ComposeSupport.luminance((composer.consume(colorsLocal) as ColorScheme).background) < 0.5F
                        // The displayed list is recomputed only when the lines, the text style or
                        // the dark flag change; otherwise the cached merged or recolored list is
                        // reused.
                        val linesChanged =
                            composer.changed(lines) or composer.changed(textStyle) or composer.changedBoolean(isDark)
                        var displayed = composer.rememberedValue()
                        if (linesChanged || displayed === empty) {
                            // merge consecutive lines into blocks of up to 12 lines
                            if (lines.size > 12) {
                                // The initial capacity of a quarter of the line count is only a
                                // sizing hint; the list grows as needed.
                                val merged = ArrayList<Any?>(lines.size / 4)
                                var next: Int
                                var start = 0
                                while (start < lines.size) {
                                    val builder = StyledTextBuilder()
                                    val links = ArrayList<Any?>()
                                    next = start
                                    while (next < lines.size) {
                                        val line = lines[next] as Paragraph
                                        // Each indent level becomes one em space inside the text
                                        // itself, because the merged paragraph is given indent 0.
                                        val indent = line.indent
                                        for (n in 0 until indent) {
                                            builder.appendChar('\u2003')
                                        }
                                        val buffer = builder.buffer
                                        // The offset is taken after the indent and before the
                                        // line's text, so this line's link ranges shift past every
                                        // earlier line, its newline and its own indent. For
                                        // example, after "ab" plus "\n" and then one em space, the
                                        // offset is 4, so a link at 0..2 becomes 4..6.
                                        val offset = buffer.length
                                        builder.appendText(line.text)
                                        for (item in line.links as List<*>) {
                                            val link = item as SpanRange
                                            val linkStart = link.start + offset
                                            val linkEnd = link.end + offset
                                            val target = link.target
                                            links.add(SpanRange(linkStart, linkEnd, target))
                                        }
                                        next++
                                        val more = next < lines.size && next - start < 12 && buffer.length < 1500
                                        if (more) {
                                            builder.appendChar('\n')
                                        }
                                        if (!more) {
                                            break
                                        }
                                    }
                                    // The merged paragraph takes only the first line's emphasized
                                    // flag; a later line's flag within the same block is dropped.
                                    merged.add(Paragraph(builder.build(), 0, links, (lines[start] as Paragraph).emphasized))
                                    start = next
                                }
                                // Lists of 12 or fewer lines skip merging and keep their original
                                // paragraphs and indents.
                                lines = merged
                            }
                            if (isDark) {
                                // swap span colors that have a dark-theme replacement
                                val recolored = ArrayList<Any?>(CollectionSupport.sizeOrDefault(lines, 10))
                                for (item in lines) {
                                    val line = item as Paragraph
                                    var text = line.text
                                    // Maps theme colors to their dark replacements; a span's
                                    // foreground color is looked up by value.
                                    val replacements = RichTextParser.namedColorPairs
                                    val spans = text.spans
                                    val none: Collection<*> = EmptyListRef.Instance
                                    val spanCollection: Collection<*> = if (spans == null) none else spans
                                    run recolor@{
                                        // This first pass only checks whether any span color has a
                                        // replacement. If none does, or the text has no spans, the
                                        // `recolor` label is returned to and the text is kept
                                        // unchanged.
                                        if (!spanCollection.isEmpty()) {
                                            val iterator = spanCollection.iterator()
                                            var color: Long
                                            do {
                                                if (!iterator.hasNext()) {
                                                    return@recolor
                                                }
                                                color = ((iterator.next() as StyleRange).item as SpanStyleSpec).foreground.color()
                                            } while (!replacements.containsKey(Color(color)))
                                            // The plain string is copied unchanged; only the span
                                            // styles are rebuilt.
                                            val plain = text.text
                                            val builder = StringBuilder(16)
                                            val ranges = ArrayList<Any?>()
                                            builder.append(plain)
                                            for (spanItem in if (spans == null) none else spans) {
                                                val range = spanItem as StyleRange
                                                var style = range.item as SpanStyleSpec
                                                val styleColor = style.foreground.color()
                                                val replacement = replacements[Color(styleColor)] as Color?
                                                if (replacement != null) {
                                                    // Only the foreground color is replaced; the rest of
                                                    // the span style is carried over by the copy.
                                                    style = SpanStyleSpec.copy(style, replacement.value, null, 65534)
                                                }
                                                val rangeStart = range.start
                                                val rangeEnd = range.end
                                                ranges.add(StyleRange(style, rangeStart, rangeEnd, 8))
                                            }
                                            // Paragraph styles are carried over with their
                                            // original ranges, after all the span styles.
                                            val paragraphs = text.paragraphs
                                            for (paragraphItem in if (paragraphs == null) none else paragraphs) {
                                                val range = paragraphItem as StyleRange
                                                val paragraph = range.item as ParagraphStyle
                                                val rangeStart = range.start
                                                val rangeEnd = range.end
                                                ranges.add(StyleRange(paragraph, rangeStart, rangeEnd, 8))
                                            }
                                            val result = builder.toString()
                                            val finished = ArrayList<Any?>(ranges.size)
                                            val count = ranges.size
                                            // Each collected range is finalized against the full
                                            // rebuilt text length.
                                            for (n in 0 until count) {
                                                finished.add((ranges[n] as StyleRange).toRange(builder.length))
                                            }
                                            text = StyledText(result, finished)
                                        }
                                    }
                                    val indent = line.indent
                                    val links = line.links
                                    val emphasized = line.emphasized
                                    // The recolored paragraph keeps the source line's indent,
                                    // links and emphasis, so link offsets stay valid because the
                                    // string did not change.
                                    recolored.add(Paragraph(text, indent, links, emphasized))
                                }
                                displayed = recolored
                            } else {
                                displayed = lines
                            }
                            composer.updateRememberedValue(displayed)
                        }
                        val shownLines = displayed as List<*>
                        // The content lambda is remembered under a fixed key, and its inputs
                        // include the list state, shown lines, key, style, long flag and link
                        // handler.
                        val content = LambdaSupport.remember(
                            2057054144,
                            DocumentContent(listState, shownLines, key, textStyle, isLong, onLink),
                            composer
                        )
                        val filledModifier = currentModifier!!.then(SizeModifiers.FillMaxSize)
                        var sizeCallback = composer.rememberedValue()
                        if (sizeCallback === empty) {
                            // Created once; it writes each reported size into viewSize, which
                            // feeds the size-keyed launched effect above.
                            sizeCallback = StateLambda(viewSize, 4.toByte())
                            composer.updateRememberedValue(sizeCallback)
                        }
                        val measuredModifier = Effects.onSizeChanged(filledModifier, sizeCallback as (Any?) -> Any?)
                        // The padding accounts for the host's content insets on the sides selected
                        // by InsetsSides.
                        val insets = InsetsHolder.current(composer).contentInsets
                        val paddedModifier = PaddingModifiers.padding(
                            LayerModifiers.insetsPadding(measuredModifier, InsetsSides(insets, 15)),
                            0.0F, 0.0F, 16.0F, 0.0F, 11
                        )
                        // Long documents call the content directly. Shorter ones are placed inside
                        // SelectionSupport.container first. Both paths pass 48 as the changed
                        // flags.
                        if (isLong) {
                            composer.startReplaceGroup(-181798808)
                            content.invoke(paddedModifier, composer, 48)
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-181728655)
                            SelectionSupport.container(
                                null,
                                LambdaSupport.remember(-82695326, SelectableContent(content, paddedModifier), composer),
                                composer,
                                48
                            )
                            composer.end(false)
                        }
                        composer.end(false)
                    } else {
                        // Any state outside the four known kinds ends here with
                        // NoWhenBranchMatchedException, after its empty group is closed.
                        if (state !is DocumentError) {
                            composer.startReplaceGroup(-283138984)
                            composer.end(false)
                            throw NoWhenBranchMatchedException()
                        }
                        composer.startReplaceGroup(-181565688)
                        // The error view fills the available space with 32 padding on every side,
                        // centered vertically and horizontally in a column.
                        val paddedModifier =
                            PaddingModifiers.paddingAll(currentModifier!!.then(SizeModifiers.FillMaxSize), 32.0F)
                        val horizontal = LayoutConstants.CenterHorizontally
                        val measurePolicy = ColumnPolicies.create(Defaults.VerticalCenter, horizontal, composer, 54)
                        val keyHash = composer.compoundKeyHash.hashCode()
                        val locals = composer.currentLocals()
                        val materialized = Materializer.materialize(composer, paddedModifier)
                        // Emits one layout node: it creates the node while inserting and otherwise
                        // reuses the existing one, then applies the measure policy, locals, key
                        // hash and modifier through setters.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(NodeFactories.LayoutNodeFactory)
                        } else {
                            composer.useNode()
                        }
                        ComposeNodes.set(LayoutConstants.SetMeasurePolicy, composer, measurePolicy)
                        ComposeNodes.set(LayoutConstants.SetLocals, composer, locals)
                        ComposeNodes.set(LayoutConstants.SetKeyHash, composer, keyHash)
                        ComposeNodes.updateKeyHash(composer)
                        ComposeNodes.set(LayoutConstants.SetModifier, composer, materialized)
                        val message = state.message
                        val messageStyle = (composer.consume(TypeScaleLocal.Local) as Typography).messageStyle
                        // The message is drawn in the theme's error color with the typography's
                        // message style.
                        TextViews.text(
                            message, null, (composer.consume(ColorLocals.LocalColors) as ColorScheme).error, 0L, null, 0L,
                            null, 0L, 0, false, 0, 0, messageStyle, composer, 0, 0, 131066
                        )
                        ComposeNodes.spacer(composer, SizeModifiers.height(emptyModifier, 24.0F))
                        val action: () -> Any?
                        if (onBack == null) {
                            composer.startReplaceGroup(-1334507888)
                            var fallback = composer.rememberedValue()
                            if (fallback === empty) {
                                fallback = SimpleLambda(20.toByte())
                                composer.updateRememberedValue(fallback)
                            }
                            action = fallback as () -> Any?
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-458691196)
                            composer.end(false)
                            action = onBack
                        }
                        Buttons.button(
                            action, null, false, null, null, null, null, null, Defaults.RetryButtonContent,
                            composer, 805306368, 510
                        )
                        // The true argument closes the emitted column node; the following false
                        // closes the error replace group.
                        composer.end(true)
                        composer.end(false)
                    }
                }
            } else {
                composer.skipToGroupEnd()
            }
            // The restart block re-invokes this function with the resolved modifier and onScroll,
            // so a restart sees the same defaults this pass applied.
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock =
                    DocumentBodyRestart(state, currentModifier, onBack, onLinkClick, currentOnScroll, changed, defaults)
            }
        }

        /**
         * Collects the view model's state into composition and passes it to DocumentScaffold with
         * link and scroll handlers bound to this view model.
         */
        @JvmStatic
        fun DocumentScreen(viewModel: Controller, onBack: () -> Any?, composer: Composer, changed: Int) {
            composer.startRestartGroup(22647089)
            // viewModel occupies slot bits 1–3 and onBack slot bits 4–6, both compared by
            // instance.
            val dirty = (if (composer.changedInstance(viewModel)) 4 else 2) or changed or
                    (if (composer.changedInstance(onBack)) 32 else 16)
            // The body is skipped only when both slots report unchanged (0x13 masked equals 0x12)
            // and bit 0 is clear.
            if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                val state = RuntimeSupport.collectAsState(viewModel.state, composer, 0).getValue() as DocumentState?
                val viewModelFlags = dirty and 0xe
                // When the viewModel slot says 4, the handler is rebuilt without asking again;
                // otherwise changedInstance decides. Each handler is therefore rebuilt only for a
                // different view model instance.
                val linkChanged = if (viewModelFlags != 4 && !composer.changedInstance(viewModel)) 0 else 1
                var linkHandler = composer.rememberedValue()
                val empty = ComposerConstants.Empty
                if (linkChanged != 0 || linkHandler === empty) {
                    linkHandler = ViewModelLambda(viewModel, 0.toByte())
                    composer.updateRememberedValue(linkHandler)
                }
                val onLink = linkHandler as (Any?) -> Any?
                val scrollChanged = if (viewModelFlags == 4 || composer.changedInstance(viewModel)) 1 else 0
                var scrollHandler = composer.rememberedValue()
                if (scrollChanged != 0 || scrollHandler === empty) {
                    scrollHandler = ViewModelAction(viewModel, 4.toByte())
                    composer.updateRememberedValue(scrollHandler)
                }
                // Masking with 0x70 passes only onBack's slot. onBack is the second parameter of
                // DocumentScaffold too, so its bits stay at the same position.
                DocumentScaffold(state, onBack, onLink, scrollHandler as (Any?, Any?) -> Any?, composer, dirty and 0x70)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ComposeCallback(3.toByte(), changed, viewModel, onBack)
            }
        }

        /**
         * Builds a clickable full-area box that holds a click counter, and inside it a scaffold
         * whose top bar and body both read the same state and callbacks.
         */
        @JvmStatic
        fun DocumentScaffold(
            state: DocumentState?,
            onBack: () -> Any?,
            onLinkClick: (Any?) -> Any?,
            onScroll: (Any?, Any?) -> Any?,
            composer: Composer,
            changed: Int
        ) {
            composer.startRestartGroup(-151971620)
            val dirty = changed or (if (composer.changed(state)) 4 else 2) or
                    (if (composer.changedInstance(onBack)) 32 else 16) or
                    (if (composer.changedInstance(onLinkClick)) 256 else 128) or
                    (if (composer.changedInstance(onScroll)) 2048 else 1024)
            // The four parameter slots sit at bits 1, 4, 7 and 10; the body is skipped only when
            // the mask 0x493 equals 0x492 = 1170.
            if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
                var counterHolder = composer.rememberedValue()
                val empty = ComposerConstants.Empty
                if (counterHolder === empty) {
                    // The counter starts at 0 and lives for as long as this group stays in
                    // composition.
                    counterHolder = mutableIntStateOf(0)
                    composer.updateRememberedValue(counterHolder)
                }
                val counter = counterHolder as MutableIntState
                var sourceHolder = composer.rememberedValue()
                if (sourceHolder === empty) {
                    sourceHolder = MutableInteractionSource()
                    composer.updateRememberedValue(sourceHolder)
                }
                val interactions = sourceHolder as MutableInteractionSource
                var tapHolder = composer.rememberedValue()
                if (tapHolder === empty) {
                    // The click action is built once around the counter state, and the top bar
                    // lambda receives that same counter.
                    tapHolder = CounterAction(counter, 1.toByte())
                    composer.updateRememberedValue(tapHolder)
                }
                val onTap = tapHolder as () -> Any?
                val clickModifier =
                    ModifierSupport.clickable(EmptyModifierChain.Instance, interactions, null, false, null, onTap, 28)
                val boxPolicy = BoxSupport.boxMeasurePolicy(LayoutConstants.Center, false)
                val keyHash = composer.compoundKeyHash.hashCode()
                val locals = composer.currentLocals()
                val materialized = Materializer.materialize(composer, clickModifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(NodeFactories.LayoutNodeFactory)
                } else {
                    composer.useNode()
                }
                ComposeNodes.set(LayoutConstants.SetMeasurePolicy, composer, boxPolicy)
                ComposeNodes.set(LayoutConstants.SetLocals, composer, locals)
                ComposeNodes.set(LayoutConstants.SetKeyHash, composer, keyHash)
                ComposeNodes.updateKeyHash(composer)
                ComposeNodes.set(LayoutConstants.SetModifier, composer, materialized)
                // The top bar content captures state, onBack and the counter; the scaffold body
                // lambda captures state and the three callbacks.
                val topBar = LambdaSupport.remember(913052966, ComposeContent(state, onBack, counter, 4.toByte()), composer)
                val bottom = InsetsHolder.current(composer).bottomInsets
                val top = InsetsHolder.current(composer).topInsets
                // The bottom and top insets of the host are passed in as the scaffold's window
                // insets.
                UiSupport.scaffold(
                    null, topBar, null, null, null, 0, 0L, 0L, InsetsSpec(bottom, top),
                    LambdaSupport.remember(
                        -784134927,
                        ScaffoldContent(state, onBack, onLinkClick, onScroll, 1.toByte()),
                        composer
                    ),
                    composer, 805306416, 253
                )
                // The true argument closes the emitted box node.
                composer.end(true)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ContentRestart(state, onBack, onLinkClick, onScroll, changed)
            }
        }

        /**
         * Draws a full-width surface bar whose title comes from the state. Bit 8 of defaults marks
         * an omitted modifier and bit 0x10 an omitted elevated; the counter occupies the slot at
         * bits 16–17.
         */
        @JvmStatic
        fun DocumentTopBar(
            state: DocumentState?,
            expanded: Boolean,
            onBack: () -> Any?,
            modifier: Modifier?,
            elevated: Boolean,
            counter: Int,
            composer: Composer,
            changed: Int,
            defaults: Int
        ) {
            composer.startRestartGroup(-1702459048)
            val stateFlags = (if (composer.changed(state)) 4 else 2) or changed
            // expanded is compared only when the caller left its slot empty, so the caller's own
            // verdict in bits 0x30 takes precedence.
            val callbackFlags = (if ((changed and 0x30) == 0) {
                stateFlags or (if (composer.changedBoolean(expanded)) 32 else 16)
            } else {
                stateFlags
            }) or (if (composer.changedInstance(onBack)) 256 else 128)
            val modifierDefaulted = defaults and 8
            var flags: Int
            var currentModifier: Modifier?
            if (modifierDefaulted != 0) {
                flags = callbackFlags or 0xc00
                currentModifier = modifier
            } else {
                currentModifier = modifier
                flags = callbackFlags or (if (composer.changed(modifier)) 2048 else 1024)
            }
            val elevatedDefaulted = defaults and 0x10
            if (elevatedDefaulted != 0) {
                flags = flags or 0x6000
            } else if ((changed and 0x6000) == 0) {
                flags = flags or (if (composer.changedBoolean(elevated)) 16384 else 8192)
            }
            val dirty = flags or (if (composer.changedInt(counter)) 131072 else 65536)
            var currentElevated = elevated
            val finalElevated: Boolean
            // 0x12493 covers bit 0 and the low bit of all six slots, so the body is skipped only
            // when every slot reads unchanged (0x12492 = 74898).
            if (composer.shouldExecute(dirty and 1, (0x12493 and dirty) != 74898)) {
                if (modifierDefaulted != 0) {
                    currentModifier = EmptyModifierChain.Instance
                }
                if (elevatedDefaulted != 0) {
                    currentElevated = false
                }
                val title: String
                // A null state gives an empty title; each of the other three kinds supplies its
                // own title field.
                if (state == null) {
                    title = ""
                } else if (state is DocumentLoading) {
                    title = state.title
                } else if (state is DocumentLoaded) {
                    title = state.title
                } else {
                    if (state !is DocumentError) {
                        throw NoWhenBranchMatchedException()
                    }
                    title = state.title
                }
                val backIcon = RuntimeSupport.painterResource(R.drawable.ic_arrow_back, 0, composer)
                val barColor = (composer.consume(ColorLocals.LocalColors) as ColorScheme).surface
                // finalElevated is fixed on both branches so the restart block records the
                // elevation this pass actually used.
                finalElevated = currentElevated
                // The surface uses the theme's surface color, and its content lambda receives
                // elevation, expansion, the back action, the counter, the back icon and the title.
                Surfaces.surface(
                    currentModifier!!.then(SizeModifiers.FillMaxWidth), null, barColor, 0L, 0.0F, 0.0F,
                    LambdaSupport.remember(
                        -425897955,
                        TopBarContent(finalElevated, expanded, onBack, counter, backIcon, title),
                        composer
                    ),
                    composer, 12582912, 122
                )
            } else {
                composer.skipToGroupEnd()
                finalElevated = currentElevated
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock =
                    TopBarRestart(state, expanded, onBack, currentModifier, finalElevated, counter, changed, defaults)
            }
        }

        /**
         * Hosts content in a SubcomposeHost with a box measure policy. The modifier and alignment
         * arguments are replaced by the empty chain and LayoutConstants.Center before use, and
         * those replaced values go to the restart block.
         */
        @JvmStatic
        fun AlignedBox(
            modifier: Modifier?,
            alignment: Alignment?,
            content: ComposableLambda,
            composer: Composer,
            changed: Int
        ) {
            var currentModifier = modifier
            var currentAlignment = alignment
            composer.startRestartGroup(380139498)
            // ORing in 0x1b6 fills the first three slots with fixed bits, so skipping depends only
            // on bit 0 and the bits the caller supplies.
            val dirty = changed or 0x1b6
            if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
                val center = LayoutConstants.Center
                currentAlignment = center
                val boxPolicy = BoxSupport.boxMeasurePolicy(center, false)
                // The measure block is rebuilt whenever the box policy compares unequal; otherwise
                // the same lambda is reused.
                val policyChanged = composer.changed(boxPolicy)
                var measure = composer.rememberedValue()
                if (policyChanged || measure === ComposerConstants.Empty) {
                    measure = ComposeCallback(boxPolicy, content, 6.toByte())
                    composer.updateRememberedValue(measure)
                }
                val measureBlock = measure as (Any?, Any?) -> Any?
                currentModifier = EmptyModifierChain.Instance
                SubcomposeHost(currentModifier, measureBlock, composer, 6, 0)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = ComposeContent(currentModifier, currentAlignment, content, changed, 5.toByte())
            }
        }

        /**
         * Builds a density object from the display density and the font scale.
         */
        @JvmStatic
        fun createDensity(context: Context): ScaledDensity {
            val fontScale = context.resources.configuration.fontScale
            return ScaledDensity(
                context.resources.displayMetrics.density,
                fontScale,
                FontScaleMappings.forScale(fontScale) ?: LinearFontScaleMapping(fontScale)
            )
        }

        /**
         * Remembers a content host for ModifierSupport.DefaultContent and provides it through the
         * given composition local around the content. The composition-local argument is the second
         * slot; the default content and the content take the third and fourth.
         */
        @JvmStatic
        fun ProvideHost(
            modifier: Modifier?,
            provider: ProvidableCompositionLocal<Any?>,
            content: ComposableLambda,
            composer: Composer,
            changed: Int
        ) {
            val defaultContent = ModifierSupport.DefaultContent
            composer.startRestartGroup(-714464401)
            var dirty: Int
            // Each slot is compared only when the caller passed zero bits for it; otherwise the
            // caller's bits are trusted as they stand.
            if ((changed and 6) == 0) {
                dirty = (if (composer.changed(modifier)) 4 else 2) or changed
            } else {
                dirty = changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(provider)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedInstance(defaultContent)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changedInstance(content)) 2048 else 1024)
            }
            if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
                var remembered = composer.rememberedValue()
                if (remembered === ComposerConstants.Empty) {
                    // The holder starts at null with an equality policy, so writing an equal value
                    // does not count as a change.
                    val policy = StatePolicies.Equality
                    val holder = StateHolder(null, policy)
                    composer.updateRememberedValue(holder)
                    remembered = holder
                }
                val holderState = remembered as MutableState<Any?>
                // Shifting right by 6 moves the defaultContent slot (bits 7–9) into the first-slot
                // position rememberHost expects, and the mask 0xe keeps just those three bits.
                val host = rememberHost(defaultContent, composer, dirty shr 6 and 0xe)
                // Binds the local to the remembered host for the content lambda, which also
                // receives the modifier and the holder state.
                ComposeSupport.provide(
                    provider.provides(host),
                    LambdaSupport.remember(274270255, ContentRestart(modifier, holderState, content, host), composer),
                    composer,
                    56
                )
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = GroupRestart(modifier, provider, content, changed, 1.toByte())
            }
        }

        /**
         * Bit 0 of defaults marks an omitted modifier. It remembers one SubcomposeLayoutState for
         * the lifetime of this group and passes it to SubcomposeHostWithState.
         */
        @JvmStatic
        fun SubcomposeHost(modifier: Modifier?, measure: (Any?, Any?) -> Any?, composer: Composer, changed: Int, defaults: Int) {
            var currentModifier = modifier
            composer.startRestartGroup(-1298353104)
            val modifierDefaulted = defaults and 1
            var dirty: Int
            if (modifierDefaulted != 0) {
                // An omitted modifier fills its slot with 6, so no comparison is made for it.
                dirty = changed or 6
            } else if ((changed and 6) == 0) {
                dirty = (if (composer.changed(modifier)) 4 else 2) or changed
            } else {
                dirty = changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changedInstance(measure)) 32 else 16)
            }
            if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                if (modifierDefaulted != 0) {
                    currentModifier = EmptyModifierChain.Instance
                }
                var state = composer.rememberedValue()
                if (state === ComposerConstants.Empty) {
                    // The library's SubcomposeLayoutState() with no slot reuse, as SubcomposeLayout(modifier, measure) remembers it.
                    state = SubcomposeLayoutState()
                    composer.updateRememberedValue(state)
                }
                // The left shift by 3 moves the modifier and measure slots up one position,
                // because state takes the first slot in SubcomposeHostWithState. Modifier bits 0x6
                // become 0x30, measure bits 0x30 become 0x180, and the mask 0x3f0 drops everything
                // else.
                SubcomposeHostWithState(state as SubcomposeLayoutState, currentModifier, measure, composer, dirty shl 3 and 0x3f0)
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = SubcomposeRestart(currentModifier, measure, changed, defaults)
            }
        }

        /**
         * Emits a layout node wired to the given subcompose state, composition context and measure
         * block. On passes that are not skipping, it also schedules a side effect built around the
         * state.
         */
        @JvmStatic
        fun SubcomposeHostWithState(
            state: SubcomposeLayoutState,
            modifier: Modifier?,
            measure: (Any?, Any?) -> Any?,
            composer: Composer,
            changed: Int
        ) {
            composer.startRestartGroup(-511989831)
            var dirty: Int
            if ((changed and 6) == 0) {
                dirty = (if (composer.changedInstance(state)) 4 else 2) or changed
            } else {
                dirty = changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(modifier)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changedInstance(measure)) 256 else 128)
            }
            // Only state, modifier and measure take part in skipping: the mask 0x93 must equal
            // 0x92 = 146, meaning slots one to three are unchanged and bit 0 is clear.
            if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
                val keyHash = composer.compoundKeyHash.hashCode()
                val context = Compositions.current(composer)
                val materialized = Materializer.materialize(composer, modifier)
                val locals = composer.currentLocals()
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(NodeFactories.LayoutNodeFactory)
                } else {
                    composer.useNode()
                }
                // Setters run in this order: state, context and measure first, then locals, a
                // key-hash update, the modifier and finally the key hash.
                ComposeNodes.set(state.stateSetter, composer, state)
                ComposeNodes.set(state.contextSetter, composer, context)
                ComposeNodes.set(state.measureSetter, composer, measure)
                ComposeNodes.set(LayoutConstants.SetLocals, composer, locals)
                ComposeNodes.updateKeyHash(composer)
                ComposeNodes.set(LayoutConstants.SetModifier, composer, materialized)
                ComposeNodes.set(LayoutConstants.SetKeyHash, composer, keyHash)
                // The true argument closes the node before the side-effect group, so that group is
                // not part of the node.
                composer.end(true)
                // The callback is rebuilt only for a new state instance, and Effects.sideEffect
                // receives it on each pass that actually composes.
                if (!composer.isSkipping()) {
                    composer.startReplaceGroup(-1259245908)
                    val stateChanged = composer.changedInstance(state)
                    var callback = composer.rememberedValue()
                    if (stateChanged || callback === ComposerConstants.Empty) {
                        callback = StateCallback(state, 19.toByte())
                        composer.updateRememberedValue(callback)
                    }
                    Effects.sideEffect(callback as () -> Any?, composer)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1259187287)
                    composer.end(false)
                }
            } else {
                composer.skipToGroupEnd()
            }
            val scope = composer.endRestartGroup()
            if (scope != null) {
                scope.updateBlock = GroupRestart(state, modifier, measure, changed, 12.toByte())
            }
        }

        /**
         * Wraps the modifier in a graphics layer carrying the alpha. The unchanged modifier is
         * returned when alpha is exactly 1.0, so fully opaque content gets no extra layer.
         */
        @JvmStatic
        fun withAlpha(modifier: Modifier, alpha: Float): Modifier {
            if (alpha == 1.0F) {
                return modifier
            }
            return LayerModifiers.graphicsLayer(modifier, 0.0F, 0.0F, alpha, 0.0F, 0L, null, true, 0L, 0L, 1044475)
        }

        /**
         * Remembers one ContentHost per content value. A disposal callback, rebuilt whenever the
         * host changes, is handed to Effects.disposable keyed on that host.
         */
        @JvmStatic
        fun rememberHost(content: ComposableLambda, composer: Composer, changed: Int): ContentHost {
            // (changed and 0xe) xor 6 is greater than 4 only when the caller's slot is 0 (result
            // 6) or has bit 3 set. In those cases composer.changed decides. A slot of exactly 4
            // forces a rebuild, and a slot of 2 reuses the cached host.
            val contentChanged =
                if ((changed and 0xe xor 6) > 4 && composer.changed(content) || (changed and 6) == 4) 1 else 0
            var remembered = composer.rememberedValue()
            val empty = ComposerConstants.Empty
            if (contentChanged != 0 || remembered === empty) {
                remembered = ContentHost(content)
                composer.updateRememberedValue(remembered)
            }
            val host = remembered as ContentHost
            val hostChanged = composer.changed(host)
            var dispose = composer.rememberedValue()
            if (hostChanged || dispose === empty) {
                dispose = DisposeCallback(host, 11.toByte())
                composer.updateRememberedValue(dispose)
            }
            Effects.disposable(host, dispose as (Any?) -> Any?, composer)
            return host
        }

        /**
         * Rejects a span of byteCount starting at offset within size. ORing the two values tests
         * both signs in one comparison. For example, size 10, offset 4 and byteCount 7 throws,
         * because 10 - 4 = 6 is less than 7.
         */
        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        /**
         * Unpacks x from the high 32 bits and y from the low 32 bits. All four edges count as
         * inside, so a point exactly on the right or bottom edge returns true.
         */
        @JvmStatic
        fun boundsContain(offset: Long, bounds: Bounds): Boolean {
            val left = bounds.left
            val right = bounds.right
            val x = Float.fromBits((offset shr 32).toInt())
            if (left <= x && x <= right) {
                val top = bounds.top
                val bottom = bounds.bottom
                val y = Float.fromBits((offset and 0xffffffffL).toInt())
                if (top <= y && y <= bottom) {
                    return true
                }
            }
            return false
        }

        /**
         * toIndex equal to size passes, because it is an exclusive end bound.
         */
        @JvmStatic
        fun checkToIndex(toIndex: Int, size: Int) {
            if (toIndex <= size) {
                return
            }
            throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
        }

        /**
         * Looks up, or creates and caches, the SavedStateHandle for the view model key held in
         * extras. Missing extras are checked in this order: registry owner, store owner, view
         * model key, and then the handles provider registered in the saved-state registry, which
         * must be a HandlesProvider.
         */
        @JvmStatic
        fun createSavedStateHandle(extras: ExtrasMap): SavedStateHandle? {
            val registryOwner = extras.get(SavedStateRegistryOwnerKey) as SavedStateRegistryOwner?
            var restored: Bundle? = null
            if (registryOwner != null) {
                val storeOwner = extras.get(ViewModelStoreOwnerKey) as ViewModelStoreOwner?
                if (storeOwner != null) {
                    var defaultArgs = extras.get(DefaultArgsKey) as Bundle?
                    val key = extras.get(ModifierSupport.ViewModelKey) as String?
                    if (key != null) {
                        val provider =
                            registryOwner.registry().providerFor("androidx.lifecycle.internal.SavedStateHandlesProvider")
                        val handlesProvider: HandlesProvider?
                        if (provider is HandlesProvider) {
                            handlesProvider = provider
                        } else {
                            handlesProvider = null
                        }
                        if (handlesProvider != null) {
                            val handles = handlesViewModel(storeOwner).handles
                            // A handle already stored under this key is returned as is; no restore
                            // happens and the default args are ignored.
                            val existing = handles.get(key) as SavedStateHandle?
                            if (existing == null) {
                                // Restored state under the key is consumed exactly once. It is
                                // read, removed, and the whole restored bundle is dropped once it
                                // becomes empty, so a later handle for the same key starts from
                                // the default args instead.
                                handlesProvider.performRestore()
                                val restoredState = handlesProvider.restoredState
                                if (restoredState != null && restoredState.containsKey(key)) {
                                    restored = restoredState.getBundle(key)
                                    if (restored == null) {
                                        // A key that is present but whose value is not a bundle
                                        // yields an empty bundle, so the restored state still
                                        // replaces the default args.
                                        restored = Defaults.bundleOf(Arrays.copyOf(arrayOfNulls<Pair<String, Any?>>(0), 0))
                                    }
                                    restoredState.remove(key)
                                    if (restoredState.isEmpty()) {
                                        handlesProvider.restoredState = null
                                    }
                                }
                                if (restored != null) {
                                    defaultArgs = restored
                                }
                                val handle: SavedStateHandle
                                if (defaultArgs == null) {
                                    handle = SavedStateHandle()
                                } else {
                                    val classLoader = SavedStateHandle::class.java.classLoader!!
                                    // The handle class's loader is set on the bundle before any
                                    // values are read, so parcelable entries can be unpacked with
                                    // classes visible to it.
                                    defaultArgs.classLoader = classLoader
                                    val size = defaultArgs.size()
                                    val values = LinkedHashMap<String, Any?>(size)
                                    for (name in defaultArgs.keySet()) {
                                        values.put(name, defaultArgs.get(name))
                                    }
                                    val built = MapSupport.build(values)
                                    handle = SavedStateHandle(built)
                                }
                                // The new handle is cached under the key; the next call with the
                                // same key takes the early `existing` return.
                                handles.put(key, handle)
                                return handle
                            }
                            return existing
                        }
                        throw IllegalStateException("enableSavedStateHandles() wasn't called prior to createSavedStateHandle() call")
                    }
                    throw IllegalArgumentException("CreationExtras must have a value by `VIEW_MODEL_KEY`")
                }
                throw IllegalArgumentException("CreationExtras must have a value by `VIEW_MODEL_STORE_OWNER_KEY`")
            }
            throw IllegalArgumentException("CreationExtras must have a value by `SAVED_STATE_REGISTRY_OWNER_KEY`")
        }

        /**
         * Computes one element of a product of two 4x4 matrices stored row-major: row `row` of
         * left times column `column` of right. With row 1 and column 2 it sums left[4..7] times
         * right[2], right[6], right[10] and right[14].
         */
        @JvmStatic
        fun rowTimesColumn(left: FloatArray, row: Int, right: FloatArray, column: Int): Float {
            val base = row * 4
            val first = left[base] * right[column]
            val second = left[base + 1] * right[4 + column] + first
            val third = left[base + 2] * right[8 + column] + second
            return left[base + 3] * right[12 + column] + third
        }

        @JvmStatic
        fun thenCallbackElement(modifier: Modifier, callback: (Any?) -> Any?): Modifier {
            // This and the next three helpers each append one element after the receiver's
            // existing elements; the receiver itself is left as it was.
            return modifier.then(CallbackElement(callback))
        }

        @JvmStatic
        fun thenEventElement(modifier: Modifier, callback: (Any?) -> Any?): Modifier {
            return modifier.then(EventElement(callback))
        }

        @JvmStatic
        fun thenPreviewEventElement(modifier: Modifier, callback: (Any?) -> Any?): Modifier {
            return modifier.then(PreviewEventElement(callback))
        }

        @JvmStatic
        fun thenPropertiesElement(modifier: Modifier, properties: PropertiesSpec): Modifier {
            return modifier.then(PropertiesElement(properties))
        }

        /**
         * Returns the layoutId of the measurable's parent data when that data is a
         * LayoutIdParentData, and null for any other parent data or none.
         */
        @JvmStatic
        fun layoutIdOf(measurable: Measurable): Any? {
            val parentData = measurable.parentData()
            val data: LayoutIdParentData?
            if (parentData is LayoutIdParentData) {
                data = parentData
            } else {
                data = null
            }
            if (data != null) {
                return data.layoutId
            }
            return null
        }

        /**
         * Finds where the magnifier should center, in the selectable's coordinates mapped from the
         * container, for the dragged selection anchor. It returns the unspecified offset at the
         * end when there is no selectable, container, coordinates, layout or line, or when the
         * anchor lies past the selectable's last offset.
         */
        @JvmStatic
        fun magnifierPosition(controller: SelectionController, magnifierSize: Long, anchor: SelectionAnchor): Long {
            val selectable = controller.selectableFor(anchor)
            if (selectable != null) {
                val provider = selectable.provider
                val container = controller.containerCoordinates
                if (container != null) {
                    val coordinates = selectable.coordinates()
                    if (coordinates != null) {
                        val offset = anchor.offset
                        val layout = provider.current() as TextLayoutResult?
                        if (offset <= (if (layout == null) 0 else selectable.lastOffset(layout))) {
                            val position = controller.dragPosition.getValue() as PointerPosition
                            // Only the x of the drag position converted into the selectable's
                            // coordinates is used; y comes from the line geometry further down.
                            val x = Float.fromBits((coordinates.positionOf(container, position.offset) shr 32).toInt())
                            val rangeLayout = provider.current() as TextLayoutResult?
                            val range: Long
                            if (rangeLayout == null) {
                                range = TextRanges.Zero
                            } else {
                                val lines = rangeLayout.multiLine
                                val last = selectable.lastOffset(rangeLayout)
                                if (last < 1) {
                                    range = TextRanges.Zero
                                } else {
                                    // The offset is clamped to 0..last-1, and the whole line
                                    // holding it becomes the range, packed as start in the high
                                    // bits and end in the low bits. Layouts with no offsets give a
                                    // zero range.
                                    val line = lines.lineForOffset(Ranges.coerceInt(offset, 0, last - 1))
                                    range = UiSupport.packRange(rangeLayout.lineStart(line), lines.lineEnd(line, true))
                                }
                            }
                            val targetX: Float
                            // A collapsed range snaps x to the left edge of the anchor's line.
                            // Otherwise x is clamped between the left of the range's first line
                            // and the right of its last line. The value -1 marks a missing line
                            // throughout.
                            if (TextRanges.isCollapsed(range)) {
                                val lineLayout = provider.current() as TextLayoutResult?
                                if (lineLayout != null) {
                                    val lines = lineLayout.multiLine
                                    val line = lines.lineForOffset(offset)
                                    if (line < lines.lineCount) {
                                        targetX = lineLayout.lineLeft(line)
                                    } else {
                                        targetX = -1.0F
                                    }
                                } else {
                                    targetX = -1.0F
                                }
                            } else {
                                val start = (range shr 32).toInt()
                                val startLayout = provider.current() as TextLayoutResult?
                                val left: Float
                                if (startLayout != null) {
                                    val lines = startLayout.multiLine
                                    val line = lines.lineForOffset(start)
                                    if (line < lines.lineCount) {
                                        left = startLayout.lineLeft(line)
                                    } else {
                                        left = -1.0F
                                    }
                                } else {
                                    left = -1.0F
                                }
                                // The end is exclusive, so end - 1 is the last character, which
                                // keeps a line-ending offset from selecting the next line.
                                val end = (range and 0xffffffffL).toInt() - 1
                                val endLayout = provider.current() as TextLayoutResult?
                                val right: Float
                                if (endLayout != null) {
                                    val lines = endLayout.multiLine
                                    val line = lines.lineForOffset(end)
                                    if (line < lines.lineCount) {
                                        right = endLayout.lineRight(line)
                                    } else {
                                        right = -1.0F
                                    }
                                } else {
                                    right = -1.0F
                                }
                                targetX = Ranges.coerceFloat(x, Math.min(left, right), Math.max(left, right))
                            }
                            // A target too far from the finger is rejected unless the magnifier
                            // size is zero. With width 100 the limit is 50: a line right edge of
                            // 200 and x at 250 passes, while x at 260 fails.
                            if (targetX != -1.0F &&
                                (PixelSize.equal(magnifierSize, 0L) ||
                                        !(Math.abs(x - targetX) > (magnifierSize shr 32).toInt() / 2))
                            ) {
                                val centerLayout = provider.current() as TextLayoutResult?
                                val centerY: Float
                                if (centerLayout != null) {
                                    val lines = centerLayout.multiLine
                                    val line = lines.lineForOffset(offset)
                                    if (line < lines.lineCount) {
                                        val top = lines.lineTop(line)
                                        // The vertical center is the midpoint of the anchor line's
                                        // top and bottom.
                                        centerY = (lines.lineBottom(line) - top) / 2.0F + top
                                    } else {
                                        centerY = -1.0F
                                    }
                                } else {
                                    centerY = -1.0F
                                }
                                if (centerY != -1.0F) {
                                    // Packs (targetX, centerY) and maps that point from the
                                    // selectable's coordinates into the container.
                                    return container.positionOf(
                                        coordinates,
                                        (targetX.toRawBits().toLong() shl 32) or
                                                (centerY.toRawBits().toLong() and 0xffffffffL)
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // unspecified offset
            return 9205357640488583168L
        }

        /**
         * Fetches the shared handles view model from the owner's store under a fixed key, so every
         * call with the same owner returns the same instance, created on first use by
         * HandlesFactory.
         */
        @JvmStatic
        fun handlesViewModel(owner: ViewModelStoreOwner): HandlesViewModel {
            val factory = HandlesFactory()
            val extras = owner.defaultExtras()
            val store = owner.store()
            return ViewModelProvider(store, factory, extras).get(
                HandlesViewModel::class,
                "androidx.lifecycle.internal.SavedStateHandlesVM"
            ) as HandlesViewModel
        }

        /**
         * Returns the coroutine scope stored as a tag on the view model, creating it on first use.
         * Later calls return the same scope.
         */
        @JvmStatic
        fun viewModelScope(viewModel: ViewModel): CloseableScope {
            return synchronized(ViewModelScopeLock) {
                var scope =
                    viewModel.getTag("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY") as CloseableScope?
                if (scope == null) {
                    // The immediate main dispatcher is used when available. Where no main
                    // dispatcher exists, it throws NotImplementedError or IllegalStateException,
                    // and the scope then falls back to the empty context.
                    var context: CoroutineContext = EmptyCoroutineContext
                    try {
                        context = Dispatchers.Main.immediate
                    } catch (e: NotImplementedError) {
                    } catch (e: IllegalStateException) {
                    }
                    // A SupervisorJob means a failing child coroutine does not cancel its siblings
                    // or the scope itself.
                    scope = CloseableScope(context.plus(SupervisorJob()))
                    viewModel.setTag("androidx.lifecycle.viewmodel.internal.ViewModelCoroutineScope.JOB_KEY", scope)
                }
                scope
            }
        }

        @JvmStatic
        fun withTag(modifier: Modifier, tag: String): Modifier {
            // Appends a TagElement carrying the string after the receiver's elements.
            return modifier.then(TagElement(tag))
        }
    }
}
