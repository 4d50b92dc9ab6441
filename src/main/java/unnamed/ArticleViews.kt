/*
 * Holds the document screen's three states and the function objects that ComposeUtils' document
 * composables pass around. Renderers draw the document lines and the top bar. Restart classes keep
 * a composable's arguments and call the same ComposeUtils function again, passing their saved
 * changed value with its lowest bit set. Callbacks forward link taps and scroll positions to the
 * Controller. The list position moves in a loop: SaveableInitLambda seeds the saved index and
 * offset, ScrollEffectBlock scrolls to them once the list has a non-zero size, and EffectBlock
 * then writes every later position back and reports it to onScroll.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

// The document screen's states and the lambda classes ComposeUtils' document composables create.

sealed class DocumentState
class DocumentLoading(@JvmField val title: String) : DocumentState()
/**
 * initialIndex and initialOffset are whatever showLookup was given: 0 and 0 for a new query, or
 * the saved scroll position when the current query is shown again.
 */
class DocumentLoaded(
    @JvmField val id: String, @JvmField val title: String, @JvmField val lines: List<*>,
    @JvmField val initialIndex: Int, @JvmField val initialOffset: Int
) : DocumentState()
/**
 * title is the query that failed in showLookup, and message is the formatted not-found text.
 */
class DocumentError(@JvmField val title: String, @JvmField val message: String) : DocumentState()

/**
 * A composable lambda is invoked here as a plain function of the composer and a changed value,
 * with 0 passed as that value.
 */
@Suppress("UNCHECKED_CAST")
private fun emit(composer: Composer, block: @Composable () -> Unit) = (block as Function2<Composer, Int, Unit>).invoke(composer, 0)

/**
 * Dispatches on the argument count: no arguments, one argument, or else only the first two, so a
 * third argument would be dropped.
 */
@Suppress("UNCHECKED_CAST")
private fun call(f: Any?, vararg args: Any?): Any? = when (args.size) {
    0 -> (f as Function0<Any?>).invoke()
    1 -> (f as Function1<Any?, Any?>).invoke(args[0])
    else -> (f as Function2<Any?, Any?, Any?>).invoke(args[0], args[1])
}

/** The document's lines in a lazy column: indents, link taps to onLink, continued pieces without a gap. */
class DocumentContent(
    private val listState: Any?, private val lines: List<*>, private val key: String, private val textStyle: Any?,
    private val isLong: Boolean, private val onLink: Any?
) : Function3<Any?, Composer, Int, Unit> {
    override fun invoke(modifier: Any?, composer: Composer, changed: Int) = emit(composer) {
        // modifier and listState arrive untyped and are cast here, so a value of another type
        // fails with ClassCastException during composition.
        LazyColumn(modifier as Modifier, listState as LazyListState) {
            // Each item key joins the key and the position: key "k" and item 2 give "k:2", so keys
            // stay unique within the list.
            items(lines.size, key = { "$key:$it" }) { i ->
                val line = lines[i] as Paragraph
                // Start padding grows by 16 dp per indent level, so indent 0 gives 16 dp and
                // indent 2 gives 48 dp. Emphasized lines get no top padding and all others get 8
                // dp.
                Text(
                    line.content.annotated(line.refs) { call(onLink, it) },
                    Modifier.padding(start = (16 + 16 * line.indent).dp, top = if (line.emphasized) 0.dp else 8.dp),
                    style = textStyle as TextStyle
                )
            }
        }
    }
}

class SelectableContent(private val content: Any?, private val modifier: Any?) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(modifier, composer, 48)
    }
}

