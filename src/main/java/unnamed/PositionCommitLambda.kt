/*
 * Saves a pointer position by packing its two floats into one Long and committing that value
 * through PositionStore on the repository's writer. saved is set before the commit, so a resumed
 * call only checks its result and returns Unit.
 */
package unnamed

import java.lang.Float.floatToRawIntBits
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class PositionCommitLambda(
    val repository: Repository,
    val x: Float,
    val y: Float,
    completion: Continuation<Any?>?,
) : SuspendLambdaBase(2, completion),
    SuspendFunction {

    var saved: Boolean = false

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(completion as Continuation<*>?, scope as CoroutineScope) as PositionCommitLambda).runSuspend(Unit)

    override fun create(completion: Continuation<*>?, value: Any?): Continuation<Unit> =
        PositionCommitLambda(repository, x, y, completion as Continuation<Any?>?)

    override fun runSuspend(result: Any?): Any? {
        if (saved) {
            if (!saved) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            Preconditions.check(result)
        } else {
            Preconditions.check(result)

            // x takes the high 32 bits and y the low 32; the mask stops a negative y, such as
            // -2.0f with bits 0xC0000000, from sign-extending over x.
            val packed =
                (floatToRawIntBits(x).toLong() shl 32) or
                    (floatToRawIntBits(y).toLong() and 0xffff_ffffL)

            saved = true

            val save = PositionStore.commit(repository.writer, packed, this)
            val suspended = COROUTINE_SUSPENDED
            if (save === suspended)
                return suspended
        }

        return Unit
    }
}
