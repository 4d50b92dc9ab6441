/*
 * Packs four different import steps into one suspend block, choosing the step by the stage byte
 * that the chosen public constructor sets. Each constructor puts its arguments into the six
 * generic slots in its own order. The matching private method casts those slots back, so a slot's
 * meaning depends on the stage. The steps are checking entry availability, downloading a file,
 * fetching pages in parallel, and deduplicating and resolving text lines.
 */
package unnamed

import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class ImportTask private constructor(
    val stage: Byte,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val fourthArg: Any?,
    val fifthArg: Any?,
    val sixthArg: Any?
) : suspend (CoroutineScope) -> Any? {

    /**
     * Sets stage 0, with entries in thirdArg, request in fourthArg, repository in fifthArg and uri
     * in sixthArg.
     */
    constructor(entries: List<*>, repository: ImportScope, uri: Uri, request: List<*>) :
        this(0, null, null, entries, request, repository, uri)

    constructor(
        source: DownloadSource,
        path: String,
        file: File,
        firstState: StateHolder,
        secondState: StateHolder,
        thirdState: StateHolder
    ) : this(1, source, path, file, firstState, secondState, thirdState)

    /**
     * Sets stage 2, with the slot order differing from the parameter order: dir goes first, loader
     * second and items third.
     */
    constructor(
        items: List<*>,
        loader: PageLoader,
        dir: CacheDir,
        done: AtomicInteger,
        failed: AtomicInteger,
        bytes: AtomicLong
    ) : this(2, dir, loader, items, done, failed, bytes)

    constructor(lines: List<*>, job: ImportJob) :
        this(3, null, null, null, lines, null, job)

    /**
     * Any stage other than 0, 1 or 2 runs readLines, and only the last constructor leads there.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (stage.toInt()) {
            0 -> importEntries()
            1 -> downloadFile()
            2 -> loadPages(scope)
            else -> readLines()
        }
    }

    /**
     * Yields true when there is nothing to check, when every supported entry is already present
     * under the primary key, or when no supported entry is available; any exception yields false.
     */
    private suspend fun importEntries(): Any? {
        val repository = fifthArg as ImportScope
        return try {
            val entries = thirdArg as List<PageEntry>
            val pending = entries.filter { it.selected }
            if (pending.isEmpty()) return true

            val primary = DateSource.primaryKey()
            val fallback = DateSource.fallbackKey()
            val remote = repository.loadEntries(sixthArg as Uri, fourthArg as List<*>)
            val supported = pending.filter { PageEntry.isSupported(it.url) }
            if (supported.isEmpty()) return true
            if (supported.all { ImportScope.containsEntry(remote, it, primary) }) return true

            // Without the fallback key everywhere, an entry may still count as available through it
            val anyAvailable = if (supported.all { ImportScope.containsEntry(remote, it, fallback) }) {
                supported.any { repository.checkAvailability(it, primary) == AvailabilityState.AVAILABLE }
            } else {
                supported.any { entry ->
                    when (repository.checkAvailability(entry, primary).ordinal) {
                        0 -> true
                        1 -> repository.checkAvailability(entry, fallback) == AvailabilityState.AVAILABLE
                        2 -> false
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            }
            !anyAvailable
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun downloadFile(): Any? {
        val path = secondArg as String
        val source = firstArg as DownloadSource
        // use closes the stream even when importStream throws.
        return DownloadSource.openStream(path).use { stream ->
            (source.repository as ImportScope).importStream(
                stream,
                thirdArg as File,
                HolderCallback(fourthArg as StateHolder, 3),
                SourceCallback(source, fifthArg as StateHolder, 20),
                HolderCallback(sixthArg as StateHolder, 4),
                SourceCallback(source, path, 21)
            )
        }
    }

    private suspend fun loadPages(scope: CoroutineScope): Any? {
        val list = thirdArg as List<*>
        val loader = secondArg as PageLoader
        val dir = firstArg as CacheDir
        val done = fourthArg as AtomicInteger
        val failed = fifthArg as AtomicInteger
        val bytes = sixthArg as AtomicLong

        // Every async is started before any is awaited, so all page fetches run at once in the
        // given scope and share the atomic counters.
        val results = list.map { p ->
            scope.async(
                block = PageFetchAction(
                    loader,
                    p as PageItem,
                    dir, done,
                    failed,
                    bytes,
                    null
                )
            )
        }
        // awaitAll fails as soon as any fetch fails, and null results are dropped from the
        // returned list.
        return results.awaitAll().filterNotNull()
    }

    private suspend fun readLines(): Any? {
        val job = sixthArg as ImportJob
        val lines = fourthArg as List<*>
        val accepted = ArrayList<String>()

        // Deduplicate + track
        for (raw in lines) {
            val line = (raw as String).trim()
            // Blank lines and lines over 2048 characters are skipped, so "  " trims to length 0
            // and is ignored.
            if (line.length == 0 || line.length > 2048) continue
            val key = PageEntry.keyOf(line)
            // The key is claimed before resolving, so a second line with the same key in this
            // batch, or one already seen by the job, is skipped.
            if (!job.seenKeys.add(key)) continue
            try {
                when (job.resolver.resolve(line)) {
                    is ResolveSuccess -> accepted.add(line)
                    is ResolveFailure -> job.seenKeys.remove(key)
                    else -> throw NoWhenBranchMatchedException()
                }
            } catch (e: Exception) {
                // Releasing the key on failure lets the same line be tried again on a later call.
                job.seenKeys.remove(key)
            }
        }

        if (accepted.isNotEmpty()) {
            // Storing runs in the job's viewModelScope, not in the caller's scope, and only when
            // at least one line was accepted.
            job.viewModelScope.launch(block = StoreLinesTask(job, accepted, null, 1))
        }
        return Unit
    }
}
