/*
 * Supplies the holders that remembered-object dispatch and a paging presenter work with.
 * ObjectVector is a growable array list that a NestedObserver uses to hold ObserverHolder entries,
 * so its remember, forget and abandon callbacks reach each nested observer. ErrorInfoBlock and
 * ErrorReporting attach a description of the dispatched item to an error. On the paging side,
 * InsertEvent carries pages with placeholder counts and load states, and PageStore derives sizes
 * and offsets from them. PagingPresenter builds its Repository first, then seeds a
 * Compose-observable snapshot from it.
 */
package unnamed

import android.util.Log
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.RememberObserver
import androidx.compose.runtime.mutableStateOf
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CopyOnWriteArrayList

// Remember dispatch (Repository's no-argument constructor).

object ObjectSets {
    /**
     * One empty set, created with initial capacity 0 and exposed as a field of the object, so
     * every reference gets the same instance.
     */
    @JvmField val EMPTY: MutableScatterSet<Any?> = MutableScatterSet(0)
}

/** A growable array list; [content] keeps the component type of the array it was given. */
class ObjectVector(@JvmField var size: Int, content: Array<out Any?>) {
    /**
     * The cast lets any element be stored, but the array keeps its real component type, so writing
     * a value that type rejects throws ArrayStoreException.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmField var content: Array<Any?> = content as Array<Any?>

    fun add(element: Any?) {
        // Grows only when full, to double the size with a floor of 16: size 0 grows to 16, and
        // size 16 grows to 32.
        if (size == content.size) content = content.copyOf(maxOf(16, size * 2))
        content[size++] = element
    }

    fun remove(element: Any?): Boolean {
        val index = content.indexOf(element)
        // Only the first match is removed, and a match at index size or later counts as absent.
        // Example: [a, b, c] with size 3, removing b, shifts c into slot 1, nulls slot 2 and
        // leaves size 2.
        if (index < 0 || index >= size) return false
        System.arraycopy(content, index + 1, content, index, size - index - 1)
        content[--size] = null
        return true
    }

    fun clear() {
        // Nulls only the used slots; the array keeps its length, so later adds reuse it.
        content.fill(null, 0, size)
        size = 0
    }
}

class ObserverHolder(@JvmField val observer: RememberObserver)

/** An observer holding its own remember list: its callbacks reach the nested observers too. */
open class NestedObserver(@JvmField val nestedList: ObjectVector) : RememberObserver {
    private fun each(reversed: Boolean, call: (RememberObserver) -> Unit) {
        val indices = if (reversed) (nestedList.size - 1 downTo 0) else (0 until nestedList.size)
        // Entries that are not ObserverHolder instances throw ClassCastException here.
        for (i in indices) call((nestedList.content[i] as ObserverHolder).observer)
    }

    override fun onRemembered() = each(false) { it.onRemembered() }
    /**
     * Forgetting runs back to front, so the last nested observer is forgotten first; the other two
     * callbacks run in list order.
     */
    override fun onForgotten() = each(true) { it.onForgotten() }
    override fun onAbandoned() = each(false) { it.onAbandoned() }
}

/** Describes a remembered item for an error raised while dispatching it. */
fun interface ErrorContext {
    fun describe(item: Any?): String
}

class ErrorInfoBlock(private val context: ErrorContext, private val item: Any?, kind: Int) {
    fun info(): String = context.describe(item)
}

object ErrorReporting {
    /**
     * The original error stays the one thrown; the description rides along as a suppressed
     * exception whose message starts with "Dispatching ".
     */
    @JvmStatic
    fun attach(error: Throwable, block: ErrorInfoBlock) = error.addSuppressed(IllegalStateException("Dispatching " + block.info()))
}

// Paging presenter (Repository's three-argument constructor).
class TransformedPage(@JvmField val offset: Int, @JvmField val data: List<Any?>)

data class LoadStates(val loading: Boolean, val endReached: Boolean)

class InsertEvent(
    @JvmField val pages: List<TransformedPage>,
    @JvmField val placeholdersBefore: Int,
    @JvmField val placeholdersAfter: Int,
    @JvmField val sourceLoadStates: LoadStates,
    @JvmField val mediatorLoadStates: LoadStates?,
)

class PagingSnapshot(@JvmField val cachedEvent: Cached) {
    fun interface Cached {
        fun value(): InsertEvent?
    }
}

class PageStore(@JvmField val placeholdersBefore: Int, @JvmField val placeholdersAfter: Int, @JvmField val pages: List<TransformedPage>) {
    constructor(insert: InsertEvent) : this(insert.placeholdersBefore, insert.placeholdersAfter, insert.pages)

    /**
     * Computed once, when the store is built, as the total data size of all pages.
     */
    @JvmField val dataCount = pages.sumOf { it.data.size }

    /**
     * Example: 2 placeholders before, pages of 3 and 4 items, and 5 after give 2 + 7 + 5 = 14.
     */
    fun size() = placeholdersBefore + dataCount + placeholdersAfter
    /**
     * With no pages, both offsets are 0.
     */
    fun firstPageOffset() = pages.firstOrNull()?.offset ?: 0
    fun lastPageOffset() = pages.lastOrNull()?.offset ?: 0

    companion object {
        @JvmField val INITIAL = PageStore(0, 0, emptyList())
    }
}


/** Source and mediator load states, published as one pair. */
class LoadStateCollection(kind: Int) {
    /**
     * Null until set is first called; as a StateFlow, setting an equal pair again does not notify
     * collectors.
     */
    @JvmField val stateFlow = MutableStateFlow<Pair<LoadStates, LoadStates?>?>(null)

    fun set(source: LoadStates, mediator: LoadStates?) {
        stateFlow.value = source to mediator
    }
}

data class ItemSnapshot(val items: List<Any?>, val placeholdersBefore: Int, val placeholdersAfter: Int)

data class InitialViewportHint(val presentedItemsBefore: Int, val presentedItemsAfter: Int, val firstPageOffset: Int, val lastPageOffset: Int)

fun interface HintReceiver {
    fun accessHint(hint: InitialViewportHint)
}

class ListenerRegistry {
    @JvmField val listeners = CopyOnWriteArrayList<Any?>()
}

/** The pages-updated listener: it signals the presenter's event flow. */
class RepositoryListener(private val repository: Repository, kind: Int) : () -> Unit {
    /**
     * tryEmit never suspends, and its Boolean result is ignored, so whether the signal is kept
     * depends on the flow's buffer; eventFlow must be a MutableSharedFlow for the cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        (repository.eventFlow as MutableSharedFlow<Unit>).tryEmit(Unit)
    }
}

class DataStoreHolder(@JvmField val kind: Int)

class SingleRunner

object PagingLog {
    @JvmStatic
    fun debug(message: String) {
        Log.d("Paging", message)
    }
}

/** Holds the presenter ([repository]) and the item snapshot the UI reads. */
class PagingPresenter(mainContext: CoroutineContext, initial: PagingSnapshot?) {
    /**
     * This order is required because snapshotState's initializer reads repository; while
     * Repository's constructor runs, the presenter it receives still has no snapshotState.
     */
    @JvmField val repository = Repository(this, mainContext, initial)
    @JvmField val snapshotState = SnapshotState(repository.snapshot())

    class SnapshotState(initial: ItemSnapshot) {
        // Compose state, so reads during composition are tracked and setValue recomposes those
        // readers.
        private val state = mutableStateOf(initial)
        val value: ItemSnapshot get() = state.value
        fun setValue(snapshot: ItemSnapshot) {
            state.value = snapshot
        }
    }
}
