package unnamed

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.example.research.MainActivity
import com.example.research.R
import com.example.research.ReSearchApplication
import com.example.research.feature.download.receiver.DownloadCancelReceiver
import com.example.research.feature.download.service.DictionaryForegroundService
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

// ---- The HTTP client: OkHttp under the names the application uses.

object HttpProtocol {
    @JvmField val HTTP_1_0 = Protocol.HTTP_1_0
    @JvmField val HTTP_1_1 = Protocol.HTTP_1_1
    @JvmField val H2_PRIOR_KNOWLEDGE = Protocol.H2_PRIOR_KNOWLEDGE
    @Suppress("DEPRECATION") @JvmField val SPDY_3 = Protocol.SPDY_3
}

class HttpClientBuilder {
    @JvmField var protocols: List<Protocol> = listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
}

internal fun Call.Factory.get(url: String): Call = newCall(Request.Builder().url(url).build())

/** Runs the call; a 404 is a FileNotFoundException, any other failure status an IOException. */
internal fun Call.fetch(): Response {
    val response = execute()
    if (!response.isSuccessful) {
        response.close()
        if (response.code == 404) throw FileNotFoundException(request().url.toString())
        throw IOException("HTTP ${response.code}: ${request().url}")
    }
    return response
}

private fun Function1<*, *>?.deliver(value: Any?) {
    @Suppress("UNCHECKED_CAST")
    (this as Function1<Any?, Any?>?)?.invoke(value)
}

// ---- States

/** A state holder; updateState(null, v) sets v whatever the current value, as StateFlowImpl does. */
class MutableState(initial: Any?) {
    @JvmField val state = MutableStateFlow(initial)

    fun updateState(expect: Any?, value: Any?): Boolean =
        if (expect == null) { state.value = value; true } else state.compareAndSet(expect, value)
}

class DownloadingState(@JvmField val progress: Float)
class ImportingState(@JvmField val progress: Float)
object ImportIdleState

/** How a download or an import ended: a null message is a success. */
class TerminalState(@JvmField val message: String?)

class ScheduledTask(private val job: Job) {
    fun cancel() = job.cancel()
}

/** Implemented by AddDictionarySources. */
interface DictionarySource

// ---- Local dictionaries

/** Called on memory pressure: idle connections of the app's HTTP client are closed. */
class MemoryTrimmer {
    fun trim(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) DownloadSource.client?.connectionPool?.evictAll()
    }
}

class DownloadSource(@JvmField val importScope: ImportScope, @JvmField val trimmer: MemoryTrimmer) {
    val repository: ImportScope get() = importScope

    companion object {
        /** The app's HTTP client, set once the download repository exists. */
        @Volatile @JvmField var client: OkHttpClient? = null
        private val fallback by lazy { OkHttpClient() }
        internal val calls = object : Call.Factory {
            override fun newCall(request: Request) = (client ?: fallback).newCall(request)
        }

        /** http(s) through the HTTP client; file: URIs and plain paths from the disk. */
        @JvmStatic
        fun openStream(path: String): InputStream {
            val uri = Uri.parse(path)
            return when (uri.scheme) {
                "http", "https" -> calls.get(path).fetch().body!!.byteStream()
                "file" -> FileInputStream(uri.path!!)
                else -> FileInputStream(path)
            }
        }
    }
}

/** The local dictionary repository: the imported dictionaries of the library. */
class PageLoader(private val app: ReSearchApplication, preferences: Repository) {
    @JvmField val downloadSource = DownloadSource(ImportScope(app), MemoryTrimmer())
    @JvmField val dispatcher: CoroutineDispatcher = Dispatchers.IO
    @JvmField val state = MutableStateFlow<List<DictionaryMeta>>(emptyList())
    @JvmField val progress = MutableStateFlow(0f)
    @JvmField @Volatile var loadingJob: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    init {
        load()
    }

    fun isLoading() = loadingJob?.isActive == true