/** The top bar's row: back button and title (all lines when expanded), a divider when elevated. */
class TopBarContent(
    private val elevated: Boolean, private val expanded: Boolean, private val onBack: Any?, private val counter: Int,
    private val backIcon: Any?, private val title: String
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) = emit(composer) {
        Column(Modifier.statusBarsPadding()) {
            // Expanded gives an 88 dp row and up to three title lines. Collapsed gives 56 dp and
            // one line, with overflow cut off by an ellipsis.
            Row(Modifier.fillMaxWidth().height(if (expanded) 88.dp else 56.dp), verticalAlignment = Alignment.CenterVertically) {
                // onBack is called with no arguments, and its result is dropped.
                IconButton(onClick = { call(onBack) }) { Icon(backIcon as Painter, "Back") }
                Text(
                    title, maxLines = if (expanded) 3 else 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // The divider sits below the row, inside the same status-bar-padded column.
            if (elevated) HorizontalDivider()
        }
    }
}

/** Scaffold body (kind 1): the document body inside the scaffold's padding. */
class ScaffoldContent(
    private val state: DocumentState?, private val onBack: () -> Any?, private val onLinkClick: (Any?) -> Any?,
    private val onScroll: (Any?, Any?) -> Any?, private val kind: Byte
) : Function3<PaddingValues, Composer, Int, Unit> {
    /**
     * The scaffold's inner padding becomes the body's modifier, so the body is laid out inside it.
     * The changed and defaults values are both 0.
     */
    override fun invoke(padding: PaddingValues, composer: Composer, changed: Int) =
        ComposeUtils.DocumentBody(state, Modifier.padding(padding), onBack, onLinkClick, onScroll, composer, 0, 0)
}

/** Kind 4: the document top bar, its title expanded by every other tap on the page. Kind 5: AlignedBox's restart. */
class ComposeContent private constructor(
    private val kind: Byte, private val a: Any?, private val b: Any?, private val c: Any?, private val changed: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Kind-4 form: c holds the tap counter, which invoke reads as a MutableIntState, and the saved
     * changed value is 0.
     */
    constructor(state: DocumentState?, onBack: () -> Any?, counter: Any?, kind: Byte) : this(kind, state, onBack, counter, 0)
    /**
     * Box form: the caller's changed value is kept so the restart can pass it back to AlignedBox.
     */
    constructor(modifier: Modifier?, alignment: Alignment?, content: ComposableLambda, changed: Int, kind: Byte) :
            this(kind, modifier, alignment, content, changed)

    override fun invoke(composer: Composer, changed: Int) {
        if (kind.toInt() == 4) {
            // Reading intValue during composition subscribes this content to the counter, so each
            // tap recomposes the bar. Odd counts expand the title: 1 or 3 taps expand it, and 0 or
            // 2 collapse it.
            val taps = (c as MutableIntState).intValue
            ComposeUtils.DocumentTopBar(a as DocumentState?, taps % 2 == 1, b as () -> Any?, null, false, taps, composer, 0, 0x18)
        } else {
            // Any kind other than 4 takes this branch, and the saved changed value goes in with
            // its lowest bit set.
            ComposeUtils.AlignedBox(a as Modifier?, b as Alignment?, c as ComposableLambda, composer, this.changed or 1)
        }
    }
}

/** DocumentScaffold's restart block, or (4 values) ProvideHost's content: content, then the host's while it is active. */
class ContentRestart private constructor(
    private val changed: Int, private val a: Any?, private val b: Any?, private val c: Any?, private val d: Any?
) : Function2<Composer, Int, Unit> {
    constructor(state: DocumentState?, onBack: () -> Any?, onLinkClick: (Any?) -> Any?, onScroll: (Any?, Any?) -> Any?, changed: Int) :
            this(changed, state, onBack, onLinkClick, onScroll)
    /**
     * The value -1 marks the host form. invoke tests the sign, so the scaffold constructor needs a
     * changed value of 0 or more.
     */
    constructor(modifier: Modifier?, holder: MutableState<Any?>, content: ComposableLambda, host: ContentHost) :
            this(-1, modifier, holder, content, host)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        if (this.changed >= 0) {
            ComposeUtils.DocumentScaffold(a as DocumentState?, b as () -> Any?, c as (Any?) -> Any?, d as (Any?, Any?) -> Any?, composer, this.changed or 1)
        } else {
            (d as ContentHost).content(a as Modifier?, b as MutableState<Any?>, c as ComposableLambda, composer)
        }
    }
}

class TopBarRestart(
    private val state: DocumentState?, private val expanded: Boolean, private val onBack: () -> Any?, private val modifier: Modifier?,
    private val elevated: Boolean, private val counter: Int, private val changed: Int, private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The composer's own changed argument is not passed on. The saved one goes in with its lowest
     * bit set, and defaults goes in unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) =
        ComposeUtils.DocumentTopBar(state, expanded, onBack, modifier, elevated, counter, composer, this.changed or 1, defaults)
}

