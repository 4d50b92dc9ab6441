package unnamed

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs one UriOperationContinuation block as a coroutine on the given context. */
@Suppress("UNCHECKED_CAST")
suspend fun <T> runBlock(block: UriOperationContinuation, context: CoroutineContext = Dispatchers.IO): T =
    withContext(context, block as suspend CoroutineScope.() -> T)

data class FileEntry(val name: String, val uri: Uri)

/** A file or document behind a Uri, in the shape of androidx DocumentFile. */
abstract class ImportedFile {
    abstract fun exists(): Boolean
    abstract fun delete(): Boolean
    abstract fun getName(): String?
    abstract fun isDirectory(): Boolean
    abstract fun listFiles(): Array<ImportedFile>
    abstract fun getUri(): Uri?
    abstract fun length(): Long
}

class LocalDocumentFile(@JvmField val file: File) : ImportedFile() {
    override fun exists() = file.exists()
    override fun delete() = file.delete()
    override fun getName(): String? = file.name
    override fun isDirectory() = file.isDirectory
    override fun listFiles(): Array<ImportedFile> =
        file.listFiles()?.map { LocalDocumentFile(it) as ImportedFile }?.toTypedArray() ?: emptyArray()
    override fun getUri(): Uri? = Uri.fromFile(file)
    override fun length() = file.length()
}

/** A single content document, read through the context's resolver. */
class ContentDocumentFile : ImportedFile() {
    @JvmField var context: Context? = null
    @JvmField var uri: Uri? = null

    private fun <T> column(name: String, read: (android.database.Cursor) -> T): T? =
        context!!.contentResolver.query(uri!!, arrayOf(name), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) read(c) else null
        }

    override fun exists() = try { column(OpenableColumns.DISPLAY_NAME) { true } ?: false } catch (e: Exception) { false }
    override fun delete() = DocumentsContract.deleteDocument(context!!.contentResolver, uri!!)
    override fun getName(): String? = column(OpenableColumns.DISPLAY_NAME) { it.getString(0) }
    override fun isDirectory() = column(DocumentsContract.Document.COLUMN_MIME_TYPE) {
        it.getString(0) == DocumentsContract.Document.MIME_TYPE_DIR
    } ?: false
    override fun listFiles(): Array<ImportedFile> = emptyArray()
    override fun getUri(): Uri? = uri
    override fun length() = column(OpenableColumns.SIZE) { it.getLong(0) } ?: 0L
}

/** Folders and files by Uri; resolved folders are cached per Uri. */
class FileStore(mode: Byte) {
    @JvmField val cache = ConcurrentHashMap<Uri, ImportedFile>()

    fun resolve(uri: Uri): ImportedFile? {
        cache[uri]?.let { return it }
        val path = uri.path ?: return null
        if (uri.scheme != null && uri.scheme != "file") return null
        return LocalDocumentFile(File(path)).also { cache[uri] = it }
    }

    suspend fun listEntries(uri: Uri): List<FileEntry> = runBlock(UriOperationContinuation(this, uri, null))

    fun findFile(folder: Uri, name: String): ImportedFile? =
        resolve(folder)?.listFiles()?.firstOrNull { it.getName() == name }

    fun createFile(folder: Uri, name: String, replace: Boolean): Uri? {
        val dir = (resolve(folder) as? LocalDocumentFile)?.file ?: return null
        val file = File(dir, name)
        if (file.exists() && !replace) return null
        file.writeBytes(ByteArray(0))
        return Uri.fromFile(file)
    }

    companion object {
        suspend fun query(uri: Uri): ImportedFile? = runBlock(UriOperationContinuation(uri, null))
    }
}

/** One index record: the sort key, the headword as shown, and where its article lies. */
class IndexRecord(
    @JvmField val name: String,
    @JvmField val label: String,
    @JvmField val offset: Long,
    @JvmField val size: Int,
    @JvmField val flagged: Boolean,
) : Comparable<IndexRecord> {
    override fun compareTo(other: IndexRecord) =
        compareValuesBy(this, other, { it.name }, { it.label }, { it.offset })

    override fun toString() = "IndexRecord($name, $label, $offset, $size, $flagged)"

    companion object {
        /** Reads the next record that block 7 wrote; null at the end. */
        @JvmStatic
        fun read(input: DataInputStream): IndexRecord? {
            val name = try { DataWriter.readString(input) } catch (e: EOFException) { return null }
            return IndexRecord(name, DataWriter.readString(input), input.readLong(), input.readInt(), input.readByte().toInt() != 0)
        }

        /** Reads the records that block 7 wrote, in order, while take returns true; a missing file gives none. */
        fun scan(file: File, take: (IndexRecord) -> Boolean) {
            if (!file.exists()) return
            DataInputStream(file.inputStream().buffered(1 shl 16)).use { input ->
                while (true) {
                    val record = read(input) ?: return
                    if (!take(record)) return
                }
            }
        }

        /** Reads the records that block 7 wrote into out; a missing file adds nothing. */
        @JvmStatic
        fun readAll(file: File, out: MutableList<in IndexRecord>) = scan(file) { out.add(it) }

        /** Merges the sorted batch files into target as one sorted index, holding one record per batch at a time. */
        fun merge(batches: List<File>, target: File) {
            val inputs = batches.map { DataInputStream(it.inputStream().buffered(1 shl 16)) }
            try {
                val heads = PriorityQueue<Pair<IndexRecord, DataInputStream>>(compareBy { it.first })
                inputs.forEach { input -> read(input)?.let { heads.add(it to input) } }
                DataOutputStream(target.outputStream().buffered(1 shl 16)).use { out ->
                    val writer = DataWriter(out)
                    while (heads.isNotEmpty()) {
                        val (record, input) = heads.poll()
                        writer.writeRecord(record)
                        read(input)?.let { heads.add(it to input) }
                    }
                }
            } finally {
                inputs.forEach { it.close() }
            }
        }
    }
}

/** Strings of the index: a 4-byte length and the UTF-8 bytes. */
class DataWriter(private val stream: DataOutputStream) {
    fun writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        stream.writeInt(bytes.size)
        stream.write(bytes)
    }

    /** One record as block 7 writes it: name, label, an 8-byte offset, a 4-byte size and a 1-byte flag. */
    fun writeRecord(record: IndexRecord) {
        writeString(record.name)
        writeString(record.label)
        stream.writeLong(record.offset)
        stream.writeInt(record.size)
        stream.writeByte(if (record.flagged) 1 else 0)
    }

    companion object {
        fun readString(input: DataInputStream): String =
            ByteArray(input.readInt()).also { input.readFully(it) }.toString(Charsets.UTF_8)
    }
}

/** An imported dictionary: its copied DSL file and its index. */
data class DictionaryMeta(@JvmField val filePath: String, @JvmField val indexPath: String, @JvmField val name: String)
