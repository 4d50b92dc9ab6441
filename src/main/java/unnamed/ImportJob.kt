package unnamed

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SnapshotMutationPolicy
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.research.ReSearchApplication
import com.example.research.feature.download.service.DictionaryForegroundService
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


sealed interface ImportEvent
data object IdleEvent : ImportEvent
data object StartedEvent : ImportEvent
data object ClearedEvent : ImportEvent
data object FinishedEvent : ImportEvent
data object CancelledEvent : ImportEvent
data object ResumedEvent : ImportEvent

sealed interface ImportStatus
data object PendingStatus : ImportStatus
data object LoadingStatus : ImportStatus
data object ReadyStatus : ImportStatus
data object EmptyStatus : ImportStatus

sealed interface Overlay
data object DialogOverlay : Overlay
data object SheetOverlay : Overlay
data object MenuOverlay : Overlay

data class SessionState(val active: Boolean)
class ImportSession(val state: MutableStateFlow<SessionState> = MutableStateFlow(SessionState(false)))

data class ToggleState(val kind: Byte, val checked: Boolean)

/** Remembers between two combine runs whether the session was active. */
class PagingSource(var lastActive: Boolean = false)

data class ContentState(val summary: String, val entries: List<PageEntry>, val tasks: List<DictionaryMeta>, val session: SessionState)

data class ScreenInput(
    val event: ImportEvent, val title: String, val overlay: Overlay?, val status: ImportStatus,
    val editable: Boolean, val expanded: Boolean, val refreshing: Boolean, val loading: Boolean,
)

data class ScreenState(
    val summary: String, val title: String, val expanded: Boolean, val refreshing: Boolean, val loading: Boolean,
    val tasks: List<DictionaryMeta>, val status: ImportStatus, val toggle: ToggleState, val currentEvent: ImportEvent,
    val overlay: Overlay?, val entries: List<PageEntry>, val editable: Boolean, val hintVisible: Boolean, val sourceName: String?,
)

class FlowGroup(val baseFlow: MappedFlow, val mergedFlow: CombinedFlow, val firstFlow: MappedFlow, val secondFlow: MappedFlow, val thirdFlow: MappedFlow)

/** A Compose snapshot state holding any value. */
class StateHolder(value: Any?, policy: SnapshotMutationPolicy<Any?> = structuralEqualityPolicy()) :
    MutableState<Any?> by mutableStateOf(value, policy)

val PageEntry.key: String get() = PageEntry.keyOf(url)

/** The saved entries of the preferences repository, deleted by id. */
class EntryDao(private val repository: Repository) {
    suspend fun deleteByIds(ids: List<String>) {
        val edit: suspend (Preferences) -> Unit = { prefs ->
            val kept = repository.decodeList(prefs[PreferenceKeys.SAVED_ENTRIES]).filter { it.id !in ids }
            prefs[PreferenceKeys.SAVED_ENTRIES] = (repository.callbacks as JsonCodec).encode(ListOfSerializer(PageEntry.serializer(), 0), kept)
        }
        PreferenceEdits.edit(repository.writer, edit)
    }
}

val Repository.dao: EntryDao get() = EntryDao(this)

/** The stored display options (Settings). */
val Repository.flow: Flow<*> get() = releasing as Flow<*>

object EntryMatcher {
    /** A dictionary comes from a source when its file name starts with the source's dictionary code. */
    fun matches(entry: PageEntry, task: DictionaryMeta): Boolean =
        entry.code.isNotEmpty() && task.name.substringBefore('.').lowercase().startsWith(entry.code)
}

fun <T> MutableStateFlow<T>.post(value: T) {
    this.value = value
}

/** The dictionary screen's view model: the import job's events, status, pending deletions and screen state.
 * The handle makes the default factory build it with the current Application (see Controller). */
class ImportJob @JvmOverloads constructor(application: Application, handle: SavedStateHandle = SavedStateHandle()) : AndroidViewModel(application) {
    val loader: PageLoader = (application as ReSearchApplication).getLocalDictionaryRepository()
    val repository: Repository = (application as ReSearchApplication).getPreferencesManager()
    val settings: Repository get() = repository
    val resolver = ImportScope(application)
    val seenKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val pendingKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val events = MutableStateFlow<ImportEvent>(IdleEvent)
    val statusUpdates = MutableStateFlow<ImportStatus>(PendingStatus)
    val statusFlow: StateFlow<ImportStatus> get() = statusUpdates
    val session = ImportSession()
    val optionsFlow = MutableStateFlow<Overlay?>(null)
    val sourceText = StateHolder("")
    val uiState = MutableStateFlow(
        ScreenState("", "", false, false, true, emptyList(), PendingStatus, ToggleState(2, false), IdleEvent, null, emptyList(), true, false, null),
    )
    var needsRefresh = false
    var cancelled = false
    var finished = false
    @Volatile var currentStatus: ImportStatus = PendingStatus

