package unnamed

import android.app.Application
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Locale
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

/** Sets the state; the expected value is not compared. */
fun MutableStateFlow<Any?>.update(expected: Any?, value: Any?) {
    this.value = value
}

data class Progress(@JvmField val fraction: Float)
object StatusDone
object StatusIdle
data class StatusMessage(val message: String)

object OutcomeSuccess
object OutcomeNothing
class OutcomeMessage(val message: String)
class OutcomeFormatted(val items: List<String>)
class UnexpectedOutcomeException : IllegalStateException("Unexpected import outcome")

/** Marks a task whose progress goes to ImportScope.progress. */
interface ProgressListener

/** The final outcome of an import: count files imported now, kept files already there, messages. */
fun importSummary(count: Int, kept: List<String>, messages: List<String>): Any = when {
    messages.size == 1 -> OutcomeMessage(messages[0])
    messages.size > 1 -> OutcomeFormatted(messages)
    count + kept.size > 0 -> OutcomeSuccess
    else -> OutcomeNothing
}

/** Kind 21 joins the messages of an import, one a line. */
class StringFormatter(context: Context, kind: Int) : (Any?) -> Any? {
    override fun invoke(items: Any?): Any? = (items as List<*>).joinToString("\n")
}

/** Copies one picked document into the dictionaries folder, reporting progress within its slice. */
class DictionaryImport(
    val scope: ImportScope,
    val uri: Uri,
    val app: Application,
    val target: File,
    val index: Int,
    val total: Int,
    completion: Continuation<*>?,
) : Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any? = callSuspend(p2) { copy(p1) }

    private fun copy(p1: CoroutineScope) {
        val size = scope.sizeOf(uri)
        val input = app.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
        input.use { source ->
            target.outputStream().use { out ->
                val buffer = ByteArray(1 shl 16)
                var copied = 0L
                while (true) {
                    p1.ensureActive()
                    val n = source.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    copied += n
                    if (size > 0) scope.progress.update(null, Progress((index + (copied.toFloat() / size).coerceAtMost(1f)) / total))
                }
            }
        }
    }
}

/**
 * Imports dictionary files: picked files into the dictionaries folder (DictionaryImportTask), a
 * folder of DSL files into the library with an index (DslImporter), and the dictionary sources.
 */
