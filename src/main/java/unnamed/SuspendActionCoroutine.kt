/*
 * Hands a DispatchTask for the import job to the channel holder's execute as a two-step suspend
 * lambda. Kind 0 builds the task with 1, and any other kind builds it with 3. The invoked flag
 * separates the first call from the resumption, which only rethrows a failed result or returns
 * Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class SuspendActionCoroutine(
  private val kind: Byte,
  private val manager: ChannelHolder,
  private val request: ImportJob,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

  private var invoked: Boolean = false

  @Suppress("UNCHECKED_CAST")
  override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
    val request = request
    return when (kind.toInt()) {
      0 -> SuspendActionCoroutine(0, manager, request, completion as Continuation<Any?>)
      else -> SuspendActionCoroutine(1, manager, request, completion as Continuation<Any?>)
    }
  }

  override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? =
    (this.create(p1, p2) as SuspendActionCoroutine).invokeSuspend(Result.success(Unit))

  override fun invokeSuspend(o: Result<Any?>): Any? {
    if (invoked) {
      if (invoked) {
        o.getOrThrow()
        return Unit
      } else {
        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
    } else {
      o.getOrThrow()
      val task = when (kind.toInt()) {
        0 -> DispatchTask(request, 1)
        else -> DispatchTask(request, 3)
      }
      // Marked before execute so that resuming this continuation completes instead of dispatching
      // a second task.
      this.invoked = true
      val result = manager.execute(task, this)
      return if (result == COROUTINE_SUSPENDED) result else Unit
    }
  }
}
