/*
 * Imports DSL dictionaries from a folder in three passes: gzip archives are unpacked into sibling
 * .dsl files and imported, then plain .dsl files from the first listing are imported, then a fresh
 * listing catches any .dsl still present. Sources are deleted once imported or once judged
 * redundant. Progress runs from 0 to 1, with each file getting an equal 1/total slice; a shared
 * IntBox counter moves one slice per finished file. Cancellation tells the scope to cancel and
 * rethrows, and any other exception becomes a failed Result.
 */
package unnamed

import android.net.Uri
import com.example.research.ReSearchApplication
import java.util.concurrent.CancellationException

internal class DslImporter(
    private val entries: List<FileEntry>?,
    private val scope: ImportScope,
    private val sourceUri: Uri,
    private val listener: ((Float) -> Unit)?
) {
    suspend operator fun invoke(): Result<Unit> {
        val fileStore = scope.fileStore
        val application = scope.application as ReSearchApplication
        return try {
            // Supplied entries are used as given; the folder is listed only when they are null.
            val listFiles = entries ?: fileStore.listEntries(sourceUri)
            val gzFiles = listFiles.filter {
                it.name.lowercase().endsWith(".gz")
            }
            val dslFiles = listFiles.filter {
                it.name.lowercase().let { name ->
                    name.endsWith(".dsl") &&
                        !name.endsWith(".dsl.dz") &&
                        !name.endsWith(".dsl.gz")
                }
            }
            val total = gzFiles.size + dslFiles.size
            val done = IntBox()

            for (entry in gzFiles) {
                var pathName = entry.name.dropLast(3)
                val lowerName = pathName.lowercase()
                // Archives that do not unpack to a DSL dictionary are discarded
                if (pathName.isBlank() || lowerName.endsWith(".gz") || lowerName.endsWith(".txt")) {
                    FileDecoder.delete(application, entry.uri)
                    advanceProgress(done, total, listener)
                    continue
                }
                if (lowerName.endsWith(".dsl")) {
                    pathName = pathName.dropLast(4)
                }
                val targetName = "$pathName.dsl"
                // If the target .dsl already exists, the archive is deleted without being decoded.
                val existing = fileStore.findFile(sourceUri, targetName)
                if (existing != null && existing.exists()) {
                    FileDecoder.delete(application, entry.uri)
                    advanceProgress(done, total, listener)
                    continue
                }
                // When creation returns null, the entry is skipped without advancing the counter.
                val target = fileStore.createFile(sourceUri, targetName, false) ?: continue
                if (FileDecoder.decode(application, entry.uri, target).isFailure) {
                    FileDecoder.delete(application, target)
                    advanceProgress(done, total, listener)
                    continue
                }
                val info = FileStore.query(target)
                if (info != null && info.exists()) {
                    // A decode that yields an empty file removes both the output and the archive.
                    if (info.length() == 0L) {
                        FileDecoder.delete(application, target)
                        FileDecoder.delete(application, entry.uri)
                        advanceProgress(done, total, listener)
                        continue
                    }
                    // The importer's own fraction is mapped into this file's slice: with done=2
                    // and total=4, start is 0.5 and step is 0.25, so an inner 0.4 reports 0.6.
                    val start = done.value.toFloat() / total
                    val step = 1.0f / total
                    reportProgress(total, listener, start)
                    val imported = scope.importDictionary(target, targetName, sourceUri) { fraction: Float ->
                        reportProgress(total, listener, start + step * fraction)
                    }
                    if (imported.isSuccess) {
                        FileDecoder.delete(application, target)
                    }
                }
                // The archive is removed whatever the import result; a decoded .dsl that failed to
                // import stays and is retried by the final pass.
                FileDecoder.delete(application, entry.uri)
                advanceProgress(done, total, listener)
            }
            for (entry in dslFiles) {
                // A compressed copy next to the plain file makes the plain one redundant
                val compressed = fileStore.findFile(sourceUri, entry.name + ".dz")
                if (compressed != null && compressed.exists()) {
                    FileDecoder.delete(application, entry.uri)
                    advanceProgress(done, total, listener)
                    continue
                }
                val start = done.value.toFloat() / total
                val step = 1.0f / total
                reportProgress(total, listener, start)
                val imported = scope.importDictionary(entry.uri, entry.name, sourceUri) { fraction: Float ->
                    reportProgress(total, listener, start + step * fraction)
                }
                if (imported.isSuccess) {
                    FileDecoder.delete(application, entry.uri)
                }
                advanceProgress(done, total, listener)
            }
            // Import the DSL files that are still left in the folder
            val remaining = fileStore.listEntries(sourceUri).filter {
                it.name.lowercase().let { name ->
                    name.endsWith(".dsl") &&
                        !name.endsWith(".dsl.dz") &&
                        !name.endsWith(".dsl.gz")
                }
            }
            // This pass passes no progress callback and does not move the counter.
            for (entry in remaining) {
                val imported = scope.importDictionary(entry.uri, entry.name, sourceUri, null)
                if (imported.isSuccess) {
                    FileDecoder.delete(application, entry.uri)
                }
            }
            // Sent directly because reportProgress stays silent when total is zero.
            listener?.invoke(1.0f)
            Result.success(Unit)
        } catch (e: CancellationException) {
            // The exception is rethrown after cleanup, so cancellation still reaches the caller.
            scope.cancelImport(sourceUri)
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun advanceProgress(done: IntBox, total: Int, listener: ((Float) -> Unit)?) {
        done.value += 1
        reportProgress(total, listener, done.value.toFloat() / total)
    }

    private fun reportProgress(total: Int, listener: ((Float) -> Unit)?, value: Float) {
        // With no files, the fractions computed earlier divide by zero, so nothing is reported;
        // coerceIn keeps other values within 0 to 1.
        if (total <= 0) return
        listener?.invoke(value.coerceIn(0.0f, 1.0f))
    }
}
