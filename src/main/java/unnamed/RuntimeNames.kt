/*
 * Gives static, named entry points over Kotlin coroutine, flow, collection and Compose runtime
 * functions, for callers that pass explicit continuations and default-argument masks. callSuspend
 * is the core bridge: it starts a suspend block on a caller-given continuation and returns either
 * the value or COROUTINE_SUSPENDED. ContextSwitch, StageFlow and ChannelHolder route their
 * continuation-taking forms through it. Alongside are mutable boxes, a stack, a reflective
 * function-reference adapter, a compare-and-set state-flow wrapper and helpers that throw the
 * standard exceptions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_SUPER_CLASS", "NOTHING_TO_INLINE")

package unnamed

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.monotonicFrameClock
import androidx.compose.runtime.snapshotFlow
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope as KScope
import kotlinx.coroutines.SupervisorJob as KSupervisorJob
import kotlinx.coroutines.channels.BufferOverflow


/** Runs a suspend block with an explicit continuation: the value, or COROUTINE_SUSPENDED and `cont` is resumed later. */
fun callSuspend(cont: Continuation<*>, block: suspend () -> Any?): Any? =
    block.startCoroutineUninterceptedOrReturn(cont as Continuation<Any?>)

/**
 * A two-argument function type under its own name; it adds no members.
 */
interface SuspendFunction : Function2<Any?, Any?, Any?>

/**
 * The first commit's suspend lambdas: Kotlin ones override create(completion, value) and runSuspend,
 * Java ones create(Continuation, Object) and invokeSuspend; arity-1 ones invoke(p1).
 */
abstract class SuspendLambdaBase(arity: Int, completion: Continuation<*>?) :
    SuspendLambda(arity, completion as Continuation<Any?>?), Function1<Any?, Any?> {
    // Forwards the library's create(value, completion) to the completion-first overload, so a
    // subclass can override either ordering.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = create(completion, value)
    // This default applies only when a subclass overrides neither form; the !! throws
    // NullPointerException on a null completion.
    open fun create(completion: Continuation<*>?, value: Any?): Continuation<Unit> = super.create(value, completion!!)
    // invokeSuspend and runSuspend call each other, so a subclass must override one of the two or
    // the pair recurses without end; runSuspend gets the unboxed value, which is either a success
    // value or a Result.Failure.
    override fun invokeSuspend(result: Result<Any?>): Any? = runSuspend(result.value)
    open fun runSuspend(result: Any?): Any? = invokeSuspend(Result(result))
    // The single argument is used as the completion of a fresh instance, which is then run with
    // Unit; an argument that is not a Continuation throws ClassCastException.
    override fun invoke(p1: Any?): Any? = (create(p1 as Continuation<*>) as SuspendLambdaBase).runSuspend(Unit)
}

object ResultUtils {
    @JvmStatic fun throwOnFailure(result: Any?) {
        // An unboxed Result is either the value itself or a Result.Failure; only the latter
        // throws, rethrowing its stored exception.
        if (result is Result.Failure) throw result.exception
    }
    /**
     * snapshotFlow emits the block's result, then re-emits whenever snapshot state the block read
     * changes, skipping results equal to the previous one.
     */
    @JvmStatic fun wrap(block: Function0<Any?>): Flow<Any?> = snapshotFlow(block)
}



object Preconditions {
    @JvmStatic fun check(result: Any?) = ResultUtils.throwOnFailure(result)
    /**
     * Throws IllegalArgumentException, through IllegalStateHelper.fail.
     */
    @JvmStatic fun fail(message: String): Nothing = IllegalStateHelper.fail(message)
    /**
     * x's raw bits go to the high 32 bits and y's to the low 32. The mask stops a negative y's
     * sign extension from overwriting x. Example: 1f (0x3F800000) and 2f (0x40000000) give
     * 0x3F80000040000000.
     */
    @JvmStatic fun packFloats(x: Float, y: Float): Long =
        (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xffffffffL)
}


object OwnerUtils {
    /**
     * A plain Job: a failing child cancels it and its other children.
     */
    @JvmStatic fun createJob(): CompletableJob = Job()
}

object JobFactory {
    /**
     * With a SupervisorJob, a child can fail without cancelling the job or its siblings.
     */
    @JvmStatic fun createSupervisorJob(): CompletableJob = KSupervisorJob()
}


object ContextUtils {
    /**
     * Where both contexts hold an element with the same key, b's element wins.
     */
    @JvmStatic fun plus(a: CoroutineContext, b: CoroutineContext): CoroutineContext = a + b
}







