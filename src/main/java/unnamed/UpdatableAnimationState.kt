/*
 * Holds a float value, a running flag, the last frame time and a velocity, and drives the value
 * toward zero on frame-clock frames; state is resolved once from the given spec through
 * SpringEngine.Factory. animateToZero sets running before the first frame, and its finally block
 * calls reset, so a cancelled or failed run still leaves the object ready for the next call.
 */
package unnamed

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs

class UpdatableAnimationState(owner: AnimationSpec<Float>) {

    var running = false
    var value = 0f
    val state = owner.resolve(SpringEngine.Factory)
    var lastFrameTime = Long.MIN_VALUE
    var velocity = ZERO_VELOCITY

    /**
     * Steps value toward zero one frame at a time until it is within 0.01, then awaits one
     * Completion frame if it is still nonzero.
     */
    suspend fun animateToZero(source: Source, scope: Scope) {
        if (running) {
            DebugLog.warn("animateToZero called while previous animation is running")
        }
        val ctx = coroutineContext
        // The duration scale is read once from the coroutine context; without one the run uses
        // 1.0.
        val durationScale = ctx[Colors.timingKey] as MotionDurationScale?
        val start = if (durationScale != null) durationScale.scale() else 1.0f
        running = true
        try {
            do {
                if (abs(value) < 0.01f) break
                val step = Step(this, start, source)
                Dispatch.frameClock(ctx).awaitFrame(step)
                scope.cancel()
            } while (start != 0f)
            if (abs(value) != 0f) {
                val last = Completion(this, source, 24)
                Dispatch.frameClock(ctx).awaitFrame(last)
                scope.cancel()
            }
        } finally {
            reset()
        }
    }

    private fun reset() {
        lastFrameTime = Long.MIN_VALUE
        velocity = ZERO_VELOCITY
        running = false
    }

    companion object {
        @JvmField
        val ZERO_VELOCITY = AnimationVector1D(0.0f)
    }

}
