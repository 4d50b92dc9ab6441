/*
 * Robolectric tests on API level 35 that drive the app's hand-written coroutine classes, a
 * size-capped sorted map, a JSON serializer and several small helpers through their public
 * behaviour. The coroutine tests either block the JUnit thread with runBlocking or run bodies on
 * the Unconfined dispatcher through start. In both cases each assertion sees the state after the
 * coroutine has resumed. Each test builds its own objects. The first test also reads back the
 * application DataStore that the code under test wrote.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.compose.runtime.SnapshotStateKt;
import com.example.research.ReSearchApplication;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.serialization.json.Json;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RuntimeTest {

    /** PositionCommitLambda launched in a real scope suspends on the DataStore write, resumes and completes; the packed position is stored. */
    @Test
    public void positionCommitLambdaRunsAsACoroutine() throws InterruptedException {
        // Repository and AppDataStore.get are both given this same application instance, so the
        // later read goes through the object the write used.
        ReSearchApplication app = (ReSearchApplication) RuntimeEnvironment.getApplication();
        Repository repository = new Repository(app);
        // The lambda runs on the IO dispatcher, off the test thread, so the test has to wait for
        // it before checking anything.
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        Job job = BuildersKt.launch(scope, null, null, new PositionCommitLambda(repository, 1f, -1f, null), 3);
        // runBlocking parks the JUnit thread until join returns, that is until the launched lambda
        // has finished its suspended write.
        kotlinx.coroutines.BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (kotlin.jvm.functions.Function2<Object, Object, Object>) (s, c) -> job.join((Continuation) c));
        // Completed and not cancelled together mean the body returned normally instead of being
        // torn down.
        assertTrue(job.isCompleted());
        assertFalse(job.isCancelled());
        // Reads the first emission of the DataStore data flow, which is the preferences snapshot
        // after the write.
        PreferenceValues values = (PreferenceValues) kotlinx.coroutines.BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (kotlin.jvm.functions.Function2<Object, Object, Object>) (s, c) -> FlowOps.first(AppDataStore.get(app).delegate.data(), (Continuation) c));
        // The two floats are packed into one long. The high 32 bits hold the IEEE 754 bits of 1f
        // (0x3F800000) and the low 32 bits hold those of -1f (0xBF800000).
        assertEquals(0x3F800000BF800000L, (long) (Long) values.valueOf(PreferenceKeys.POSITION));
    }

    /**
     * Runs body with async on the Unconfined dispatcher in the default start mode. The body runs
     * on the caller's thread up to its first suspension, then resumes on whichever thread
     * completes the awaited deferred, so completing a gate in the test finishes the body before
     * the next line runs.
     */
    private static Deferred<Object> start(kotlin.jvm.functions.Function2<Object, Object, Object> body) {
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getUnconfined());
        return kotlinx.coroutines.BuildersKt.async(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, body);
    }

    /** The hand-written continuations keep their state across a suspension; a failure is rethrown and a cancel reaches the awaited work. */
    @Test
    public void continuationsResumeWithSavedStateFailuresAndCancellation() {
        CompletableDeferred<Object> gate = CompletableDeferredKt.CompletableDeferred(null);
        // The store's loader suspends on gate, which the test completes by hand, so the test
        // controls exactly when the load resumes.
        StateStore store = new StateStore((kotlin.jvm.functions.Function1<Object, Object>) c -> gate.await((Continuation) c));
        StateHolder holder = new StateHolder(null, SnapshotStateKt.structuralEqualityPolicy());
        Deferred<Object> load = start((s, c) -> store.load(holder, (Continuation) c));
        // The load is still suspended inside gate.await, which shows the continuation really
        // suspended instead of returning at once.
        assertFalse(load.isCompleted());
        gate.complete("loaded");
        // getCompleted throws unless the deferred has finished. It succeeds here because
        // completing the gate resumed the load synchronously; the load returned TRUE and stored
        // "loaded" in the holder.
        assertEquals(Boolean.TRUE, load.getCompleted());
        assertEquals("loaded", holder.getValue());

        CompletableDeferred<Object> failing = CompletableDeferredKt.CompletableDeferred(null);
        StateStore failingStore = new StateStore((kotlin.jvm.functions.Function1<Object, Object>) c -> failing.await((Continuation) c));
        Deferred<Object> failed = start((s, c) -> failingStore.load(holder, (Continuation) c));
        IllegalStateException boom = new IllegalStateException("boom");
        failing.completeExceptionally(boom);
        // The loader's exception leaves the load as the deferred's failure cause, and the holder
        // keeps the value from the earlier successful load.
        assertEquals("boom", failed.getCompletionExceptionOrNull().getMessage());
        assertEquals("loaded", holder.getValue());

        CompletableDeferred<Object> never = CompletableDeferredKt.CompletableDeferred(null);
        StateStore waiting = new StateStore((kotlin.jvm.functions.Function1<Object, Object>) c -> never.await((Continuation) c));
        Deferred<Object> cancelled = start((s, c) -> waiting.load(holder, (Continuation) c));
        // The load is cancelled while it waits on a deferred that is never completed. Under
        // Unconfined the cancellation is handled at once, so isCancelled is already true on the
        // next line.
        cancelled.cancel(null);
        assertTrue(cancelled.isCancelled());

        List<CompletableDeferred<Object>> steps = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        // The body is called once per index. It records the index and suspends on a fresh
        // deferred, so the machine advances only when the test completes that step.
        SuspendStateMachine machine = new SuspendStateMachine(3, (kotlin.jvm.functions.Function2<Object, Object, Object>) (i, c) -> {
            seen.add(i);
            CompletableDeferred<Object> step = CompletableDeferredKt.CompletableDeferred(null);
            steps.add(step);
            return step.await((Continuation) c);
        });
        Deferred<Object> run = start((s, c) -> machine.invokeSuspend((Continuation) c));
        // Each turn checks that the run is still pending, then completes step i. That resumes the
        // machine into index i+1 and creates steps.get(i+1) before complete returns, so the list
        // always holds the next step in time.
        for (int i = 0; i < 3; i++) {
            assertFalse(run.isCompleted());
            steps.get(i).complete(kotlin.Unit.INSTANCE);
        }
        // After three resumptions the machine returns 3, and the body saw the indexes 0, 1 and 2
        // in order.
        assertEquals(3, run.getCompleted());
        assertEquals(List.of(0, 1, 2), seen);
    }

    /** The iterator walks the sorted list, then the overflow map; each next allows one remove, and a list removal pulls the first overflow entry in. */
    @Test
    public void mergedEntryIteratorWalksListThenOverflowAndRemovesOncePerNext() {
        // With capacity 2, only two entries live in entryList and the rest go to an overflow map.
        SortedArrayMap<String, Integer> map = new SortedArrayMap<>(2);
        map.put("d", 4);
        map.put("b", 2);
        map.put("a", 1);
        map.put("c", 3);
        // After four puts in mixed order the list holds only two entries, a and b, as the check
        // after removing a shows, while c and d sit in overflow. Iteration still yields all four
        // keys in sorted order.
        assertEquals(2, map.entryList.size());
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Integer> e : map.entrySet()) keys.add(e.getKey());
        assertEquals(List.of("a", "b", "c", "d"), keys);

        Iterator<Map.Entry<String, Integer>> it = map.entrySet().iterator();
        try {
            // Calling remove before any next has nothing to remove, so it throws
            // IllegalStateException with the message checked below.
            it.remove();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("remove() was called before next()", expected.getMessage());
        }
        assertEquals("a", it.next().getKey());
        it.remove();
        try {
            // Only one remove is allowed per next, so a second remove without an intervening next
            // throws.
            it.remove();
            fail();
        } catch (IllegalStateException expected) {
        }
        // Removing "a" shifted "b" down the list and pulled "c", the first overflow entry, into
        // the freed slot.
        assertEquals(List.of("b", "c"), List.of(map.entryList.get(0).getKey(), map.entryList.get(1).getKey()));
        // After the removal the iterator continues with b, neither skipping nor repeating an
        // entry.
        assertEquals("b", it.next().getKey());
        assertEquals("c", it.next().getKey());
        assertEquals("d", it.next().getKey());
        // "d" came from the overflow map, so this remove takes it from there, leaving {b=2, c=3}.
        it.remove();
        assertFalse(it.hasNext());
        assertEquals(Map.of("b", 2, "c", 3), new java.util.HashMap<>(map));
    }

    /** AboutScm's serializer reads and writes {"url": …}; a null url is left out and an absent one reads back as null. */
    @Test
    public void aboutScmSerializerRoundTrip() {
        Json json = Json.Default;
        // With the int constructor argument 1 the url is written, and the output holds only the
        // url key.
        String text = json.encodeToString(AboutScmSerializer.INSTANCE, new AboutScm("https://example.org/x.git", 1));
        assertEquals("{\"url\":\"https://example.org/x.git\"}", text);
        assertEquals(new AboutScm("https://example.org/x.git", 1), json.decodeFromString(AboutScmSerializer.INSTANCE, text));
        // With 0 the non-null url "ignored" is not written, so the output is an empty object.
        assertEquals("{}", json.encodeToString(AboutScmSerializer.INSTANCE, new AboutScm("ignored", 0)));
        // Decoding an object that has no url key gives a null url.
        assertNull(((AboutScm) json.decodeFromString(AboutScmSerializer.INSTANCE, "{}")).url);
        AboutOrganization org = (AboutOrganization) json.decodeFromString(AboutOrganization.Companion.serializer(), "{\"name\":\"Example\"}");
        assertEquals("AboutOrganization(name=Example)", org.toString());
        // AboutOrganization instead turns a missing name into the empty string.
        assertEquals("", ((AboutOrganization) json.decodeFromString(AboutOrganization.Companion.serializer(), "{}")).name);
    }

    /** The small helpers' rules: detail lines, the host pattern, the copied extras, the Base64 alphabet. */
    @Test
    public void smallFileRules() {
        // A detail line is appended after a newline. A whitespace-only or null detail leaves the
        // message unchanged.
        assertEquals("failed\nat line 3", new DetailedException("failed", "at line 3").getMessage());
        assertEquals("failed", new DetailedException("failed", "  ").getMessage());
        assertEquals("failed", new DetailedException("failed", null).getMessage());

        // HOST_PATTERN matches each of these: a leading or trailing dot, a numeric last label, a
        // bare number, and hex numbers with either case of x. The ordinary names below do not
        // match.
        for (String bad : new String[] {".example.com", "example.com.", "host.123", "10", "0x1F", "a.0XfF"}) {
            assertTrue(bad, HostMatcher.HOST_PATTERN.matches(bad));
        }
        assertFalse(HostMatcher.HOST_PATTERN.matches("example.com"));
        assertFalse(HostMatcher.HOST_PATTERN.matches("a1.b2"));

        ExtrasKey key = new ExtrasKey((byte) 1);
        ExtrasMap source = new ExtrasMap();
        source.map.put(key, "before");
        // CopiedMap takes its entries when it is constructed, so a later put on source does not
        // show through.
        CopiedMap copy = new CopiedMap(source);
        source.map.put(key, "after");
        assertEquals("before", copy.get(key));

        // STANDARD_ALPHABET holds the 64 ASCII bytes of the standard Base64 alphabet: A–Z, a–z,
        // 0–9, '+' and '/'.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",
                new String(Base64Tables.STANDARD_ALPHABET, java.nio.charset.StandardCharsets.US_ASCII));
    }
}
