/*
 * Checks several unrelated roles of the Repository type under Robolectric. It covers settings
 * persisted across instances, stored entries, keys and strings, the order in which remember
 * observers are notified, and how paging data is presented. Repository is built three ways: from
 * the app, with no arguments, and through a PagingPresenter. Suspend calls run to completion
 * through runBlocking, and flows are read by their first value.
 */
package unnamed;

import static org.junit.Assert.*;

import androidx.collection.MutableScatterSet;
import androidx.compose.runtime.*;
import com.example.research.*;
import java.util.*;
import kotlin.Pair;
import kotlin.coroutines.*;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PreferencesTest {
    /**
     * Blocks until the suspend lambda finishes, in an empty context unless one is given.
     */
    static Object run(Function2<CoroutineScope, Continuation<Object>, Object> block) throws Exception {
        return run(EmptyCoroutineContext.INSTANCE, block);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object run(CoroutineContext context, Function2<CoroutineScope, Continuation<Object>, Object> block) throws Exception {
        return BuildersKt.runBlocking(context, (Function2) block);
    }

    /**
     * Suspends until the flow emits once and returns that value.
     */
    static Object first(Object flow) throws Exception { return run((s, c) -> FlowOps.first((Flow<?>) flow, c)); }

    /**
     * Each call builds a new instance on the same app, so values read back from a second instance
     * show they were persisted, not just held in memory.
     */
    static Repository prefs() { return new Repository((ReSearchApplication) RuntimeEnvironment.getApplication()); }

    @Test
    public void settingsReachANewRepository() throws Exception {
        Repository one = prefs();
        run((s, c) -> one.setFlag("first_display_flag", true, c));
        run((s, c) -> one.setFlag("third_display_flag", false, c));
        run((s, c) -> one.setEnabled(false, c));
        // Stores the position pair 1f and -1f.
        run((s, c) -> new PositionCommitLambda(one, 1f, -1f, null).invoke(s, c));
        Repository second = prefs();
        // The first flag was set true and the third false; the second keeps its default false.
        assertEquals(new DisplayOptions(true, false, false), run((s, c) -> second.readDisplayOptions(c)));
        assertEquals(false, first(second.sideEffectQueue));
        assertEquals("SYSTEM", first(second.rememberSet));
        // The pair is packed into one long: the float bits of 1f (0x3F800000) in the high 32 bits
        // and of -1f (0xBF800000) in the low 32.
        assertEquals((Object) 0x3F800000BF800000L, ((PreferenceValues) first(second.getWriter().delegate.data())).valueOf(PreferenceKeys.POSITION));
    }

    @Test
    public void entriesKeysAndStrings() throws Exception {
        Repository r = prefs();
        // Defaults when nothing has been stored.
        assertEquals(new DisplayOptions(false, false, true), run((s, c) -> r.readDisplayOptions(c)));
        PageEntry a = new PageEntry("a", "https://x/a", "EN", true);
        run((s, c) -> r.saveDictionaryEntry(a, c));
        // A second entry with the same key but another URL is dropped by the purge, and the kept
        // entry's name is lowercased from EN to en.
        run((s, c) -> r.saveDictionaryEntry(new PageEntry("a", "https://x/b", "de", true), c));
        run((s, c) -> r.purgeStale(c));
        assertEquals(List.of(new PageEntry("a", "https://x/a", "en", true)), first(r.forgetQueue));
        // Malformed JSON decodes to an empty list instead of throwing.
        assertEquals(List.of(), r.decodeList("{not json"));
        // Duplicate keys collapse. Marking k1 done moves it from the state set to the event set,
        // and removing its file clears it there.
        run((s, c) -> r.prefetchKeys(List.of("k1", "k1", "k2"), c));
        run((s, c) -> r.markDone("k1", c));
        assertEquals(Set.of("k2"), first(r.stateFlow));
        assertEquals(Set.of("k1"), first(r.eventFlow));
        run((s, c) -> r.removeFile("k1", c));
        assertEquals(Set.of(), first(r.eventFlow));
        run((s, c) -> r.saveString("stored_value", true, c));
        // A boolean stored as a string reads back as "true"; after deletion the value is null.
        assertEquals("true", run((s, c) -> r.readStoredValue(c)));
        run((s, c) -> r.deleteEntry("stored_value", c));
        assertNull(run((s, c) -> r.readStoredValue(c)));
    }

    final List<String> log = new ArrayList<>();

    /**
     * Records each lifecycle callback in log; the observer named "bad" throws when forgotten
     * instead of logging.
     */
    class Obs implements RememberObserver, ComposeNodeLifecycleCallback {
        final String n;
        Obs(String n) { this.n = n; }
        public void onRemembered() { log.add("remembered " + n); }
        public void onForgotten() { if (n.equals("bad")) throw new IllegalStateException(); log.add("forgotten " + n); }
        public void onAbandoned() { log.add("abandoned " + n); }
        public void onReuse() { }
        public void onDeactivate() { log.add("deactivated " + n); }
        public void onRelease() { log.add("released " + n); }
    }

    @Test
    public void rememberDispatchOrder() {
        Obs n = new Obs("n"), gone = new Obs("gone");
        ObserverHolder a = new ObserverHolder(new Obs("a")), b = new ObserverHolder(new Obs("b")), d = new ObserverHolder(new Obs("d")), x = new ObserverHolder(new Obs("x"));
        ObjectVector nested = new ObjectVector(0, new Object[1]);
        nested.add(x);
        Repository r = new Repository();
        Set<Object> abandoning = new HashSet<>(List.of(a.observer, b.observer, d.observer, x.observer, n));
        r.attach(abandoning, null);
        ObjectVector remembered = (ObjectVector) r.remembered, forget = (ObjectVector) r.forgetQueue;
        remembered.add(new ObserverHolder(new NestedObserver(nested)));
        remembered.add(d);
        remembered.add(new ObserverHolder(n));
        MutableScatterSet set = (MutableScatterSet) r.rememberSet, releasing = new MutableScatterSet();
        set.add(d);
        set.add(x);
        // Writes are recorded for a, b, d and x, but d and x are also in the remember set.
        for (ObserverHolder h : List.of(a, b, d, x)) r.recordWrite(h);
        forget.add(new Obs("node"));
        forget.add(gone);
        releasing.add(gone);
        r.releasing = releasing;
        r.dispatchForgotten();
        r.abandonChanges();
        // Releasing comes first, then deactivation of the other forgotten node, then forgetting in
        // reverse write order (b before a), then remembering n. Holders in the remember set get
        // neither callback.
        assertEquals(List.of("released gone", "deactivated node", "forgotten b", "forgotten a", "remembered n"), log.subList(0, 5));
        // d and x are reported only as abandoned, in no fixed order, and the abandoning set is
        // emptied.
        assertEquals(Set.of("abandoned d", "abandoned x"), new HashSet<>(log.subList(5, log.size())));
        assertTrue(abandoning.isEmpty());
        // With a describer attached, a throwing onForgotten propagates, and its suppressed
        // exception's message carries the description of the failing item.
        r.attach(new HashSet<>(), item -> "item " + ((ObserverHolder) item).observer);
        Obs bad = new Obs("bad");
        r.recordWrite(new ObserverHolder(bad));
        Exception e = assertThrows(IllegalStateException.class, r::dispatchForgotten);
        assertTrue(e.getSuppressed()[0].getMessage().contains("item " + bad));
        log.clear();
        ObjectVector effects = (ObjectVector) r.sideEffectQueue;
        effects.add((Runnable) () -> log.add("1"));
        effects.add((Runnable) () -> log.add("2"));
        // Effects run in insertion order and the queue is emptied. The throwing effect then
        // propagates and is still the one queued entry afterwards.
        r.dispatchSideEffects();
        assertEquals(List.of("1", "2"), log);
        effects.add((Runnable) () -> { throw new IllegalStateException(); });
        assertThrows(IllegalStateException.class, r::dispatchSideEffects);
        assertEquals(1, effects.size);
    }

    @Test
    public void pagingPresentsPagesAndHints() throws Exception {
        LoadStates source = new LoadStates(false, true), mediator = new LoadStates(true, false);
        // One page of a and b, with one placeholder before and two after.
        InsertEvent insert = new InsertEvent(List.of(new TransformedPage(0, List.of("a", "b"))), 1, 2, source, null);
        PagingPresenter presenter = new PagingPresenter(EmptyCoroutineContext.INSTANCE, new PagingSnapshot(() -> insert));
        Repository r = presenter.repository;
        assertEquals(new ItemSnapshot(List.of("a", "b"), 1, 2), presenter.snapshotState.getValue());
        assertEquals(new Pair<>(source, null), ((StateFlow<?>) r.stateFlow).getValue());
        List<Object> hints = new ArrayList<>();
        HintReceiver receiver = hints::add;
        List<TransformedPage> pages = List.of(new TransformedPage(3, List.of("x")), new TransformedPage(4, List.of("y", "z")));
        // New pages replace the items and counts; with items present, no hint is sent.
        run((s, c) -> r.presentPagingData(pages, 0, 5, true, source, mediator, receiver, c));
        assertEquals(new ItemSnapshot(List.of("x", "y", "z"), 0, 5), presenter.snapshotState.getValue());
        assertEquals(List.of(), hints);
        run((s, c) -> r.presentPagingData(List.of(), 0, 0, false, null, null, receiver, c));
        // Presenting nothing sends a single all-zero initial viewport hint. Null load states keep
        // the last non-null source and mediator.
        assertEquals(List.of(new InitialViewportHint(0, 0, 0, 0)), hints);
        assertEquals(new Pair<>(source, mediator), ((StateFlow<?>) r.stateFlow).getValue());
        // Pages with no placeholders, no load states and no receiver are rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> run((s, c) -> r.presentPagingData(pages, 0, 0, true, null, null, null, c)));
    }
}