    fun load(): Job = scope.launch(start = CoroutineStart.LAZY) { reload() }.also { loadingJob = it; it.start() }

    suspend fun reload() {
        progress.value = 0f
        state.value = withContext(dispatcher) { ImportScope.listLibrary(app) }
        progress.value = 1f
    }

    companion object {
        /** Reads back the index records that UriOperationContinuation block 7 writes. */
        @JvmStatic
        fun readIndex(file: File, out: ArrayList<IndexRecord>) = IndexRecord.readAll(file, out)
    }
}

object FileDecoder {
    /** Deletes a file: or content URI (UriOperationContinuation block 0); returns its result. */
    @JvmStatic
    suspend fun delete(context: Context, uri: Uri): Any? {
        @Suppress("UNCHECKED_CAST")
        val block = UriOperationContinuation(uri, context, null, 0) as suspend CoroutineScope.() -> Any?
        return withContext(Dispatchers.IO, block)
    }

    /** Unpacks a .gz source into target. */
    @JvmStatic
    suspend fun decode(context: Context, source: Uri, target: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            val input = if (source.scheme == "file") FileInputStream(source.path!!) else resolver.openInputStream(source)!!
            GZIPInputStream(input).use { gz ->
                val output = if (target.scheme == "file") FileOutputStream(target.path!!) else resolver.openOutputStream(target, "wt")!!
                output.use { gz.copyTo(it) }
            }
            Unit
        }
    }
}

// ---- Downloads and imports

/** The import manager: imports the dictionaries folder through the import pipeline. */
open class DictionaryImportManager(context: Context) {
    @JvmField val context: Context = context.applicationContext ?: context
    @JvmField @Volatile var importJob: Job? = null
    @JvmField val state = MutableState(ImportIdleState)
    @JvmField var callback: Function1<*, *>? = null
    @JvmField var terminalHandler: Function1<*, *>? = null
    private var target: Pair<ImportScope, Uri>? = null

    /** Runs in the pipeline's job; reports how the import ended unless it was cancelled. */
    suspend fun import(scope: ImportScope, folder: Uri) {
        importJob = currentCoroutineContext().job
        target = scope to folder
        state.updateState(null, ImportingState(0f))
        val result = scope.importFolder(folder) { state.updateState(null, ImportingState(it)) }
        val error = result.exceptionOrNull()
        val end = TerminalState(error?.let { context.getString(R.string.import_error, it.message ?: it.toString()) })
        // The library is read again first, so that the end of the import is seen with the new list.
        (context as ReSearchApplication).getLocalDictionaryRepository().reload()
        state.updateState(null, ImportIdleState)
        callback.deliver(end)
        terminalHandler.deliver(end)
    }

    /** Drops what a cancelled import left half-written and clears its messages. */
    fun reset() {
        target?.let { (scope, folder) -> scope.cancelImport(folder) }
    }
}

class DownloadRepository : DictionaryImportManager {
    private var preferences: Repository? = null
    private var http: OkHttpClient? = null

    /** The import manager. */
    constructor(context: Context) : super(context)

    /** The download repository. */
    constructor(context: Context, preferences: Repository, fileStore: FileStore, http: HttpClient) : super(context) {
        this.preferences = preferences
        this.http = http
        DownloadSource.client = http
    }

    val folder: File get() = File(context.getExternalFilesDir(null), "dictionaries")

    /** Fetches url into the dictionaries folder through a .part file; a cancel ends the call at once. */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun download(url: String, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val call = http!!.get(url)
        val stop = coroutineContext.job.invokeOnCompletion(onCancelling = true) { call.cancel() }
        try {
            call.fetch().use { response ->
                val name = File(response.request.url.pathSegments.last()).name
                if (name.isBlank() || name == "..") throw IOException("No file name in $url")
                val target = File(folder.apply { mkdirs() }, name)
                val part = File(folder, "$name.part")
                val body = response.body!!
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(1 shl 16)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            ensureActive()
                            output.write(buffer, 0, n)
                            done += n
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
                if (!part.renameTo(target)) throw IOException("Cannot rename ${part.name}")
                target
            }
        } finally {
            stop.dispose()
        }
    }

