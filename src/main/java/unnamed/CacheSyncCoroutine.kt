/*
 * Builds the ScreenState for each new ContentState and ScreenInput pair, and applies the current
 * event's side effects to the ImportJob's flags, status stream and pending keys. It first checks
 * whether the session has gone from active to inactive since the last call, using the flag kept in
 * cache.lastActive. If a refresh is still owed, it posts one status computed on the IO dispatcher.
 * It then handles the event: it resets flags, clears pending keys, posts a final status, deletes
 * pending entries or relaunches work. Last, it copies the fields into ScreenState and works out
 * whether the hint is shown.
 */
package unnamed

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CacheSyncCoroutine(
  private val cache: PagingSource,
  private val owner: ImportJob,
) : suspend (ContentState, ScreenInput) -> ScreenState {

  override suspend fun invoke(config: ContentState, state: ScreenInput): ScreenState {
    val statusUpdates = owner.statusUpdates
    val pendingKeys = owner.pendingKeys
    val active = config.session.active

    // Leaving the active session triggers a single status refresh on the IO dispatcher
    if (cache.lastActive && !active && owner.needsRefresh) {
      owner.needsRefresh = false
      statusUpdates.post(withContext(Dispatchers.IO, ImportJobBackgroundTask(owner, null, 8)))
    }
    // Stored after the check so the next call compares against this call's value: true then false
    // fires the refresh once, and false then false does not.
    cache.lastActive = active

    val event = state.event
    when {
      event is IdleEvent || event is StartedEvent -> {
        // Arms the refresh for the next active-to-inactive transition, and resetting finished lets
        // a later FinishedEvent report again.
        owner.needsRefresh = true
        owner.cancelled = false
        owner.finished = false
      }
      event is ClearedEvent -> pendingKeys.clear()
      event is FinishedEvent -> {
        owner.needsRefresh = false
        // The finished guard makes repeated FinishedEvents post a status and delete entries only
        // once per run.
        if (!owner.finished) {
          owner.finished = true
          // An empty loader state always gives EmptyStatus, whatever the current status is.
          val status = if (owner.loader.state.value.isEmpty()) {
            EmptyStatus
          } else {
            val current = owner.currentStatus
            // Once finished, a pending, loading or (with dictionaries listed) empty status is reported as ready.
            if (current != PendingStatus && current != LoadingStatus && current != EmptyStatus) owner.currentStatus else ReadyStatus
          }
          statusUpdates.post(status)
          if (!pendingKeys.isEmpty()) {
            for (key in pendingKeys) {
              // Keys with no matching entry in config.entries are skipped, but they are still
              // dropped by the clear below.
              val entry = config.entries.firstOrNull { it.key == key }
              // Entries still matched by one of the tasks are kept
              if (entry != null && config.tasks.none { EntryMatcher.matches(entry, it) }) {
                (owner.repository.dao as EntryDao).deleteByIds(listOf(entry.id))
              }
            }
            pendingKeys.clear()
          }
        }
      }
      event is CancelledEvent -> {
        owner.needsRefresh = false
        owner.cancelled = true
        // Unlike the finished path, cancelling deletes every pending entry it finds, whether or
        // not a task still matches it.
        if (!pendingKeys.isEmpty()) {
          for (key in pendingKeys) {
            val entry = config.entries.firstOrNull { it.key == key }
            if (entry != null) {
              (owner.repository.dao as EntryDao).deleteByIds(listOf(entry.id))
            }
          }
          pendingKeys.clear()
        }
      }
      event is ResumedEvent && owner.cancelled -> {
        // The flag is reset before launching, so a second ResumedEvent starts nothing unless
        // another cancel comes first.
        owner.cancelled = false
        owner.viewModelScope.launch(block = UriOperationContinuation(15, null, owner) as suspend CoroutineScope.() -> Unit)
      }
    }

    val summary = config.summary
    val entries = config.entries
    val tasks = config.tasks
    val toggle = ToggleState(2, active)
    val currentEvent = state.event
    val title = state.title
    val overlay = state.overlay
    val status = state.status
    val editable = state.editable
    // The hint is true only while the session is inactive, the event is not idle, started or
    // cleared, and no dialog, sheet or menu overlay is open; for example, inactive with a
    // FinishedEvent and no overlay gives true.
    val hintVisible = !active && currentEvent !is IdleEvent && currentEvent !is StartedEvent &&
      currentEvent !is ClearedEvent && overlay !is DialogOverlay && overlay !is SheetOverlay &&
      overlay !is MenuOverlay
    val expanded = state.expanded
    val refreshing = state.refreshing
    val loading = state.loading
    val sourceName = owner.uiState.value.sourceName
    // Arguments are positional, so their order must follow the ScreenState constructor.
    return ScreenState(
      summary, title, expanded, refreshing, loading, tasks, status, toggle,
      currentEvent, overlay, entries, editable, hintVisible, sourceName,
    )
  }
}
