@file:Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")

package unnamed

import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** Kind 0: saved entries, one per key; 1: the title; 2: the enabled flag; 3: loading progress under 1; 8: entries by url. */
class MappedFlow(private val flow: Flow<*>, private val kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) = flow.map { value ->
        when (kind) {
            0 -> (value as List<PageEntry>).distinctBy { it.key }
            1 -> "Dictionaries: ${(value as List<*>).size}"
            2 -> value as Boolean? ?: true
            3 -> (value as Float) < 1f
            else -> (value as List<PageEntry>).sortedBy { it.url }
        }
    }.collect(collector)
}

class CombinedFlow(private val flows: Array<Flow<*>>, private val transform: CombineTransform, kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) =
        combine(flows.toList() as List<Flow<Any?>>) { transform(it) }.collect(collector)
}

/** Emits the latest values of all its flows as one array. */
class ArrayCombinedFlow(private val flows: Array<Flow<*>>, kind: Int) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) =
        combine(flows.toList() as List<Flow<Any?>>) { it }.collect(collector)
}

/**
 * Kind 1: (dictionaries, entries) -> the dictionaries that come from a saved entry (the tasks);
 * kind 5: (entries, tasks, dictionaries, progress) -> [summary, entries, tasks, loading].
 */
class CombineTransform(private val kind: Int, completion: Continuation<*>?) : suspend (Array<Any?>) -> Any? {
    override suspend fun invoke(values: Array<Any?>): Any? {
        if (kind == 1) {
            val entries = values[1] as List<PageEntry>
            return (values[0] as List<DictionaryMeta>).filter { d -> entries.any { EntryMatcher.matches(it, d) } }
        }
        val entries = values[0] as List<*>
        val progress = values[3] as Float
        val percent = if (progress < 1f) " (${(progress * 100).toInt()}%)" else ""
        return listOf("Sources: ${entries.size}$percent", entries, values[1], progress < 1f && (values[2] as List<*>).isEmpty())
    }
}

/** Builds the content and the input from the combined flows and hands them to the job's CacheSyncCoroutine. */
class StateUpdateAction(private val previous: ValueRef, private val job: ImportJob, completion: Continuation<*>?) :
    suspend (Any?, Any?) -> ScreenState {
    override suspend fun invoke(header: Any?, details: Any?): ScreenState {
        val h = header as List<*>
        val d = details as Array<*>
        val sync = previous.value as CacheSyncCoroutine? ?: CacheSyncCoroutine(PagingSource(), job).also { previous.value = it }
        val loading = h[3] as Boolean
        return sync(
            ContentState(h[0] as String, h[1] as List<PageEntry>, h[2] as List<DictionaryMeta>, d[2] as SessionState),
            ScreenInput(
                d[3] as ImportEvent, d[5] as String, d[4] as Overlay?, d[1] as ImportStatus,
                d[6] as Boolean, (d[0] as DisplayOptions).first, d[7] as Boolean && !loading, loading,
            ),
        )
    }
}

/** Kind 0: the newest dictionary names the source; 1: events set the current status; 2: the screen state is published. */
class ImportJobCollector(private val job: ImportJob, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val newest = (value as List<DictionaryMeta>).maxByOrNull { File(it.filePath).lastModified() }
                job.uiState.update { it.copy(sourceName = newest?.name) }
            }
            1 -> if (value == StartedEvent || value == ResumedEvent) {
                job.currentStatus = LoadingStatus
            } else if (value == IdleEvent || value == ClearedEvent) {
                job.currentStatus = PendingStatus
            }
            else -> job.uiState.value = value as ScreenState
        }
    }
}

/**
 * The collectors of the source text, stopped by a cancelled job. Kind 0: text typed makes the session active;
 * kind 1: completed lines are added as sources, and lines taken out are marked for deletion.
 */
class Collector(private val owner: ImportJob, private val kind: Int) : FlowCollector<Any?> {
    private var lines = emptyList<String>()

    override suspend fun emit(value: Any?) {
        if (owner.cancelled) throw CancellationException("The import job was cancelled")
        if (kind == 0) {
            owner.session.state.value = SessionState(value.toString().isNotBlank())
            return
        }
        val current = Position(28)(value) as List<String>
        for (line in lines - current.toSet()) {
            owner.seenKeys.remove(PageEntry.keyOf(line))
            owner.pendingKeys.add(PageEntry.keyOf(line))
        }
        current.forEach { owner.pendingKeys.remove(PageEntry.keyOf(it)) }
        lines = current
        coroutineScope { ImportTask(current, owner).invoke(this) }
    }
}

/** Kind 5: the source text; 4: its lines. */
class TaskJob(private val owner: ImportJob, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = owner.sourceText.value.toString().let { if (kind == 5) it else it.lines() }
}

/** The completed (newline-ended), non-blank lines. */
class Position(kind: Int) : (Any?) -> Any? {
    override fun invoke(lines: Any?): Any? = (lines as List<String>).dropLast(1).map { it.trim() }.filter { it.isNotEmpty() }
}

class ReloadBlock(private val loader: PageLoader, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = loader.reload()
}

/** Reloads the dictionaries and gives the status they show: empty or ready. */
class ImportJobBackgroundTask(private val owner: ImportJob, completion: Continuation<*>?, kind: Int) :
    suspend (CoroutineScope) -> ImportStatus {
    override suspend fun invoke(scope: CoroutineScope): ImportStatus {
        owner.loader.reload()
        return (if (owner.loader.state.value.isEmpty()) EmptyStatus else ReadyStatus).also { owner.currentStatus = it }
    }
}