    /** The selected saved sources, for a download started without a list: each under the key it is found under. */
    suspend fun defaultSources(): List<String> {
        @Suppress("UNCHECKED_CAST")
        val entries = (preferences!!.forgetQueue as Flow<List<PageEntry>>).first()
        val scope = (context as ReSearchApplication).getLocalDictionaryRepository().downloadSource.importScope
        return entries.filter { it.selected }.mapNotNull { sourceUrl(scope, it) }
    }

    /** CleanupCoroutine's handler: removes partial downloads; never suspends. */
    fun cleanUp(completion: Continuation<*>): Any? {
        folder.listFiles { f -> f.name.endsWith(".part") }?.forEach { it.delete() }
        return Unit
    }
}

/**
 * The URL to download a source from, by block 3's rule: under the primary key when it is available there,
 * under the fallback key when it is available only through it; null when it is not found or its state is
 * unknown (ImportTask stage 0 counts an unknown state as not available).
 */
suspend fun sourceUrl(scope: ImportScope, entry: PageEntry): String? = withContext(Dispatchers.IO) {
    val primary = DateSource.primaryKey()
    when {
        runBlock<Any?>(UriOperationContinuation(scope, entry, null, 3)) != AvailabilityState.AVAILABLE -> null
        // Block 3 has cached the primary key's state, so this asks the server nothing more.
        scope.checkAvailability(entry, primary) == AvailabilityState.AVAILABLE -> ImportScope.urlFor(entry, primary)
        else -> ImportScope.urlFor(entry, DateSource.fallbackKey())
    }
}

class DownloadManager(@JvmField val repository: DownloadRepository, private val unknownError: String, private val notFound: String) {
    @JvmField val stateHolder = MutableState(null)
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @JvmField @Volatile var scheduledTask: ScheduledTask? = null
    @JvmField @Volatile var lastResult: List<File>? = null
    @JvmField @Volatile var downloadJob: Job? = null
    @JvmField var listener: Function1<*, *>? = null
    @JvmField var successHandler: Function0<*>? = null
    @JvmField var terminalHandler: Function1<*, *>? = null
    /** CleanupCoroutine cleans up through it. */
    @JvmField val handler = repository

    /** Downloads every URL; success reports through a scheduled task, a failure with its message. */
    suspend fun download(urls: List<String>) {
        val files = ArrayList<File>()
        try {
            stateHolder.updateState(null, DownloadingState(0f))
            for ((i, url) in urls.withIndex()) {
                files += repository.download(url) { stateHolder.updateState(null, DownloadingState((i + it) / urls.size)) }
            }
        } catch (e: Exception) {
            val cancelled = e is CancellationException || !currentCoroutineContext().isActive
            @Suppress("UNCHECKED_CAST")
            withContext(NonCancellable, CleanupCoroutine(if (cancelled) 0 else 1, this, null) as suspend CoroutineScope.() -> Any?)
            if (cancelled) {
                stateHolder.updateState(null, null)
                throw e as? CancellationException ?: CancellationException("Download cancelled").apply { initCause(e) }
            }
            val end = TerminalState(if (e is FileNotFoundException) notFound else unknownError)
            stateHolder.updateState(null, end)
            listener.deliver(end)
            terminalHandler.deliver(end)
            return
        }
        lastResult = files
        stateHolder.updateState(null, TerminalState(null))
        scheduledTask = ScheduledTask(scope.launch { if (lastResult != null) successHandler?.invoke() })
    }

    fun cancelAll() {
        scheduledTask?.cancel()
        lastResult = null
        downloadJob?.cancel()
        downloadJob = null
        stateHolder.updateState(null, null)
    }
}

