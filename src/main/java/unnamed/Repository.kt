/*
 * Shares one set of untyped fields among three roles picked by the constructor: preference storage
 * for the application, queues of remember, forget and side-effect callbacks, and the state of
 * presented paging data. In the storage role the suspend methods read or edit the application's
 * AppDataStore, and decodeList parses JSON with the codec in callbacks. In the queue role
 * recordWrite fills the queues, dispatchForgotten and dispatchSideEffects run them, abandonChanges
 * notifies leftovers, and attach and dispose reset them. In the paging role presentPagingData
 * swaps the PageStore that snapshot flattens. Each method casts fields to its own role's types, so
 * it only works on an instance built for that role.
 */
package unnamed

import android.os.Build
import android.os.Trace
import android.util.Log
import androidx.collection.MutableScatterSet
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.RememberObserver
import com.example.research.ReSearchApplication
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.StateFlow

class Repository {

    /**
     * Storage role: absolute path of the dictionaries directory; queue role: holders whose
     * onRemembered is pending, in recording order; paging role: a SingleRunner.
     */
    @JvmField
    var remembered: Any? = null

    /**
     * Storage role: the first preference flow mapper; queue role: holders remembered in the
     * current pass, which recordWrite checks to spot ones forgotten again; paging role: the
     * PageStore being presented.
     */
    @JvmField
    var rememberSet: Any? = null

    /**
     * Queue role: starts as the same vector as remembered, and recordWrite tries it before
     * remembered; paging role: the LoadStateCollection that presentPagingData updates.
     */
    @JvmField
    var currentRemembered: Any? = null

    /**
     * Assigned by every constructor: in the queue role it holds holders and node callbacks to
     * forget, in the order recorded; in the paging role a ListenerRegistry.
     */
    @JvmField
    val forgetQueue: Any?

    @JvmField
    val sideEffectQueue: Any?

    @JvmField
    var ignoredSet: Any? = null

    /**
     * Storage role: the ReSearchApplication the suspend methods cast to; queue role: observers
     * still to be told onAbandoned, supplied by attach; paging role: the main CoroutineContext.
     */
    @JvmField
    var abandonedSet: Any? = null

    /**
     * Queue role: node callbacks that get onRelease instead of onDeactivate; while null, every
     * node callback gets onDeactivate.
     */
    @JvmField
    var releasing: Any? = null

    @JvmField
    var stateFlow: Any? = null

    @JvmField
    var eventFlow: Any? = null

    /**
     * Storage role: the JSON codec; queue role: the ErrorContext attached to callback failures;
     * paging role: the current HintReceiver.
     */
    @JvmField
    var callbacks: Any? = null

    /**
     * Looks the store up again on every read and only works once the application constructor has
     * stored the application.
     */
    val writer: AppDataStore get() = AppDataStore.get(abandonedSet as ReSearchApplication)

