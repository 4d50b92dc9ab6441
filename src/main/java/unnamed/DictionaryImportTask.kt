/*
 * Imports dictionary files picked by URI into a "dictionaries" folder under the app's external
 * files directory, written as a hand-built coroutine state machine. runSuspend walks the URIs and
 * skips any whose name is missing, unsafe or lacks a .dsl, .dsl.dz or .gz ending. Each new file
 * goes to DictionaryImport on Dispatchers.IO, and locals are copied into fields first so the
 * resumed call can rebuild its state. Progress and the final status go to scope.progress and
 * scope.onResult; cancellation resets the scope and rethrows, and other errors become a localized
 * error status.
 */
package unnamed

import android.app.Application
import android.net.Uri
import com.example.research.R
import com.example.research.ReSearchApplication
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.Dispatchers

class DictionaryImportTask(
    val scope: ImportScope,
    val uris: List<Uri>,
    completion: Continuation<Unit>?,
) : SuspendLambdaBase(1, completion),
    ProgressListener {

    /**
     * Locals are saved here just before the IO switch, and the resumed runSuspend reads them back
     * instead of starting over.
     */
    lateinit var app: Application
    lateinit var dictionaryDir: File
    lateinit var importedNames: MutableList<String>
    lateinit var messages: MutableList<String>
    lateinit var uriIterator: Iterator<Uri>
    lateinit var currentFile: File
    /**
     * totalFiles is the progress denominator and is never below 1; fileIndex and processedCount
     * both hold the index of the next URI after a file is handed off.
     */
    var totalFiles: Int = 0
    var fileIndex: Int = 0
    var processedCount: Int = 0

    /**
     * Set just before suspending, so the next call takes the restore branch.
     */
    var started: Boolean = false

    /**
     * Each invocation builds a new instance, so started and the saved fields begin unset.
     */
    override fun invoke(p1: Any?): Any? =
        DictionaryImportTask(scope, uris, p1 as Continuation<Unit>?).runSuspend(Unit)

    override fun runSuspend(result: Any?): Any? {
        val started = this.started
        val scope = this.scope
        val app: Application
        val dictionaryDir: File
        val importedNames: MutableList<String>
        val messages: MutableList<String>
        val uriIterator: Iterator<Uri>
        lateinit var currentFile: File
        var totalFiles = 0
        var total = 0
        var fileIndex: Int
        var processedCount = 0
        var afterImport: Boolean

        if (started) {
            if (!started) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            processedCount = this.processedCount
            fileIndex = this.fileIndex
            totalFiles = this.totalFiles
            currentFile = this.currentFile
            uriIterator = this.uriIterator
            messages = this.messages
            importedNames = this.importedNames
            dictionaryDir = this.dictionaryDir
            app = this.app
            // If this check throws, the file that was being imported is removed before the error
            // is reported.
            try {
                Preconditions.check(result)
            } catch (e: Exception) {
                return deletePartialFile(app, currentFile, e)
            }
            // Resumed after a file was imported on the background dispatcher.
            afterImport = true
        } else {
            Preconditions.check(result)
            app = scope.app as ReSearchApplication

            val root = app.getExternalFilesDir(null)
            dictionaryDir = File(root, "dictionaries")

            // Clamped to 1 so an empty URI list still divides safely when progress fractions are
            // computed.
            total = uris.size
            if (total < 1) {
                total = 1
            }
            (scope.messages as MutableList<*>).clear()

            // scope.messages was just cleared, so its size at the end counts only the files
            // imported in this run.
            importedNames = ArrayList()
            messages = ArrayList()

            if (!dictionaryDir.exists()) {
                dictionaryDir.mkdirs()
            }

            uriIterator = try {
                uris.iterator()
            } catch (e: CancellationException) {
                onCancelled(e)
            } catch (e: Exception) {
                return onFailed(app, e)
            }
            fileIndex = 0
            afterImport = false
        }

        // Each pass either takes the next URI or, when afterImport is set, records the file just
        // imported and then returns to the iterator.
        while (true) {
            if (!afterImport) {
                val hasNext = try {
                    uriIterator.hasNext()
                } catch (e: CancellationException) {
                    onCancelled(e)
                } catch (e: Exception) {
                    return onFailed(app, e)
                }
                val context = this.context
                if (hasNext) {
                    // fileIndex advances even for skipped URIs, so it counts every URI consumed.
                    val nextIndex = fileIndex + 1
                    lateinit var path: Uri
                    lateinit var target: File
                    try {
                        path = uriIterator.next()
                        Dispatch.ensureActive(context)
                        val fileName = scope.resolveName(path)
                        if (fileName == null) {
                            fileIndex = nextIndex
                            continue
                        }

                        // Rejects empty names and names that could leave dictionaryDir: "a/b.dsl"
                        // or ".." adds an invalid-name message and moves on.
                        val validName =
                            if (fileName.isNotEmpty() &&
                                !fileName.contains('/') &&
                                !fileName.contains('\\') &&
                                !fileName.contains('\u0000') &&
                                fileName != "." &&
                                fileName != ".."
                            ) fileName else null
                        if (validName == null) {
                            messages.add(app.getString(R.string.import_invalid_file_name, fileName))
                            fileIndex = nextIndex
                            continue
                        }

                        // Locale.ROOT keeps case folding independent of the device language, so
                        // "WORDS.DSL" matches .dsl; any other ending is skipped with no message.
                        val normalized = fileName.lowercase(Locale.ROOT)
                        if (!normalized.endsWith(".dsl") &&
                            !normalized.endsWith(".dsl.dz") &&
                            !normalized.endsWith(".gz")
                        ) {
                            fileIndex = nextIndex
                            continue
                        }

                        // Progress before an import is the share of URIs consumed so far: the
                        // third of four URIs (fileIndex 2) reports 2/4 = 0.5.
                        scope.progress.update(
                            null,
                            Progress(fileIndex.toFloat() / total),
                        )

                        target = File(dictionaryDir, fileName)
                        // An existing file is not imported again but still goes into importedNames
                        // for the summary.
                        if (target.exists()) {
                            importedNames.add(fileName)
                            fileIndex = nextIndex
                            continue
                        }
                    } catch (e: CancellationException) {
                        onCancelled(e)
                    } catch (e: Exception) {
                        return onFailed(app, e)
                    }

                    // From here on, errors go through deletePartialFile, which removes target if
                    // it exists.
                    val import = try {
                        DictionaryImport(this.scope, path, app, target, fileIndex, total, null)
                    } catch (e: Exception) {
                        return deletePartialFile(app, target, e)
                    }
                    currentFile = target
                    totalFiles = total

                    // The resumed call rebuilds its state only from these fields, so they and
                    // started must be set before the switch. Saving nextIndex makes the resumed
                    // pass continue with the following URI.
                    val outcome = try {
                        this.app = app
                        this.dictionaryDir = dictionaryDir
                        this.importedNames = importedNames
                        this.messages = messages
                        this.uriIterator = uriIterator
                        this.currentFile = currentFile
                        this.totalFiles = totalFiles
                        this.fileIndex = nextIndex
                        this.processedCount = nextIndex
                        this.started = true
                        ContextSwitch.run(Dispatchers.IO, import, this)
                    } catch (e: Exception) {
                        return deletePartialFile(app, currentFile, e)
                    }
                    // The import's completion later resumes runSuspend through the started branch.
                    if (outcome === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                    processedCount = nextIndex
                    fileIndex = processedCount
                    afterImport = true
                    continue
                }

                try {
                    Dispatch.ensureActive(context)
                    // A plain success becomes StatusDone and every other known outcome a
                    // StatusMessage; an unknown outcome throws and is reported through onFailed.
                    val summary = ChannelHolder.summarize(scope.messages.size, importedNames, messages)
                    val formatter = StringFormatter(app, 21)
                    val status: Any = when (summary) {
                        OutcomeSuccess -> StatusDone
                        is OutcomeFormatted -> StatusMessage(formatter.invoke(summary.items) as String)
                        is OutcomeMessage -> StatusMessage(summary.message)
                        OutcomeNothing -> StatusMessage(app.getString(R.string.import_nothing_imported))
                        else -> throw UnexpectedOutcomeException()
                    }
                    scope.progress.update(null, status)
                    val callback = scope.onResult
                    if (callback != null) {
                        callback.invoke(status)
                        return Unit
                    }
                    return null
                } catch (e: CancellationException) {
                    onCancelled(e)
                } catch (e: Exception) {
                    return onFailed(app, e)
                }
            }

            // Records the imported file, then reports the share of URIs consumed, clamped to [0,
            // 1]: after the third of four URIs this is 3/4 = 0.75.
            try {
                (scope.messages as MutableList<Any?>).add(currentFile)
                val progress = scope.progress
                val fraction = (processedCount.toFloat() / totalFiles).coerceIn(0.0f, 1.0f)
                progress.update(null, Progress(fraction))
                // On the resume path the local total starts at 0, so it is restored from the saved
                // field before later progress divides by it.
                total = totalFiles
                afterImport = false
            } catch (e: Exception) {
                return deletePartialFile(app, currentFile, e)
            }
        }
    }

    // Removes a partially imported file before reporting the failure.
    private fun deletePartialFile(app: Application, file: File, error: Exception): Any? =
        try {
            // After the deletion the error is rethrown, so it gets the same cancellation or
            // failure handling as any other error.
            var partial: File? = file
            if (!file.exists()) {
                partial = null
            }
            if (partial != null) {
                partial.delete()
            }
            throw error
        } catch (e: CancellationException) {
            onCancelled(e)
        } catch (e: Exception) {
            onFailed(app, e)
        }

    /**
     * Returning Nothing lets callers use it as an expression, and the rethrow makes the coroutine
     * still end as cancelled.
     */
    private fun onCancelled(error: CancellationException): Nothing {
        scope.resetState()
        scope.progress.update(null, StatusIdle)
        throw error
    }

    /**
     * Uses "Unknown error" when the exception has no message, and passes the same status to
     * onResult when a callback is set.
     */
    private fun onFailed(app: Application, error: Exception): Any? {
        val msg = error.message
        val status = StatusMessage(app.getString(R.string.import_error, msg ?: "Unknown error"))
        scope.progress.update(null, status)
        val callback = scope.onResult
        if (callback != null) {
            callback.invoke(status)
            return Unit
        }
        return null
    }
}