/**
 * A null context or start also falls back to the default, whatever the mask says. Example: mask 3
 * gives EmptyCoroutineContext and CoroutineStart.DEFAULT. block must be a suspend lambda with a
 * CoroutineScope receiver.
 */
object BuildersKt {
    /** mask bit 0: context not given, bit 1: start not given (the launch$default form). */
    @JvmStatic fun launch(scope: KScope, context: CoroutineContext?, start: CoroutineStart?, block: Any, mask: Int): Job =
        scope.launch(
            if (mask and 1 != 0 || context == null) EmptyCoroutineContext else context,
            if (mask and 2 != 0 || start == null) CoroutineStart.DEFAULT else start,
            block as suspend KScope.() -> Unit,
        )
}

/**
 * Forwards unchanged to BuildersKt.launch, with the same mask rules.
 */
object LaunchUtils {
    @JvmStatic fun launch(scope: KScope, context: CoroutineContext?, start: CoroutineStart?, block: Any, mask: Int): Job =
        BuildersKt.launch(scope, context, start, block, mask)
}

/**
 * Also forwards unchanged to BuildersKt.launch.
 */
object CoroutineLaunchers {
    @JvmStatic fun launch(scope: KScope, context: CoroutineContext?, start: CoroutineStart?, block: Any, mask: Int): Job =
        BuildersKt.launch(scope, context, start, block, mask)
}

object ContextSwitch {
    /**
     * Suspends until block finishes in context and returns its result; cancelling the caller
     * cancels block.
     */
    suspend fun run(context: CoroutineContext, block: Any): Any? =
        withContext(context, block as suspend KScope.() -> Any?)
    /**
     * Continuation-passing form of run: it returns the result at once, or COROUTINE_SUSPENDED, and
     * cont is resumed with the result later.
     */
    @JvmName("runWith")
    fun run(context: CoroutineContext, block: Any, cont: Continuation<*>): Any? =
        callSuspend(cont) { run(context, block) }
}

object Dispatch {
    /**
     * Throws CancellationException when the context's Job is cancelled; a context without a Job
     * passes.
     */
    @JvmStatic fun ensureActive(context: CoroutineContext) = context.ensureActive()
    /**
     * Skips the first count emissions. Example: count 1 drops the current value a StateFlow hands
     * to each new collector.
     */
    @JvmStatic fun transform(flow: Flow<Any?>, count: Int): StageFlow = StageFlow(flow.drop(count))
    @OptIn(androidx.compose.runtime.ExperimentalComposeApi::class)
    @JvmStatic fun frameClock(context: CoroutineContext): MonotonicFrameClock = context.monotonicFrameClock
}

/** A flow that can also be collected with an explicit continuation, as the first commit's lambdas do. */
class StageFlow(private val flow: Flow<Any?>) : Flow<Any?> by flow {
    /**
     * Collects the whole flow into collector under cont; the result is Unit or
     * COROUTINE_SUSPENDED.
     */
    @JvmName("collectWith")
    fun collect(collector: FlowCollector<Any?>, cont: Continuation<*>): Any? = callSuspend(cont) { flow.collect(collector) }
}

object Stage {
    /**
     * Identity key: elements are compared as they are.
     */
    @JvmField val defaultKey: Function1<Any?, Any?> = { it }
    @JvmField val defaults: Function2<Any?, Any?, Boolean> = { a, b -> a == b }
    /**
     * Each element is compared with the last one emitted, after applying key to both. It is
     * dropped when areEquivalent says they match, and the first element always passes. With the
     * two defaults, this behaves like distinctUntilChanged().
     */
    @JvmStatic fun awaitAll(flow: Flow<Any?>, key: Function1<Any?, Any?>, areEquivalent: Function2<Any?, Any?, Boolean>): StageFlow =
        StageFlow(flow.distinctUntilChanged { old, new -> areEquivalent(key(old), key(new)) })
}

object Equivalence {
    /**
     * The same function instance as Stage.defaults.
     */
    @JvmField val standard: Function2<Any?, Any?, Boolean> = Stage.defaults
}