class DownloadSourcesTask(
    private val manager: DownloadManager,
    private val sources: Collection<String>,
    completion: Continuation<*>?,
    kind: Byte,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = manager.download(sources.toList())
}

/** Kind 5: the default download, of the selected saved sources. */
class DictionaryTaskLambda(kind: Byte, completion: Continuation<*>?, private val manager: DownloadManager) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = manager.download(manager.repository.defaultSources())
}

/** The progress of the pipeline in percent: the download's, then the import's; null when idle. */
class PageList(private val downloads: StateFlow<Any?>, private val imports: StateFlow<Any?>) {
    @JvmField val changes: Flow<Any?> = merge(downloads, imports)

    fun current(): Int? =
        ((downloads.value as? DownloadingState)?.progress ?: (imports.value as? ImportingState)?.progress)?.let { (it * 100).toInt() }
}

class ProgressCache : LinkedHashMap<Any?, Any?>()

class DictionaryUseCase(@JvmField val value: Any) {
    constructor(scope: CoroutineScope, downloads: DownloadManager, imports: DictionaryImportManager, local: PageLoader) :
        this(PageList(downloads.stateHolder.state, imports.state.state))
}

/** Finds what the pipeline imports: the local repository's import scope and the download folder. */
class DictionaryResolver(private val local: PageLoader, private val downloads: DownloadRepository) {
    fun importScope(): ImportScope = local.downloadSource.importScope
    fun folder(): Uri = Uri.fromFile(downloads.folder)
}

abstract class PipelineCoordinator {
    @JvmField @Volatile var pipelineJob: Job? = null
}

/**
 * After a download, imports the folder (which reads the library again); at the end finishes the service.
 * Imports run one after another: one asked for while another runs is done by the same job once the running
 * one ends, on what the folder holds by then, so a cancel of the pipeline job stops both.
 */
class DictionaryPipelineCoordinator(
    private val scope: CoroutineScope,
    private val resolver: DictionaryResolver,
    private val importManager: DictionaryImportManager,
    private val presenter: DictionaryProgressPresenter,
    private val onStart: Function1<*, *>,
    private val onFinish: Function1<*, *>,
) : PipelineCoordinator() {
    private var importAgain = false

    @Synchronized
    fun onDownloadSuccess() {
        onStart.deliver(null)
        if (pipelineJob?.isActive == true) {
            importAgain = true
            return
        }
        importAgain = false
        pipelineJob = scope.launch {
            do importManager.import(resolver.importScope(), resolver.folder()) while (takeImportAgain())
        }
    }

    @Synchronized
    private fun takeImportAgain() = importAgain.also { importAgain = false }

    /** The pipeline ends with the last import. */
    @Synchronized
    fun onImportTerminal(state: Any?) {
        if (!importAgain) finish(state)
    }

    /** A failed download ends the pipeline unless an import still runs, which ends it. */
    @Synchronized
    fun onDownloadTerminal(state: Any?) {
        if (pipelineJob?.isActive != true) finish(state)
    }

    private fun finish(state: Any?) {
        presenter.stop()
        pipelineJob = null
        onFinish.deliver(state)
    }
}

/** Selectors 0 and 1 start the import and finish the pipeline in the service; 2 and 3 show a failure. */
class AppCallback(private val app: ReSearchApplication, private val selector: Byte) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (selector.toInt()) {
            0 -> send("com.example.research.START_IMPORT")
            1 -> send("com.example.research.FINISH_PIPELINE")
            else -> (value as? TerminalState)?.message?.let { message ->
                Handler(Looper.getMainLooper()).post { Toast.makeText(app, message, Toast.LENGTH_LONG).show() }
            }
        }
        return Unit
    }

    private fun send(action: String) {
        app.startService(Intent(app, DictionaryForegroundService::class.java).setAction(action))
    }
}

// ---- Notifications

