/*
 * Runs dictionary lookups into the Controller's document state and holds small value and state
 * types. showLookup is the shared path: it sets a loading state, looks the query up on the IO
 * dispatcher, then sets either an error or a loaded document at the scroll position it was given.
 * QueryTask calls it for a new query at the top, and ControllerTask calls it for the current query
 * at the saved position. CoroutineTask stops the previous job before running JobHolder's action,
 * so two runs of that action never overlap.
 */
package unnamed

import android.app.Application
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.research.R
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext

/** One job at a time: block 1 replaces currentJob with a CoroutineTask that first stops the previous one. */
class JobHolder(@JvmField val action: suspend () -> Unit) {
    @JvmField val currentJob = AtomicReference<Any?>()
}

class CoroutineTask(val previous: Any?, val holder: JobHolder, completion: Continuation<*>?, kind: Byte) :
    suspend (CoroutineScope) -> Unit {
    /**
     * cancelAndJoin waits until the previous job has finished cancelling, so the action never runs
     * alongside it. A null previous value, or one that is not a Job, is skipped.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        (previous as? Job)?.cancelAndJoin()
        holder.action()
    }
}

interface Value
class RankedValue(@JvmField val rank: Int) : Value

interface FeedbackSource
class Notifier(@JvmField val view: View) : FeedbackSource {
    fun perform(type: Int) = view.performHapticFeedback(type)
}
object FeedbackTypes {
    const val DEFAULT = HapticFeedbackConstants.TEXT_HANDLE_MOVE
}

class BooleanState(var value: Boolean)
class TextSnapshot(@JvmField val text: CharSequence)
class TextEditBuffer(initial: CharSequence) {
    @JvmField val text = StringBuilder(initial)
    /**
     * This follows StringBuilder.replace: an end past the length is clamped to it, and a start
     * that is negative, past the length or past end throws.
     */
    fun replace(start: Int, end: Int, value: String) {
        text.replace(start, end, value)
    }
}

/** A text field's committed text, edited through a buffer. */
class TextFieldState(initial: String = "") {
    var snapshot = TextSnapshot(initial)
        private set
    @JvmField val composingFlag = BooleanState(false)
    var composing = false

    /**
     * The buffer copies the current text, so edits stay out of snapshot until applyEdit replaces
     * it.
     */
    fun beginEdit() = TextEditBuffer(snapshot.text)
    fun applyEdit(buffer: TextEditBuffer) {
        snapshot = TextSnapshot(buffer.text.toString())
    }
}

interface ReleaseScope
class ReleaseTarget(@JvmField val source: MutableMap<Any?, Any?>)

object LifecycleScope {
    @JvmStatic
    fun scopeOf(model: ViewModel): CoroutineScope = model.viewModelScope
}

object PrintHelper {
    /** Whitespace runs become one space; quotes and punctuation around the text go. */
    @JvmStatic
    fun clean(text: String) = text.replace(Regex("\\s+"), " ").trim { it.isWhitespace() || it in "\"'“”‘’«»„.,;:!?()[]{}" }
}

/** Looks the query up in the imported dictionaries and shows the article or the error. */
internal suspend fun showLookup(controller: Controller, query: String, index: Int, offset: Int) {
    // Set first, so the state names the query while the lookup runs.
    controller.state.value = DocumentLoading(query)
    val app = controller.getApplication<Application>()
    // Only the lookup runs on the IO dispatcher; both state writes stay on the caller's context.
    val article = withContext(Dispatchers.IO) { ImportScope.lookup(app, query) }
    @Suppress("UNCHECKED_CAST")
    controller.state.value = if (article == null) DocumentError(query, app.getString(R.string.lookup_not_found, query))
    else DocumentLoaded(ImportScope.indexKey(query), query, SuspendTask(6, null, article).invokeSuspend(Unit) as List<Paragraph>, index, offset)
}

class QueryTask(val query: String, val controller: Controller, completion: Continuation<*>?, kind: Byte) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) = showLookup(controller, query, 0, 0)
}

/** Kind 11 shows the current query, if there is one, again at the saved scroll position. */
class ControllerTask(kind: Byte, completion: Continuation<*>?, val controller: Controller) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val query = controller.queryState.value as String
        // An empty query leaves the current state as it is.
        if (query.isNotEmpty()) showLookup(controller, query, controller.scrollIndex, controller.scrollOffset)
    }
}