object ChannelHolder {
    /** Channel(capacity) with overflow and onUndeliveredElement left at their defaults (mask 6). */
    @JvmStatic fun create(capacity: Int, mask: Int, onUndelivered: Function1<Any?, Unit>?): EventChannel = EventChannel(capacity)
    @JvmStatic fun summarize(count: Int, kept: List<String>, messages: List<String>): Any = importSummary(count, kept, messages)
    /**
     * Runs block in a new coroutineScope under cont. It returns only after every child launched in
     * that scope completes, and a failing child cancels the rest, with its exception rethrown.
     */
    @JvmStatic fun execute(block: Any, cont: Continuation<*>): Any? =
        callSuspend(cont) { coroutineScope(block as suspend KScope.() -> Any?) }
}

object FlowOps {
    /**
     * Takes the first element and cancels collection; an empty flow throws NoSuchElementException.
     */
    @JvmStatic suspend fun first(flow: Flow<Any?>): Any? = flow.first()
}

object StateFlowFactory {
    @JvmStatic fun create(initial: Any?): MutableStateFlow<Any?> = MutableStateFlow(initial)
}

object SharedFlowFactory {
    /**
     * replay is how many elements new subscribers receive, extraBufferCapacity adds room for
     * emitters beyond that, and onBufferOverflow decides between suspending and dropping when both
     * are full.
     */
    @JvmStatic fun create(replay: Int, extraBufferCapacity: Int, onBufferOverflow: BufferOverflow): MutableSharedFlow<Any?> =
        MutableSharedFlow(replay, extraBufferCapacity, onBufferOverflow)
}

object SequenceBuilders {
    /**
     * Lazy: block runs only far enough to produce each next element, pausing at every yield.
     */
    @JvmStatic fun iterator(block: Any): Iterator<Any?> =
        kotlin.sequences.iterator(block as suspend SequenceScope<Any?>.() -> Unit)
}

object ListUtils {
    /**
     * Returns the node itself when attached; otherwise throws IllegalStateException.
     */
    @JvmStatic fun requireNode(node: ModifierNode, kind: Int): ModifierNode =
        if (node.attached) node else throw IllegalStateException("Cannot obtain node coordinator. Is the Modifier.Node attached?")
}


object CollectionSupport {
    /**
     * Example: a List of 3 gives 3, while an Iterable that is not a Collection gives default
     * without being walked.
     */
    @JvmStatic fun sizeOrDefault(items: Iterable<*>, default: Int): Int = if (items is Collection<*>) items.size else default
}



object MutableCollections {
    /** Adds every element of [source] to [target]. */
    @JvmStatic fun addAll(source: Iterable<Any?>, target: MutableCollection<Any?>): Boolean = target.addAll(source)
}


object CollectionUtils {
    /**
     * Each LoadResult becomes first to second; when two share the same first, the later one wins.
     */
    @JvmStatic fun mapOf(pairs: Array<out LoadResult>): Map<Any?, Any?> = pairs.associate { it.first to it.second }
}








object EmptyListRef {
    /**
     * Kotlin's shared empty list.
     */
    @JvmField val Instance: List<Any?> = emptyList()
}



object HashUtils {
    /**
     * b is turned into text with toString, so null gives "null".
     */
    @JvmStatic fun concat(a: String, b: Any?, c: String): String = a + b + c
    /**
     * One hash step: add the value's hash, then multiply. Example: hash 0, factor 31 and true add
     * Boolean.hashCode() = 1231, giving 38161; overflow wraps around.
     */
    @JvmStatic fun mixBoolean(hash: Int, factor: Int, value: Boolean): Int = (hash + value.hashCode()) * factor
    /**
     * Long.hashCode xors the high and low halves, so small non-negative values hash to themselves,
     * as 5L to 5.
     */
    @JvmStatic fun mixLong(value: Long, hash: Int, factor: Int): Int = (hash + value.hashCode()) * factor
    /**
     * The builder keeps the appended text; the returned string is its whole content.
     */
    @JvmStatic fun appendAndClose(builder: StringBuilder, value: Any?, end: String): String = builder.append(value).append(end).toString()
}

object LongUtils {
    @JvmStatic fun areEqual(a: Long, b: Long): Boolean = a == b
}

/** A per-call mutable box (Ref.ObjectRef with the field named value). */
open class ParserState {
    /**
     * One box per instance; lambdas that share the box read and write the same variable through
     * it.
     */
    @JvmField var value: Any? = null
}

class ValueRef : ParserState()

/** A per-call int box (Ref.IntRef with the field named value). */
open class IndexCursor {
    /**
     * Starts at 0.
     */
    @JvmField var value: Int = 0
}

class IntBox : IndexCursor()

