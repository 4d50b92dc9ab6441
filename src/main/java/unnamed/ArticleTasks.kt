package unnamed

import android.app.Application
import android.content.Context
import android.view.textclassifier.TextClassifier
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// Payloads and results of SuspendTask's kinds 0, 2-5 and 7, and the app's JSON.

object Serialization {
    @JvmField val json = JsonCodec(Json { ignoreUnknownKeys = true })
}

/** The about list, as res/raw/aboutlibraries.json holds it. */
@Serializable
class LibraryCatalog(val libraries: List<AboutLibrary> = emptyList())

@Serializable
class AboutLibrary(
    val uniqueId: String,
    val name: String = uniqueId,
    val artifactVersion: String? = null,
    val licenses: List<String> = emptyList(),
    @Serializable(with = OrganizationSerializer::class) val organization: AboutOrganization? = null,
    @Serializable(with = ScmSerializer::class) val scm: AboutScm? = null
)

private object OrganizationSerializer : KSerializer<AboutOrganization> by AboutOrganization.Companion.serializer()
private object ScmSerializer : KSerializer<AboutScm> by AboutScm.serializer()

/** Kind 4: a text classification session for an edit text (EDIT_TEXT) or a text view (TEXT_VIEW). */
class ClassifierRequest(@JvmField val context: Context, @JvmField val kind: WidgetKind) {
    @JvmField var classifier: TextClassifier? = null

    enum class WidgetKind { EDIT_TEXT, TEXT_VIEW }
}

class AppHolder(@JvmField val app: Application)

/** Kind 5's memory figures: heap MB available and maximal, memory classes, processors, system low-memory flag. */
data class MemoryStats(
    val availableMemoryMB: Long, val totalMemoryMB: Long, val memoryClass: Int, val largeMemoryClass: Int,
    val processors: Int, val lowMemory: Boolean
)

interface Releasable {
    fun release()

    companion object {
        @JvmStatic fun release(releasable: Releasable) = releasable.release()
    }
}

interface Disposable {
    fun dispose()
}

/** Kind 3's payload: held only for the task's lifetime. */
interface DataHolder

/** Kind 3's receiver. */
interface LambdaReceiver
