/*
 * Applies a two-color surface combination to the current ThemeState. It runs a ThemeApplier as a
 * task with default mutate priority and completes with Unit once that finishes.
 */
package unnamed

import androidx.compose.foundation.MutatePriority
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.State
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

class ThemeApplyLambda(
    val darkTheme: Boolean,
    val palette: ColorScheme?,
    val highContrast: Boolean,
    val themeState: State<*>,
    completion: Continuation<Any?>?,
) : SuspendLambdaBase(2, completion),
    SuspendFunction {

    var started: Boolean = false

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(completion as Continuation<*>?, scope as CoroutineScope) as ThemeApplyLambda).runSuspend(Unit)

    override fun create(completion: Continuation<*>?, value: Any?): Continuation<Unit> =
        ThemeApplyLambda(darkTheme, palette, highContrast, themeState, completion as Continuation<Any?>?)

    override fun runSuspend(result: Any?): Any? {
        val surfaceHigh = Colors.surfaceHigh
        val surface = Colors.surface

        if (started) {
            if (started) {
                Preconditions.check(result)
                return Unit
            }
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            return null
        }

        Preconditions.check(result)

        // Order matters: darkTheme wins first, a missing palette comes next, and highContrast is
        // checked last. Dark with high contrast still gives (surface, surface), while light with a
        // palette and high contrast gives (surface, surfaceHigh).
        val scheme = when {
            darkTheme -> SchemeCombo(surface, surface)
            palette == null -> SchemeCombo(surfaceHigh, surface)
            highContrast -> SchemeCombo(surface, surfaceHigh)
            else -> SchemeCombo(surface, surface)
        }
        // themeState is read once here, so later changes to it do not affect this run.
        val state = themeState.value as ThemeState
        // Set before execute, so a resumed call only checks its result and returns Unit.
        started = true
        val colors = state.colors

        val apply = ThemeApplier(state, scheme, null, 4)
        val applied =
            ChannelHolder.execute(ContextTask(MutatePriority.Default, colors, apply, null, 2), this)

        val suspended = COROUTINE_SUSPENDED
        if (applied === suspended)
            return suspended

        return Unit
    }
}