class DocumentBodyRestart(
    private val state: DocumentState?, private val modifier: Modifier?, private val onBack: (() -> Any?)?,
    private val onLinkClick: (Any?) -> Any?, private val onScroll: ((Any?, Any?) -> Any?)?, private val changed: Int, private val defaults: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Same pattern as TopBarRestart: the saved changed value goes in with its lowest bit set, and
     * the nullable callbacks are passed on as they are.
     */
    override fun invoke(composer: Composer, changed: Int) =
        ComposeUtils.DocumentBody(state, modifier, onBack, onLinkClick, onScroll, composer, this.changed or 1, defaults)
}

/** Kind 0: a link tap opens the target. */
class ViewModelLambda(private val viewModel: Controller, private val kind: Byte) : (Any?) -> Any? {
    /**
     * target must be a String; any other type fails the cast before openLink runs.
     */
    override fun invoke(target: Any?) { viewModel.openLink(target as String) }
}

/** Kind 4: the list's scroll position is kept by the view model. */
class ViewModelAction(private val viewModel: Controller, private val kind: Byte) : (Any?, Any?) -> Any? {
    /**
     * Both values must be Ints. EffectBlock passes the first visible item's index and its scroll
     * offset.
     */
    override fun invoke(index: Any?, offset: Any?) { viewModel.saveScroll(index as Int, offset as Int) }
}

/** Kind 3: calls the state's current link handler. Kind 4: stores a measured size. */
class StateLambda(private val state: Any?, private val kind: Byte) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        if (kind.toInt() == 3) {
            // The handler is read from the State at tap time, so a handler stored after this
            // object was made is the one called.
            call((state as State<*>).value, value)
        } else {
            (state as MutableState<Any?>).value = value
        }
    }
}

/** The saved list index (kind 0) or offset (kind 1), starting at initial. */
class SaveableInitLambda(private val initial: Int, private val kind: Byte) : () -> Any? {
    /**
     * Each call creates a new state holding initial, so callers must keep the returned state
     * rather than call this again.
     */
    override fun invoke(): Any = mutableIntStateOf(initial)
}

/** Kind 1: one more tap. */
class CounterAction(private val counter: Any?, private val kind: Byte) : () -> Any? {
    /**
     * The counter only ever rises; ComposeContent kind 4 reads its parity to choose the title's
     * height.
     */
    override fun invoke() { (counter as MutableIntState).intValue += 1 }
}

/** Kind 20: the error button's action when there is no onBack; it has nothing to do. */
class SimpleLambda(private val kind: Byte) : () -> Any? {
    override fun invoke() = Unit
}

/** Kind 3: keeps the list position in the saved states and reports each change to onScroll. */
class EffectBlock(
    private val listState: Any?, private val index: Any?, private val offset: Any?, private val onScroll: Any?,
    continuation: Continuation<*>?, private val kind: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val list = listState as LazyListState
        // snapshotFlow emits the pair when either value changes and skips equal pairs. collect
        // never returns, so this block runs until its effect is cancelled. onScroll is read at
        // each change and is skipped while its value is null.
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }.collect { (i, o) ->
            (index as MutableIntState).intValue = i
            (offset as MutableIntState).intValue = o
            (onScroll as State<*>).value?.let { call(it, i, o) }
        }
    }
}

/** Kind 0: once the list has a size, scrolls it to the saved index and offset. */
class ScrollEffectBlock(
    private val index: Any?, private val offset: Any?, private val listState: Any?, private val size: Any?,
    continuation: Continuation<*>?, private val kind: Byte
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // PixelSize is a data class, so this compares the packed values. A list not yet measured
        // (0 × 0) is not scrolled, while 1080 × 1920 packs to (1080 shl 32) or 1920 and passes.
        // The scroll happens once per run of this block.
        if ((size as State<*>).value != PixelSize(0L)) {
            (listState as LazyListState).scrollToItem((index as MutableIntState).intValue, (offset as MutableIntState).intValue)
        }
    }
}
