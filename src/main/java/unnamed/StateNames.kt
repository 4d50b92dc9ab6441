@file:Suppress("UNCHECKED_CAST")

package unnamed

import java.util.AbstractMap.SimpleEntry
import java.util.TreeMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Loads [source]'s value into a holder. load is written in continuation-passing form: while the
 * source suspends, StateContinuation keeps the holder and whether it was empty.
 */
class StateStore(@JvmField val source: suspend () -> Any?) {
    /** Returns true when the holder was empty before this load, or COROUTINE_SUSPENDED. */
    fun load(holder: StateHolder?, continuation: Continuation<*>): Any? {
        val frame = if (continuation is StateContinuation && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else StateContinuation(this, continuation)
        when (frame.label) {
            0 -> {
                ResultUtils.throwOnFailure(frame.result)
                frame.savedHolder = holder
                frame.savedFlag = holder!!.value == null
                frame.label = 1
                val value = callSuspend(frame) { source() }
                if (value === COROUTINE_SUSPENDED) return value
                frame.result = value
            }
            1 -> ResultUtils.throwOnFailure(frame.result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        frame.savedHolder!!.value = frame.result
        return frame.savedFlag
    }
}

/** Runs [step] for 0 until [count] in continuation-passing form, keeping the index in SuspendContinuation; returns count. */
class SuspendStateMachine(@JvmField val count: Int, @JvmField val step: suspend (Int) -> Unit) {
    fun invokeSuspend(continuation: Continuation<*>): Any? {
        val frame = if (continuation is SuspendContinuation && continuation.resultFlags and Int.MIN_VALUE != 0) {
            continuation.resultFlags -= Int.MIN_VALUE
            continuation
        } else SuspendContinuation(this, continuation)
        ResultUtils.throwOnFailure(frame.result)
        if (frame.resultFlags == 1) frame.savedInt++ else frame.resultFlags = 1
        while (frame.savedInt < count) {
            val i = frame.savedInt
            if (callSuspend(frame) { step(i) } === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            frame.savedInt++
        }
        return count
    }
}

/** A map holding its first [maxArraySize] keys in a sorted list and the rest in an overflow TreeMap. */
class SortedArrayMap<K : Comparable<K>, V> @JvmOverloads constructor(private val maxArraySize: Int = DEFAULT_SIZE) : AbstractMutableMap<K, V>() {
    @JvmField val entryList = ArrayList<MutableMap.MutableEntry<K, V>>()
    @JvmField val overflowEntries: MutableMap<K, V> = TreeMap()
    @JvmField var immutable = false

    fun checkMutable() {
        if (immutable) throw UnsupportedOperationException()
    }

    private fun search(key: K): Int = entryList.binarySearch { it.key.compareTo(key) }

    override fun put(key: K, value: V): V? {
        checkMutable()
        val i = search(key)
        if (i >= 0) return entryList[i].setValue(value)
        val at = -(i + 1)
        if (at >= maxArraySize) return overflowEntries.put(key, value)
        if (entryList.size == maxArraySize) entryList.removeAt(maxArraySize - 1).let { overflowEntries[it.key] = it.value }
        entryList.add(at, SimpleEntry(key, value))
        return null
    }

    /** Removes the list entry at [index]; the first overflow entry moves into the list. */
    fun removeEntryAt(index: Int): V {
        checkMutable()
        val removed = entryList.removeAt(index).value
        if (overflowEntries.isNotEmpty()) {
            val it = overflowEntries.entries.iterator()
            entryList.add(SimpleEntry(it.next()))
            it.remove()
        }
        return removed
    }

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>> = object : AbstractMutableSet<MutableMap.MutableEntry<K, V>>() {
        override val size: Int get() = entryList.size + overflowEntries.size
        override fun iterator() = MergedEntryIterator(this@SortedArrayMap) as MutableIterator<MutableMap.MutableEntry<K, V>>
        override fun add(element: MutableMap.MutableEntry<K, V>): Boolean = put(element.key, element.value) != element.value
    }

    companion object {
        const val DEFAULT_SIZE = 16
    }
}