/** A stack over kotlin.collections.ArrayDeque with the members the parsers call. */
open class TokenDeque<T> : Iterable<T> {
    /**
     * ArrayDeque gives amortized constant-time push and pop at the end.
     */
    private val items = ArrayDeque<T>()
    fun isEmpty(): Boolean = items.isEmpty()
    /**
     * last and removeLast throw NoSuchElementException on an empty stack; check isEmpty first.
     */
    fun last(): T = items.last()
    fun addLast(element: T) = items.addLast(element)
    fun removeLast(): T = items.removeLast()
    /**
     * Iterates from the bottom, the first element added, up to the top.
     */
    override fun iterator(): Iterator<T> = items.iterator()
}

class ArrayStack : TokenDeque<Any?>()

/** A pair whose halves Java reads as fields. */
open class LoadResult(@JvmField val first: Any?, @JvmField val second: Any?)

class ValuePair(first: Any?, second: Any?) : LoadResult(first, second)

/** A Kotlin function reference bound to [receiver]; invoking it calls the named method of [owner]. */
open class FunctionReferenceAdapter(arity: Int, receiver: Any?, private val ownerClass: Class<*>, name: String, signature: String, flags: Int, kind: Byte) :
    FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags), Function0<Any?>, Function1<Any?, Any?> {
    private fun callTarget(vararg args: Any?): Any? {
        // Looks the method up again on every call, matching name and argument count only and
        // taking the first declared method found. Inherited methods are not searched, and
        // NoSuchElementException is thrown when nothing matches.
        val method = ownerClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        // Lets private methods of the owner be called.
        method.isAccessible = true
        // The bound receiver is the call target, and a static method ignores it; a null result,
        // including from a void method, becomes Unit.
        return method.invoke(boundReceiver, *args) ?: Unit
    }
    override fun invoke(): Any? = callTarget()
    override fun invoke(p1: Any?): Any? = callTarget(p1)
}

class AdaptedReference(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, kind: Byte) :
    FunctionReferenceAdapter(arity, receiver, owner, name, signature, flags, kind)

/** A boxed Result as block 0 returns it: the value, or a kotlin Result.Failure. */
class ResultWrapper(@JvmField val value: Any?) {
    /**
     * Null unless value is a Result.Failure, in which case its exception is returned.
     */
    fun exceptionOrNull(): Throwable? = exceptionOrNull(value)
    companion object {
        @JvmStatic fun exceptionOrNull(value: Any?): Throwable? = (value as? Result.Failure)?.exception
    }
}

/** A MutableStateFlow with StateFlowImpl's updateState(expect, new) under the name update; a null expect sets unconditionally. */
@OptIn(kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi::class)
class MutableFlow<T>(private val state: MutableStateFlow<T>) : MutableStateFlow<T> by state {
    constructor(initial: T) : this(MutableStateFlow(initial))
    /**
     * With a non-null expect, the value is set only if the current one equals expect, and the
     * result says whether it was. A null expect always sets and returns true. Example: from 3,
     * update(3, 4) gives true and 4, then update(5, 6) gives false and keeps 4.
     */
    fun update(expect: Any?, value: T): Boolean =
        if (expect == null) { state.value = value; true } else state.compareAndSet(expect as T, value)
}

/** Statics: the first commit's require/when failures. Instance: the notification-permission result callback. */
class IllegalStateHelper(@JvmField val kind: Byte) : androidx.activity.result.ActivityResultCallback<Any?> {
    /**
     * Holds the last result delivered to onActivityResult; it is null before any delivery.
     */
    @JvmField var result: Any? = null
    override fun onActivityResult(result: Any?) {
        this.result = result
    }
    companion object {
        @JvmStatic fun fail(message: String): Nothing = throw IllegalArgumentException(message)
        /**
         * The list's text is appended to message. Example: "Bad: " with [1, 2] gives "Bad: [1,
         * 2]".
         */
        @JvmStatic fun failWithList(list: Any?, message: String): Nothing = fail(message + list)
        @JvmStatic fun throwIllegalState(message: String): Nothing = throw IllegalStateException(message)
        /**
         * Throws the exception Kotlin uses for a when expression with no matching branch.
         */
        @JvmStatic fun unreachable(): Nothing = throw NoWhenBranchMatchedException()
    }
}

/** kotlinx's internal Symbol (a named marker object); the byte is the first commit's selector. */
fun TokenSymbol(symbol: String, kind: Byte): Any = kotlinx.coroutines.internal.Symbol(symbol)