open class ImportScope @JvmOverloads constructor(
    @JvmField val app: Application,
    @JvmField val fileStore: FileStore = FileStore(1),
    @JvmField val client: Call.Factory = DownloadSource.calls,
) {
    val application: Application get() = app
    @JvmField val messages = ArrayList<Any?>()
    @JvmField val progress = MutableStateFlow<Any?>(StatusIdle)
    @JvmField var onResult: ((Any) -> Unit)? = null
    @JvmField val cache = DictionaryUseCase(ProgressCache())
    @JvmField var batchSize = 50_000

    suspend fun importFiles(uris: List<Uri>): Any? =
        suspendCoroutineUninterceptedOrReturn { c -> DictionaryImportTask(this, uris, null).invoke(c) }

    @JvmName("importFolder")
    suspend fun importFolder(folder: Uri, listener: ((Float) -> Unit)?): Result<Unit> =
        DslImporter(null, this, folder, listener)()

    fun resetState() = messages.clear()

    /** Drops what a cancelled import of the folder left half-written in the library. */
    fun cancelImport(sourceUri: Uri) {
        libraryDir(app).listFiles { f -> f.name.contains(".batch") || f.name.endsWith(PARTIAL) }?.forEach { it.delete() }
        resetState()
        progress.update(null, StatusIdle)
    }

    fun resolveName(uri: Uri): String? = when (uri.scheme) {
        "file", null -> uri.lastPathSegment
        else -> app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }

    fun sizeOf(uri: Uri): Long = when (uri.scheme) {
        "file", null -> File(uri.path ?: "").length()
        else -> app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L } ?: -1L
    }

    /** Copies one DSL dictionary into the library as UTF-8 and writes its sorted index. */
    @JvmName("importDictionary")
    suspend fun importDictionary(uri: Uri, name: String, sourceUri: Uri, listener: ((Float) -> Unit)?): Result<DictionaryMeta> =
        withContext(Dispatchers.IO) {
            val dir = libraryDir(app).apply { mkdirs() }
            val out = File(dir, name)
            val part = File(dir, name + PARTIAL)
            val idx = File(dir, "$name.idx")
            val batches = ArrayList<File>()
            try {
                val size = sizeOf(uri).toFloat()
                var read = 0L
                var reported = -1f
                val raw = app.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
                val counting = object : FilterInputStream(raw) {
                    override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).also { if (it > 0) read += it }
                }
                var records = ArrayList<IndexRecord>()
                val heads = ArrayList<String>()
                var bodyStart = 0L
                var pos = 0L
                fun flush() {
                    heads.forEachIndexed { i, head ->
                        headwordForms(head).forEach { h ->
                            records.add(IndexRecord(indexKey(h.replace(Regex("\\{[^}]*\\}"), "")), h.replace("{", "").replace("}", ""), bodyStart, (pos - bodyStart).toInt(), i > 0))
                        }
                    }
                    heads.clear()
                }
                suspend fun sortBatch() {
                    if (records.isEmpty()) return
                    @Suppress("UNCHECKED_CAST")
                    batches.add(IndexEntry(records as ArrayList<Comparable<Any>>, batches.size, out, this@ImportScope).invoke(this))
                    records = ArrayList()
                }
                // A headword line starts at column 0; its article is the indented lines after it.
                part.outputStream().buffered(1 shl 16).use { w ->
                    decodedReader(BufferedInputStream(counting)).useLines { lines ->
                        var inBody = false
                        for (line in lines) {
                            coroutineContext.ensureActive()
                            if (line.isNotBlank() && !line[0].isWhitespace() && !line.startsWith("#")) {
                                if (inBody) { flush(); if (records.size >= batchSize) sortBatch() }
                                heads.add(line.trim())
                                inBody = false
                            } else if (heads.isNotEmpty() && line.isNotBlank() && !inBody) {
                                bodyStart = pos
                                inBody = true
                            }
                            val bytes = (line + "\n").toByteArray(Charsets.UTF_8)
                            w.write(bytes)
                            pos += bytes.size
                            if (size > 0 && listener != null && read / size - reported >= 0.01f) {
                                reported = read / size
                                listener(reported.coerceAtMost(0.99f))
                            }
                        }
                        if (inBody) flush()
                    }
                }
                sortBatch()
                // The sorted batches are merged as streams, so that no step holds all the records.
                IndexRecord.merge(batches, idx)
                if (!part.renameTo(out)) throw IOException("Cannot rename ${part.name}")
                listener?.invoke(1f)
                Result.success(DictionaryMeta(out.path, idx.path, name))
            } catch (e: Exception) {
                part.delete()
                idx.delete()
                if (e is kotlinx.coroutines.CancellationException) throw e
                Result.failure(e)
            } finally {
                batches.forEach { it.delete() }
            }
        }

    /** Local file names in the folder, with the names that the caller counts as present. */
    suspend fun loadEntries(uri: Uri, request: List<*>): List<String> =
        fileStore.listEntries(uri).map { it.name } + request.map { it.toString() }

    /** Asks the source whether the entry's file exists under the key. */
    fun checkAvailability(entry: PageEntry, key: String): AvailabilityState {
        val url = urlFor(entry, key)
        @Suppress("UNCHECKED_CAST") val known = cache.value as MutableMap<Any?, Any?>
        synchronized(cache) { known[url] }?.let { return it as AvailabilityState }
        val state = try {
            if (url.startsWith("file:", true)) {
                if (File(Uri.parse(url).path ?: "").isFile) AvailabilityState.AVAILABLE else AvailabilityState.NOT_FOUND
            } else client.newCall(Request.Builder().url(url).head().build()).execute().use {
                when {
                    it.isSuccessful -> AvailabilityState.AVAILABLE
                    it.code == 404 || it.code == 410 -> AvailabilityState.NOT_FOUND
                    else -> AvailabilityState.UNKNOWN
                }
            }
        } catch (e: IOException) {
            AvailabilityState.UNKNOWN
        }
        if (state != AvailabilityState.UNKNOWN) synchronized(cache) { known[url] = state }
        return state
    }

    /** Parses a source line into an entry: an http(s) or file URL naming a file. */
    fun resolve(line: String): Any {
        val file = Uri.parse(line).lastPathSegment
        if (!PageEntry.isSupported(line) || file.isNullOrBlank()) return ResolveFailure(line)
        val code = file.substringBefore('.').replace("{key}", "").trim('-', '_', ' ')
        return ResolveSuccess(PageEntry(PageEntry.keyOf(line), line, PageEntryCompanion.normalize(code)))
    }

    /** Writes a downloaded stream to target, reporting start, bytes, the finished file or the failure. */
    fun importStream(
        input: InputStream, target: File,
        onStart: (Any?) -> Unit, onBytes: (Any?) -> Unit, onDone: (Any?) -> Unit, onFailure: (Any?) -> Unit,
    ): File? = try {
        target.parentFile?.mkdirs()
        onStart(target)
        target.outputStream().use { out ->
            val buffer = ByteArray(1 shl 16)
            var total = 0L
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                out.write(buffer, 0, n)
                total += n
                onBytes(total)
            }
        }
        onDone(target)
        target
    } catch (e: IOException) {
        target.delete()
        onFailure(e)
        null
    }

    companion object {
        const val PARTIAL = ".part"

        fun libraryDir(context: Context) = File(context.filesDir, "library")

        fun indexKey(text: String) = text.trim().lowercase(Locale.ROOT)

        /**
         * The forms a DSL headword stands for: with and without each optional part `(...)` (outside the
         * unsorted part `{...}`, which is kept for the key and the label); `\x` is x itself.
         */
        fun headwordForms(head: String): List<String> {
            var forms = listOf("")
            // The forms as they were before each open parenthesis.
            val before = ArrayList<List<String>>()
            var unsorted = false
            var i = 0
            while (i < head.length) {
                val c = head[i++]
                when {
                    c == '\\' -> if (i < head.length) head[i++].let { next -> forms = forms.map { it + next } }
                    c == '(' && !unsorted -> before.add(forms)
                    c == ')' && !unsorted && before.isNotEmpty() -> forms = before.removeAt(before.lastIndex) + forms
                    else -> {
                        if (c == '{' || c == '}') unsorted = c == '{'
                        forms = forms.map { it + c }
                    }
                }
            }
            return forms.map { it.replace(Regex("\\s+"), " ").trim() }.distinct()
        }

        fun urlFor(entry: PageEntry, key: String) = entry.url.replace("{key}", key)

        @JvmStatic
        fun containsEntry(remote: List<*>, entry: PageEntry, key: String) =
            Uri.parse(urlFor(entry, key)).lastPathSegment in remote

        /** The imported dictionaries, one per index in the library. */
        fun listLibrary(context: Context): List<DictionaryMeta> =
            libraryDir(context).listFiles { f -> f.name.endsWith(".idx") }.orEmpty().sortedBy { it.name }.map {
                val name = it.name.removeSuffix(".idx")
                DictionaryMeta(File(it.parentFile, name).path, it.path, name)
            }

        /** The articles for the query in every imported dictionary, body lines unindented. */
        fun lookup(context: Context, query: String): String? {
            val key = indexKey(query)
            val articles = listLibrary(context).flatMap { meta ->
                val records = ArrayList<IndexRecord>()
                // The index is sorted by name: it is read as a stream up to the first record past the key.
                IndexRecord.scan(File(meta.indexPath)) { if (it.name == key) records.add(it); it.name <= key }
                records.map { r ->
                    RandomAccessFile(meta.filePath, "r").use { f ->
                        f.seek(r.offset)
                        ByteArray(r.size).also { f.readFully(it) }.toString(Charsets.UTF_8)
                    }.lines().joinToString("\n") { it.trimStart(' ', '\t') }.trimEnd()
                }
            }.distinct()
            return if (articles.isEmpty()) null else articles.joinToString("\n")
        }

        /** A reader in the encoding the BOM or the zero bytes of UTF-16 show; UTF-8 otherwise. */
        fun decodedReader(input: BufferedInputStream): java.io.Reader {
            input.mark(4)
            val b = ByteArray(4).let { it.copyOf(input.read(it).coerceAtLeast(0)) }
            input.reset()
            val u = { i: Int -> if (i < b.size) b[i].toInt() and 0xFF else -1 }
            val charset = when {
                u(0) == 0xEF && u(1) == 0xBB && u(2) == 0xBF -> { input.skip(3); Charsets.UTF_8 }
                u(0) == 0xFF && u(1) == 0xFE -> { input.skip(2); Charsets.UTF_16LE }
                u(0) == 0xFE && u(1) == 0xFF -> { input.skip(2); Charsets.UTF_16BE }
                u(1) == 0 && u(0) > 0 -> Charsets.UTF_16LE
                u(0) == 0 && u(1) > 0 -> Charsets.UTF_16BE
                else -> Charsets.UTF_8
            }
            return input.reader(charset)
        }
    }
}