class NotificationState(@JvmField val context: Context) {
    @JvmField var lastProgress = 0
    @JvmField val notificationManager = Manager(context.getSystemService(NotificationManager::class.java)!!)
    @JvmField val contentIntent: kotlin.Lazy<PendingIntent> = lazy {
        PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
    }
    @JvmField val cancelIntent: kotlin.Lazy<PendingIntent> = lazy {
        val intent = Intent("com.example.research.CANCEL_DOWNLOAD").setClass(context, DownloadCancelReceiver::class.java)
        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    }

    init {
        val name = context.getString(R.string.notification_channel_download_name)
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName(name).build()
        )
    }

    class Manager(@JvmField val manager: NotificationManager)

    companion object {
        const val CHANNEL = "downloads"
    }
}

/** Kind 15: the service's notification state. */
class NotificationLambda(private val context: Context, kind: Byte) : () -> Any? {
    override fun invoke(): Any? = NotificationState(context)
}

class NotificationBuilder(context: Context) : NotificationCompat.Builder(context, NotificationState.CHANNEL) {
    @JvmField var title: CharSequence? = null
    @JvmField var text: CharSequence? = null
    @JvmField val notification = Notification()
    @JvmField var contentIntent: PendingIntent? = null
    @JvmField var ongoing = false
    @JvmField var progressMax = 0
    @JvmField var progress = 0
    @JvmField var progressIndeterminate = false

    fun setFlag(mask: Int, value: Boolean) {
        notification.flags = if (value) notification.flags or mask else notification.flags and mask.inv()
    }

    override fun build(): Notification {
        setContentTitle(title).setContentText(text).setSmallIcon(notification.icon).setContentIntent(contentIntent)
            .setOngoing(ongoing).setOnlyAlertOnce(true).setProgress(progressMax, progress, progressIndeterminate)
        return super.build().also { it.flags = it.flags or notification.flags }
    }

    companion object {
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? = if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}

object ForegroundServiceHelper {
    @JvmStatic
    fun startForeground(service: Service, notification: Notification, type: Int) =
        ServiceCompat.startForeground(service, 1, notification, type)
}

/** Shows the pipeline's progress in notification 1, with a cancel action. */
class DictionaryProgressPresenter(scope: CoroutineScope, private val pages: PageList, @JvmField val notificationState: NotificationState) {
    @JvmField @Volatile var showing = false

    init {
        scope.launch { pages.changes.collect { show() } }
    }

    @Synchronized
    fun show() {
        val percent = pages.current()
        if (percent == null) {
            showing = false
            return
        }
        val state = notificationState
        if (showing && percent == state.lastProgress) return
        val context = state.context
        val builder = NotificationBuilder(context)
        builder.title = context.getString(R.string.notification_channel_download_name)
        builder.text = "$percent%"
        builder.notification.icon = android.R.drawable.stat_sys_download
        builder.contentIntent = state.contentIntent.value
        builder.ongoing = true
        builder.progressMax = 100
        builder.progress = percent
        builder.addAction(0, context.getString(android.R.string.cancel), state.cancelIntent.value)
        state.notificationManager.manager.notify(1, builder.build())
        state.lastProgress = percent
        showing = true
    }

    /** Waits for a post in progress, so that nothing is posted once the pipeline has ended. */
    @Synchronized
    fun stop() {
        showing = false
    }
}

class ConfigLoader(private val app: ReSearchApplication, completion: Continuation<*>?, private val kind: Byte) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val preferences = app.getPreferencesManager()
        return when (kind.toInt()) {
            0 -> (preferences.sideEffectQueue as Flow<*>).first()
            1 -> (preferences.currentRemembered as Flow<*>).first()
            2 -> preferences.readDisplayOptions()
            3 -> ThemeMode.valueOf((preferences.rememberSet as Flow<*>).first() as String)
            else -> preferences.purgeStale()
        }
    }
}