    constructor(application: ReSearchApplication) {
        abandonedSet = application
        // The codec decodeList later casts and uses.
        callbacks = JsonFactory.create(JsonConfigBlock(15))
        // Resolved under the application's external files directory and kept as a path string
        // rather than a File.
        val dictionaryDir = File(application.getExternalFilesDir(null), "dictionaries").absolutePath
        remembered = dictionaryDir
        // Every mapper wraps the same DataStore data flow and differs by its selector number; the
        // forgetQueue entry uses RepositoryFlowMapper, which also receives this instance.
        rememberSet = PreferenceFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), 1)
        currentRemembered = PreferenceFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), 2)
        forgetQueue = RepositoryFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), this, 3)
        sideEffectQueue = PreferenceFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), 3)
        releasing = PreferenceFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), 4)
        stateFlow = PreferenceFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), 5)
        eventFlow = PreferenceFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), 6)
        ignoredSet = PreferenceFlowMapper((AppDataStore.get(application).delegate as DataStoreSource).data(), 7)
    }

    /**
     * Queue role: each vector starts with room for 16 entries; abandonedSet and callbacks stay
     * null until attach, and releasing and ignoredSet stay null.
     */
    constructor() {
        val rememberedList = ObjectVector(0, arrayOfNulls<ObserverHolder>(16))
        remembered = rememberedList
        val emptySet: MutableScatterSet<Any?> = ObjectSets.EMPTY
        rememberSet = MutableScatterSet<Any?>()
        // Aliasing makes recordWrite's first and second removal attempts hit the same vector until
        // currentRemembered is reassigned.
        currentRemembered = rememberedList
        forgetQueue = ObjectVector(0, arrayOfNulls<Any>(16))
        sideEffectQueue = ObjectVector(0, arrayOfNulls<Runnable>(16))
    }

    /**
     * Paging role: seeds the store and load states from the insert event cached in initial, if
     * there is one.
     */
    constructor(presenter: PagingPresenter, mainContext: CoroutineContext, initial: PagingSnapshot?) {
        ignoredSet = presenter
        abandonedSet = mainContext
        remembered = SingleRunner()
        val initialStore = PageStore.INITIAL
        // A missing snapshot or a null cached event leaves the store at PageStore.INITIAL.
        val insert: InsertEvent? = if (initial != null) {
            initial.cachedEvent.value() as InsertEvent?
        } else {
            null
        }
        val store: PageStore = if (insert != null) {
            PageStore(insert)
        } else {
            PageStore.INITIAL
        }
        rememberSet = store
        val loadStates = LoadStateCollection(14)
        // Reads the cached event again; load states are copied only when a cached insert exists.
        if (initial != null) {
            val cached = initial.cachedEvent.value() as InsertEvent?
            if (cached != null) {
                loadStates.set(cached.sourceLoadStates, cached.mediatorLoadStates)
            }
        }
        currentRemembered = loadStates
        forgetQueue = ListenerRegistry()
        sideEffectQueue = DataStoreHolder(13)
        releasing = StateFlowFactory.create(false)
        stateFlow = loadStates.stateFlow as StateFlow<Pair<LoadStates, LoadStates?>?>
        // Event flow created with the DROP_OLDEST overflow policy.
        eventFlow = SharedFlowFactory.create(0, 64, BufferOverflow.DROP_OLDEST)
        // The listener joins the registry's list right after the registry is built, so it is in
        // place before any other method runs.
        val listener = RepositoryListener(this, 3)
        ((forgetQueue as ListenerRegistry).listeners as CopyOnWriteArrayList<Any?>).add(listener)
    }

    /**
     * Writes entry through a preference edit whose block is EditBlock with mode 2, which also
     * receives this instance.
     */
    suspend fun saveDictionaryEntry(entry: PageEntry) {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, EditBlock(this, entry, null, 2))
    }

    /**
     * Resets the queue role: clears all three vectors and the remembered set and drops
     * abandonedSet and callbacks, so dispatchForgotten does nothing and abandonChanges returns at
     * once until attach supplies them again.
     */
    fun dispose() {
        abandonedSet = null
        callbacks = null
        val remembered = remembered as ObjectVector
        remembered.clear()
        (rememberSet as MutableScatterSet<Any?>).clear()
        // Re-aliases currentRemembered to remembered, undoing any earlier reassignment.
        currentRemembered = remembered
        (forgetQueue as ObjectVector).clear()
        (sideEffectQueue as ObjectVector).clear()
        releasing = null
        stateFlow = null
        eventFlow = null
    }

    /**
     * Returns an empty list for a null string and for any Exception from decoding, so malformed
     * JSON never reaches the caller as an error.
     */
    fun decodeList(raw: String?): List<PageEntry> {
        if (raw != null) {
            try {
                val json: JsonCodec = callbacks as JsonCodecImpl
                val serializersModule = json.module
                return json.decode(ListOfSerializer(PageEntry.serializer(), 0), raw) as List<PageEntry>
            } catch (_: Exception) {
            }
        }
        return emptyList()
    }

    /**
     * Suspends for the first emission of the preference data and reads one key from it.
     */
    suspend fun readStoredValue(): Any? {
        val data = (AppDataStore.get(abandonedSet as ReSearchApplication).delegate as DataStoreSource).data()
        val preferences = FlowOps.first(data) as PreferenceValues
        return preferences.valueOf(PreferenceKeys.STORED_VALUE)
    }

    /**
     * Each observer is removed from the set before onAbandoned runs, so one that throws is not
     * notified again; the exception propagates and the observers after it stay in the set.
     */
    fun abandonChanges() {
        val abandonedSet = abandonedSet as MutableSet<*>?
        if (abandonedSet == null || abandonedSet.isEmpty()) {
            return
        }
        Trace.beginSection("Compose:abandons")
        try {
            val iterator = abandonedSet.iterator()
            while (iterator.hasNext()) {
                val observer = iterator.next() as RememberObserver
                iterator.remove()
                observer.onAbandoned()
            }
        } finally {
            Trace.endSection()
        }
    }

    /**
     * Runs onForgotten and node callbacks for forgetQueue from last to first, then onRemembered
     * for remembered from first to last, dropping each observer from abandonedSet first so
     * abandonChanges will not notify it. Nothing runs without an abandonedSet from attach, and
     * neither queue is cleared here.
     */
    fun dispatchForgotten() {
        val remembered = remembered as ObjectVector
        val forgetQueue = forgetQueue as ObjectVector
        val abandonedSet = abandonedSet as MutableSet<Any?>?
        if (abandonedSet != null) {
            // Clearing ignoredSet makes recordWrite queue every later holder.
            ignoredSet = null
            if (forgetQueue.size != 0) {
                Trace.beginSection("Compose:onForgotten")
                try {
                    val releasing = releasing as MutableScatterSet<Any?>?
                    // Forgotten entries are dispatched in reverse order of recording.
                    for (i in forgetQueue.size - 1 downTo 0) {
                        val item = forgetQueue.content[i]
                        try {
                            // The two checks are independent, so an item of both kinds gets both
                            // kinds of call.
                            if (item is ObserverHolder) {
                                val observer = item.observer
                                abandonedSet.remove(observer)
                                observer.onForgotten()
                            }
                            if (item is ComposeNodeLifecycleCallback) {
                                // Membership in releasing picks onRelease; otherwise, including
                                // when releasing is null, onDeactivate.
                                if (releasing != null && releasing.contains(item)) {
                                    item.onRelease()
                                } else {
                                    item.onDeactivate()
                                }
                            }
                        } catch (e: Throwable) {
                            // Failure context is attached when available, then the error is
                            // rethrown, leaving the entries recorded before this one unprocessed.
                            val context = callbacks as ErrorContext?
                            if (context != null) {
                                ErrorReporting.attach(e, ErrorInfoBlock(context, item, 15))
                            }
                            throw e
                        }
                    }
                } finally {
                    Trace.endSection()
                }
            }
            if (remembered.size != 0) {
                Trace.beginSection("Compose:onRemembered")
                try {
                    val abandoning = this.abandonedSet as MutableSet<Any?>?
                    if (abandoning != null) {
                        val content = remembered.content
                        val size = remembered.size
                        var i = 0
                        // The index advances only after onRemembered returns, and a throw leaves
                        // the loop through the rethrow, so no observer is skipped silently.
                        while (i < size) {
                            val holder = content[i] as ObserverHolder
                            val observer = holder.observer
                            abandoning.remove(observer)
                            try {
                                observer.onRemembered()
                                i++
                            } catch (e: Throwable) {
                                val context = callbacks as ErrorContext?
                                if (context != null) {
                                    ErrorReporting.attach(e, ErrorInfoBlock(context, holder, 15))
                                }
                                throw e
                            }
                        }
                    }
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Runs queued Runnables in recording order and clears the queue only when all of them finish;
     * if one throws, the whole queue, including those already run, stays queued.
     */
    fun dispatchSideEffects() {
        val sideEffectQueue = sideEffectQueue as ObjectVector
        if (sideEffectQueue.size != 0) {
            Trace.beginSection("Compose:sideeffects")
            try {
                val content = sideEffectQueue.content
                val size = sideEffectQueue.size
                for (i in 0 until size) {
                    (content[i] as Runnable).run()
                }
                sideEffectQueue.clear()
            } finally {
                Trace.endSection()
            }
        }
    }

    companion object {
        /**
         * Removes [holder] from the lists nested in the observers of [list], searching depth first.
         */
        @JvmStatic
        fun containsInvalidation(holder: ObserverHolder, list: ObjectVector): Boolean {
            val content = list.content
            val size = list.size
            for (i in 0 until size) {
                val observer = (content[i] as ObserverHolder).observer
                if (observer is NestedObserver) {
                    val nested = observer.nestedList
                    // The search stops at the first nested list that held holder, so at most one
                    // copy is removed. For example, if the top list has a holder whose observer
                    // nests list L1 lacking holder, and an entry of L1 nests L2 containing it, the
                    // call recurses into L1, removes holder from L2 and returns true.
                    if (nested.remove(holder) || containsInvalidation(holder, nested)) {
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * A holder remembered earlier in the same pass is removed from the remembered set and then
     * from currentRemembered, remembered or a nested list, tried in that order, and its observer
     * joins abandonedSet so abandonChanges reports it instead of onRemembered followed by
     * onForgotten. Any other holder is queued for forgetting unless ignoredSet contains it.
     */
    fun recordWrite(holder: ObserverHolder) {
        val remembered = remembered as ObjectVector
        if ((rememberSet as MutableScatterSet<Any?>).contains(holder)) {
            // Remembered and forgotten in the same pass: drop it from every pending remember list.
            (rememberSet as MutableScatterSet<Any?>).remove(holder)
            if (!(currentRemembered as ObjectVector).remove(holder) && !remembered.remove(holder)) {
                containsInvalidation(holder, remembered)
            }
            val abandonedSet = abandonedSet as MutableSet<Any?>?
            abandonedSet?.add(holder.observer)
        } else {
            val ignoredSet = ignoredSet as MutableScatterSet<Any?>?
            if (ignoredSet == null || !ignoredSet.contains(holder)) {
                (forgetQueue as ObjectVector).add(holder)
            }
        }
    }

    /**
     * dispose must run first because it nulls abandonedSet and callbacks, which would otherwise
     * wipe the values set here.
     */
    fun attach(set: Set<*>?, callbacks: ErrorContext?) {
        dispose()
        abandonedSet = set
        this.callbacks = callbacks
    }

    /**
     * Installs a new PageStore and hint receiver, publishes a snapshot, optionally logs, updates
     * load states and may send an initial viewport hint; a cancellation anywhere in that sequence
     * restores the previous store and receiver.
     */
    suspend fun presentPagingData(
        presented: List<TransformedPage>,
        placeholdersBefore: Int,
        placeholdersAfter: Int,
        isProcessed: Boolean,
        sourceLoadStates: LoadStates?,
        mediatorLoadStates: LoadStates?,
        hintReceiver: HintReceiver?
    ) {
        // Processed data must bring source load states; otherwise the call fails before any state
        // changes.
        if (isProcessed && sourceLoadStates == null) {
            Preconditions.fail("Cannot dispatch LoadStates in PagingDataPresenter without source LoadStates set.")
            return
        }
        // Kept so a cancelled presentation can put the earlier store and receiver back.
        val previousStore = rememberSet as PageStore
        val previousHintReceiver = callbacks as HintReceiver?
        val newStore = PageStore(placeholdersBefore, placeholdersAfter, presented)
        rememberSet = newStore
        callbacks = hintReceiver
        try {
            val presenter = ignoredSet as PagingPresenter
            val snapshot = presenter.repository.snapshot()
            presenter.snapshotState.setValue(snapshot)

            // The summary is built only when debug logging for the Paging tag is enabled.
            if (Build.ID != null && Log.isLoggable("Paging", Log.DEBUG)) {
                val logSummary = "Presenting data (\n                            |   first item: " +
                    presented.firstOrNull()?.data?.firstOrNull() +
                    "\n                            |   last item: " +
                    presented.lastOrNull()?.data?.lastOrNull() +
                    "\n                            |   placeholdersBefore: " + placeholdersBefore +
                    "\n                            |   placeholdersAfter: " + placeholdersAfter +
                    "\n                            |   hintReceiver: " + hintReceiver +
                    "\n                            |   sourceLoadStates: " + sourceLoadStates +
                    "\n                        "
                val withMediator = if (mediatorLoadStates != null) {
                    logSummary + "|   mediatorLoadStates: " + mediatorLoadStates + "\n"
                } else {
                    logSummary
                }
                PagingLog.debug(withMediator + "|)")
            }
            // The check at the top makes sourceLoadStates non-null whenever isProcessed is true.
            if (isProcessed) {
                (currentRemembered as LoadStateCollection).set(sourceLoadStates!!, mediatorLoadStates)
            }
            // For an empty store the receiver gets a hint built from half of dataCount; with
            // dataCount 7, both indices are 3 by integer division.
            if (newStore.size() == 0) {
                val receiver = callbacks as HintReceiver?
                if (receiver != null) {
                    val half = newStore.dataCount / 2
                    receiver.accessHint(InitialViewportHint(half, half, newStore.firstPageOffset(), newStore.lastPageOffset()))
                }
            }
        } catch (e: CancellationException) {
            rememberSet = previousStore
            callbacks = previousHintReceiver
            throw e
        }
    }

    /**
     * Duplicates collapse through toSet, and an empty list skips the edit entirely.
     */
    suspend fun prefetchKeys(list: List<*>) {
        val set = list.toSet()
        if (set.isNotEmpty()) {
            val store = AppDataStore.get(abandonedSet as ReSearchApplication)
            PreferenceEdits.edit(store, EditBlock(this, set, null, 3))
        }
    }

    suspend fun purgeStale() {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, UriOperationContinuation(12, null, this))
    }

    /**
     * deleteEntry, removeFile and markDone differ only in the mode number given to KeyEditBlock;
     * each call runs its own edit.
     */
    suspend fun deleteEntry(name: String) {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, KeyEditBlock(name, null, 0))
    }

    suspend fun removeFile(path: String) {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, KeyEditBlock(path, null, 1))
    }

    suspend fun setFlag(key: String, value: Boolean) {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, FlagEditBlock(key, value, null))
    }

    suspend fun markDone(key: String) {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, KeyEditBlock(key, null, 2))
    }

    /**
     * Unset keys fall back to false, false and true respectively; the values come from the first
     * emission of the preference data.
     */
    suspend fun readDisplayOptions(): DisplayOptions {
        val data = (AppDataStore.get(abandonedSet as ReSearchApplication).delegate as DataStoreSource).data()
        val preferences = FlowOps.first(data) as PreferenceValues
        return DisplayOptions(
            (preferences.valueOf(PreferenceKeys.FIRST_DISPLAY_FLAG) as Boolean?) ?: false,
            (preferences.valueOf(PreferenceKeys.SECOND_DISPLAY_FLAG) as Boolean?) ?: false,
            (preferences.valueOf(PreferenceKeys.THIRD_DISPLAY_FLAG) as Boolean?) ?: true
        )
    }

    /**
     * Arguments go to FlagEditBlock as value then key, the reverse of setFlag, so Kotlin resolves
     * a different FlagEditBlock overload.
     */
    suspend fun saveString(key: String, value: Boolean) {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, FlagEditBlock(value, key, null))
    }

    suspend fun setEnabled(enabled: Boolean) {
        val store = AppDataStore.get(abandonedSet as ReSearchApplication)
        PreferenceEdits.edit(store, ToggleEditBlock(enabled, null))
    }

    /**
     * Flattens the items of all presented pages together with the placeholder counts.
     */
    fun snapshot(): ItemSnapshot {
        // For example, pages holding 3 and 2 items with 10 placeholders before and 5 after give a
        // 5-item list carrying 10 and 5 alongside; items keep the store's page order.
        val store = rememberSet as PageStore
        val placeholdersBefore = store.placeholdersBefore
        val placeholdersAfter = store.placeholdersAfter
        val pages = store.pages
        val items = ArrayList<Any?>()
        val size = pages.size
        var i = 0
        while (i < size) {
            val page = pages[i]
            i++
            items.addAll((page as TransformedPage).data)
        }
        return ItemSnapshot(items, placeholdersBefore, placeholdersAfter)
    }
}
