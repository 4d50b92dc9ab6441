/*
 * Runs one of three suspend jobs for an ImportJob owner, chosen by variant, and completes with
 * Unit. started is set before the job starts, so a resumed call only checks its result and
 * returns.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class SuspendTaskLambda(
    val owner: ImportJob,
    completion: Continuation<Any?>?,
    val variant: Byte,
) : SuspendLambdaBase(2, completion),
    SuspendFunction {

    var started: Boolean = false

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(completion as Continuation<*>?, scope as CoroutineScope) as SuspendTaskLambda).runSuspend(Unit)

    /**
     * Each invocation gets a fresh instance carrying the same owner and variant.
     */
    override fun create(completion: Continuation<*>?, value: Any?): Continuation<Unit> =
        SuspendTaskLambda(owner, completion as Continuation<Any?>?, variant)

    override fun runSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED

        if (started) {
            if (!started) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            Preconditions.check(result)
        } else {
            Preconditions.check(result)
            started = true

            // Variant 0 runs the owner directly. Variant 1 collects TaskJob(owner, 5) through
            // awaitAll and a transform into Collector(owner, 0). Any other value collects
            // TaskJob(owner, 4) into Collector(owner, 1) with no transform.
            when (variant.toInt()) {
                0 -> {
                    if (owner.run(this) === suspended)
                        return suspended
                }

                1 -> {
                    val source = ResultUtils.wrap(TaskJob(owner, 5))
                    val equivalence = Equivalence.standard
                    val key = Stage.defaultKey

                    val processed =
                        Dispatch.transform(Stage.awaitAll(source, key, equivalence), 1)
                            .collect(
                                Collector(owner, 0),
                                this,
                            )

                    // A suspended collection hands control back, and its completion resumes this
                    // lambda through the started branch.
                    if (processed === suspended)
                        return suspended
                }

                else -> {
                    val xform = Position(28)
                    val f = Collector(owner, 1)

                    val collected =
                        Stage.awaitAll(
                            ResultUtils.wrap(TaskJob(owner, 4)),
                            xform,
                            Stage.defaults,
                        ).collect(
                            f,
                            this,
                        )

                    if (collected === suspended)
                        return suspended
                }
            }
        }

        return Unit
    }
}
