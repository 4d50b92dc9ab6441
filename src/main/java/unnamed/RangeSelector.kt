/*
 * Turns pointer input into selection ranges and a release velocity. needsUpdate offers each
 * accepted, sign-flipped position from an input batch to the events channel. applySelection later
 * drains that channel and merges the queued ranges into the one it received. It then feeds the
 * points to per-axis velocity trackers, runs the update and emits the velocity.
 */
package unnamed

import androidx.compose.ui.input.pointer.util.VelocityTracker1D
import kotlinx.coroutines.Job

class RangeSelector(
    viewport: Viewport,
    state: State,
    context: SelectorContext
) : BaseSelector(viewport, state, context) {

    var job: Job? = null
    val events: EventChannel = ChannelHolder.create(Int.MAX_VALUE, 6, null)

    suspend fun applySelection(viewport: Viewport, range: RangeInfo) {
        val store = stateStore
        val merged = ValueRef()
        merged.value = range
        val time = range.time
        val offset = range.offset
        // The offset packs x in the high and y in the low 32 bits.
        (store.xTracker as VelocityTracker1D).addPoint(time, Float.fromBits((offset shr 32).toInt()))
        (store.yTracker as VelocityTracker1D).addPoint(time, Float.fromBits((offset and 0xffffffffL).toInt()))

        // Ranges queued since the last call are folded in, so one update covers all of them and
        // the trackers get their latest combined point.
        val aggregate = reduceRanges(events)
        if (aggregate != null) {
            val aggregateTime = aggregate.time
            val aggregateOffset = aggregate.offset
            (store.xTracker as VelocityTracker1D).addPoint(aggregateTime, Float.fromBits((aggregateOffset shr 32).toInt()))
            (store.yTracker as VelocityTracker1D).addPoint(aggregateTime, Float.fromBits((aggregateOffset and 0xffffffffL).toInt()))
            merged.value = (merged.value as RangeInfo).merge(aggregate)
        }
        runUpdate(RangeUpdate(this, viewport, merged, null, 8))

        // Passing Float.MAX_VALUE as the maximum velocity leaves the tracked speed effectively
        // unclamped, and both axes are packed into one value for the event.
        val velocity = Preconditions.packFloats(
            (store.xTracker as VelocityTracker1D).velocity(Float.MAX_VALUE),
            (store.yTracker as VelocityTracker1D).velocity(Float.MAX_VALUE),
        )
        output.emit(VelocityEvent(velocity))
    }

    companion object {
        @JvmStatic
        fun reduceRanges(ranges: EventChannel): RangeInfo? {
            val source = ChannelSource(ranges, 1)
            var merged: RangeInfo? = null
            val iterator = SequenceBuilders.iterator(DrainJob(source, null))
            while (iterator.hasNext()) {
                var next = iterator.next() as RangeInfo
                if (merged != null) {
                    next = merged.merge(next)
                }
                merged = next
            }
            return merged
        }
    }

    fun needsUpdate(update: Update): Boolean {
        val batch = update.items.firstOrNull() as InputBatch?
        var offered: Boolean
        if (batch != null) {
            val list = batch.changes()
            val size = list.size
            var index = 0
            offered = false
            val events = this.events
            val viewport = this.viewport
            while (index < size) {
                val change = list[index] as InputChange
                // Negates both packed float coordinates.
                val position = change.position xor 0x8000000080000000uL.toLong()
                // Only positions whose mapped point checks non-zero in the viewport are queued.
                if (viewport.check(viewport.map(position)) != 0.0f) {
                    // Once an offer has succeeded offered stays true; a failed offer never clears it.
                    if (events.offer(RangeInfo(position, change.time, false)) is SendFailure && !offered) {
                        offered = false
                    } else {
                        offered = true
                    }
                }
                index++
            }
            // The batch's own position is queued last. When update.type is 12 it is queued even if
            // the check gives zero, and it is flagged as the final range.
            val position = batch.position xor 0x8000000080000000uL.toLong()
            val isFinal = update.type == 12
            if (viewport.check(viewport.map(position)) != 0.0f || isFinal) {
                if (events.offer(RangeInfo(position, batch.time, isFinal)) !is SendFailure || offered) {
                    offered = true
                } else {
                    offered = false
                }
            }
        } else {
            offered = false
        }
        // forceUpdate can request an update even when nothing was queued.
        return offered || forceUpdate
    }

}
