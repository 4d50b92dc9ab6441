/*
 * Runs the download manager handler's cleanUp as a two-step suspend lambda and logs any exception
 * instead of propagating it. The first step marks the coroutine as invoked and calls cleanUp with
 * itself as the continuation. If cleanUp suspends, the resumption takes the invoked branch, which
 * checks the delivered result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Kinds 0 and 2 log a cleanup-after-cancellation message, and every other kind logs a
 * cleanup-after-error message.
 */
internal class CleanupCoroutine(
  private val kind: Byte,
  private val manager: DownloadManager,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

  private var invoked: Boolean = false

  @Suppress("UNCHECKED_CAST")
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when (kind.toInt()) {
    0 -> CleanupCoroutine(0, manager, completion as Continuation<Any?>)
    1 -> CleanupCoroutine(1, manager, completion as Continuation<Any?>)
    2 -> CleanupCoroutine(2, manager, completion as Continuation<Any?>)
    else -> CleanupCoroutine(3, manager, completion as Continuation<Any?>)
  }

  override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
    (this.create(p1, p2) as CleanupCoroutine).invokeSuspend(Result.success(Unit))

  override fun invokeSuspend(o: Result<Any?>): Any? {
    val errorMessage = when (kind.toInt()) {
      0 -> "Error during cleanup after cancellation"
      2 -> "Error during cleanup after cancellation"
      else -> "Error during cleanup after error"
    }

    if (invoked) {
      try {
        val result = o.getOrThrow() as Result<*>
        return Unit
      } catch (e: Exception) {
        Log.e("DownloadManager", errorMessage, e)
        return Unit
      }
    } else {
      o.getOrThrow()
      try {
        val handler = manager.handler
        // Set before calling cleanUp so that a resumption enters the first branch instead of
        // running cleanup again.
        this.invoked = true
        val result = handler.cleanUp(this)
        // Passing COROUTINE_SUSPENDED back tells the caller to wait for resumption; any other
        // result completes at once with Unit.
        return if (result == COROUTINE_SUSPENDED) result else Unit
      } catch (e: Exception) {
        Log.e("DownloadManager", errorMessage, e)
        return Unit
      }
    }
  }
}
