package unnamed

import com.example.research.R
import com.example.research.ReSearchApplication
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.Serializable

/** Entry rules shared by the sources: keys of lines, supported URLs, dictionary codes. */
open class PageEntryCompanion {
    fun keyOf(line: String) = line.trim().trimEnd('/').lowercase(Locale.ROOT)

    fun isSupported(url: String) = url.trim().lowercase(Locale.ROOT).let {
        it.startsWith("https://") || it.startsWith("http://") || it.startsWith("file:/")
    }

    companion object {
        @JvmStatic
        fun normalize(code: String) = code.trim().lowercase(Locale.ROOT)

        /** An entry with a dictionary code may use the fallback build when the primary one is missing. */
        @JvmStatic
        fun hasFallback(code: String) = normalize(code).isNotEmpty()
    }
}

/** A dictionary source: url may hold `{key}`, replaced by the build key (DateSource). */
@Serializable
data class PageEntry(
    @JvmField val id: String,
    @JvmField val url: String,
    @JvmField val code: String = "",
    @JvmField val selected: Boolean = true,
) {
    companion object : PageEntryCompanion() {
        /** copy with a changed code; bit 0 of mask keeps the old id. */
        @JvmStatic
        fun copy(entry: PageEntry, id: String?, code: String, mask: Int) =
            entry.copy(id = if (mask and 1 != 0 || id == null) entry.id else id, code = code)
    }
}

enum class AvailabilityState { AVAILABLE, NOT_FOUND, UNKNOWN }

/** Build keys: today's date (UTC) first, then the latest build. */
object DateSource {
    @JvmStatic
    fun primaryKey(): String = SimpleDateFormat("yyyyMMdd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    @JvmStatic
    fun fallbackKey() = "latest"
}

class ResolveSuccess(@JvmField val entry: PageEntry)
class ResolveFailure(@JvmField val line: String)

/** Saves the accepted source lines as entries in the preferences, then drops duplicates. */
class StoreLinesTask(val job: ImportJob, val lines: List<String>, completion: Continuation<*>?, kind: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val scope = job.resolver as ImportScope
        val repository = (scope.app as ReSearchApplication).getPreferencesManager()
        for (line in lines) (scope.resolve(line) as? ResolveSuccess)?.let { repository.saveDictionaryEntry(it.entry) }
        repository.purgeStale()
    }
}

/** Kind 3 holds the file a download starts, kind 4 the finished file. */
class HolderCallback(@JvmField val holder: StateHolder, kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        holder.value = value
    }
}

/** Kind 20 holds the bytes a download has written; kind 21 reports a failed download of the path. */
class SourceCallback(@JvmField val source: DownloadSource, @JvmField val target: Any, @JvmField val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (kind == 20) {
            (target as StateHolder).value = value
            return
        }
        val scope = source.importScope
        val error = (value as? Throwable)?.message ?: value.toString()
        scope.progress.update(null, StatusMessage(scope.app.getString(R.string.import_error, "$target: $error")))
    }
}

class PageItem(@JvmField val url: String, @JvmField val name: String)
class CacheDir(@JvmField val dir: File)

/** Fetches one page into the cache folder; counts it as done with its bytes, or as failed (null). */
class PageFetchAction(
    loader: PageLoader,
    val item: PageItem,
    val dir: CacheDir,
    val done: AtomicInteger,
    val failed: AtomicInteger,
    val bytes: AtomicLong,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> File? {
    override suspend fun invoke(p1: CoroutineScope): File? {
        val target = File(dir.dir, item.name)
        return try {
            val n = DownloadSource.openStream(item.url).use { input -> target.outputStream().use { input.copyTo(it) } }
            bytes.addAndGet(n)
            done.incrementAndGet()
            target
        } catch (e: IOException) {
            target.delete()
            failed.incrementAndGet()
            null
        }
    }
}