    val flowGroup: FlowGroup = MappedFlow(repository.forgetQueue as Flow<*>, 0).let { base ->
        FlowGroup(
            base,
            CombinedFlow(arrayOf(loader.state, base), CombineTransform(1, null), 1),
            MappedFlow(loader.state, 1),
            MappedFlow(repository.sideEffectQueue as Flow<*>, 2),
            MappedFlow(loader.progress, 3),
        )
    }

    init {
        @Suppress("UNCHECKED_CAST")
        for (block in listOf(
            SuspendActionCoroutine(0, ChannelHolder, this, null), SuspendActionCoroutine(1, ChannelHolder, this, null),
            DispatchTask(this, 2), DispatchTask(this, 9), UriOperationContinuation(15, null, this),
        )) viewModelScope.launch(block = block as suspend CoroutineScope.() -> Unit)
        // Unconfined: each state is seen as it is set, so that a short import is not missed between two frames.
        viewModelScope.launch(Dispatchers.Unconfined) { followImports((application as ReSearchApplication).getDictionaryImportManager()) }
    }

    /** The import manager's states as the job's events: a start (a resume after a cancel), then its end;
     * the service clears importJob before it resets a stopped import to idle. */
    private suspend fun followImports(manager: DictionaryImportManager) {
        var importing = false
        manager.state.state.collect { state ->
            when {
                state is ImportingState && !importing -> {
                    importing = true
                    events.value = if (cancelled) ResumedEvent else StartedEvent
                }
                state === ImportIdleState && importing -> {
                    importing = false
                    events.value = if (manager.importJob == null) CancelledEvent else FinishedEvent
                }
            }
        }
    }

    /** Reads the dictionaries again on the IO dispatcher and posts the status they give. */
    suspend fun refresh() {
        statusUpdates.post(withContext(Dispatchers.IO, ImportJobBackgroundTask(this, null, 8)))
    }

    fun run(completion: Continuation<Any?>): Any? = callSuspend(completion) { refresh() }

    // ---- The dictionary screen's controls

    /** The selected dictionaries' file paths (blocks 5 and 6). */
    val selected = StateHolder(emptySet<String>())
    /** ImportTask 0's answer (true: nothing new to download) and each saved source's availability (block 3). */
    val checkAnswer = MutableStateFlow<Boolean?>(null)
    val availability = MutableStateFlow<Map<String, AvailabilityState>>(emptyMap())
    /** Why a dictionary could not be deleted (block 10). */
    val deleteMessage = MutableStateFlow<String?>(null)

    init {
        // On each change of the list the selection is narrowed to what is still there.
        viewModelScope.launch { loader.state.collect { runBlock<Any?>(UriOperationContinuation(it, selected, null, 5), Dispatchers.Main) } }
    }

    private val app: ReSearchApplication get() = getApplication()

    fun check() = viewModelScope.launch(Dispatchers.IO) {
        val entries = uiState.value.entries
        val folder = Uri.fromFile(app.getDictionaryImportManager().folder)
        checkAnswer.value = ImportTask(entries, resolver, folder, loader.state.value.map { it.name }).invoke(this) as Boolean
        availability.value = entries.associate { it.url to runBlock<AvailabilityState>(UriOperationContinuation(resolver, it, null, 3)) }
    }

    /** Starts the download service: the default task without an entry, else that entry's source. */
    fun download(entry: PageEntry?) = viewModelScope.launch {
        val intent = Intent(app, DictionaryForegroundService::class.java).setAction("com.example.research.START_DOWNLOAD")
        if (entry != null) {
            val url = sourceUrl(resolver, entry) ?: ImportScope.urlFor(entry, DateSource.primaryKey())
            intent.putStringArrayListExtra("source_urls", arrayListOf(url))
        }
        app.startService(intent)
    }

    /** Copies the picked files into the dictionaries folder, then imports that folder as after a download. */
    fun importFiles(uris: List<Uri>) = viewModelScope.launch {
        resolver.importFiles(uris)
        app.dictionaryPipelineCoordinator.onDownloadSuccess()
    }

    fun select(meta: DictionaryMeta) = viewModelScope.launch {
        if (meta.filePath in selected.value as Set<*>) selected.value = (selected.value as Set<*>) - meta.filePath
        else runBlock<Any?>(UriOperationContinuation(meta, selected, null, 6), Dispatchers.Main)
    }

    /** Deletes the selected dictionaries and their indexes, then reads the list again. */
    fun deleteSelected() = viewModelScope.launch {
        for (meta in loader.state.value.filter { it.filePath in selected.value as Set<*> }) {
            val result = runBlock<LoadResult>(UriOperationContinuation(meta, loader, null, 10))
            if (result.first == null) File(meta.indexPath).delete() else deleteMessage.value = result.first as String
        }
        DispatchTask(this@ImportJob, 6).invoke(this)
    }

    fun setFlag(key: PreferenceKey<Boolean>, value: Boolean) = viewModelScope.launch { repository.setFlag(key.key.name, value) }

    fun setEnabled(value: Boolean) = viewModelScope.launch { repository.setEnabled(value) }
}
