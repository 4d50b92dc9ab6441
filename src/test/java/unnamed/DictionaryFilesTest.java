/*
 * Exercises the dictionary import pipeline end to end under Robolectric. It covers copying picked
 * files, unpacking a folder, building and merging indexes, lookups, deleting documents and
 * dictionaries, storing source lines, checking availability and downloading over a local HTTP
 * server. Every test shares the app's own ImportScope, a fresh temp folder and the external
 * "dictionaries" folder, all set up before each test. Suspend functions are driven to completion
 * through runBlocking by the run helper. Any server started by serve is stopped after each test,
 * so a test that stops it early must null the field.
 */
package unnamed;

import static java.util.Arrays.asList;
import static java.util.Collections.*;
import static org.junit.Assert.*;

import android.net.Uri;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.lifecycle.ViewModelKt;
import com.example.research.R;
import com.example.research.ReSearchApplication;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import static java.nio.charset.StandardCharsets.UTF_8;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.*;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DictionaryFilesTest {
    /**
     * Companion holding the library-level functions used here: libraryDir, lookup and listLibrary.
     */
    static final ImportScope.Companion LIB = ImportScope.Companion;
    /**
     * Sample dictionary with a header line and three headwords; indented lines are entry bodies.
     * "apfel {alt}" is an alternate form of Apple, and the blank indented line keeps a gap inside
     * Apple's body.
     */
    static final String DSL = "#NAME \"Test\"\nzebra\n\tstriped [b]horse[/b]\nApple\napfel {alt}\n\tfruit\n\n\t[m1]red[/m]\nmango\n\tyellow\n";
    ReSearchApplication app;
    ImportScope scope;
    File tmp, dest;
    HttpServer server;
    /**
     * Maps a request path to the body the server returns; a path with no entry gets a 404.
     */
    final Map<String, byte[]> served = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        app = (ReSearchApplication) RuntimeEnvironment.getApplication();
        // Taken from the repository's download source, so these tests drive the same scope
        // instance the app uses, including its progress state and onResult hook.
        scope = app.getLocalDictionaryRepository().downloadSource.importScope;
        tmp = Files.createTempDirectory("dict").toFile();
        dest = new File(app.getExternalFilesDir(null), "dictionaries");
    }

    @After
    public void stopServer() {
        // The server exists only after serve; stop(0) closes it without waiting for open
        // exchanges.
        if (server != null) server.stop(0);
    }

    /**
     * Blocks the calling thread until the suspend lambda finishes and returns its result. The raw
     * Function2 lets lambdas cast the scope and continuation freely, and an interrupt is rethrown
     * as AssertionError.
     */
    static Object run(Function2 block) {
        try { return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    /**
     * Creates the folder first, then writes a String as UTF-8 or a byte array unchanged; any other
     * data type fails the cast.
     */
    static File write(File dir, String name, Object data) throws IOException {
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), data instanceof String ? ((String) data).getBytes(UTF_8) : (byte[]) data).toFile();
    }

    static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream before reading the buffer is what writes the trailer; without it
        // the bytes would be truncated.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(text.getBytes(UTF_8)); }
        return out.toByteArray();
    }

    /**
     * Resumes a UriOperationContinuation once with Unit, running its body directly on this thread.
     * In these tests kind 10 deletes a library dictionary and kind 3 checks availability.
     */
    static Object block(Object input, Object scope, int kind) {
        return new UriOperationContinuation(input, scope, null, (byte) kind).invokeSuspend(Unit.INSTANCE);
    }

    Object deleteDocument(Uri uri) {
        // Null when the deletion succeeded; otherwise the failure held by the ResultWrapper.
        return ((ResultWrapper) run((s, c) -> FileDecoder.delete(app, uri, (Continuation) c))).exceptionOrNull();
    }

    static List<?> saved(Repository prefs) {
        // First emission of the stored entry list.
        return (List<?>) run((s, c) -> FlowKt.first((Flow<?>) prefs.forgetQueue, (Continuation) c));
    }

    static String list(File dir) {
        // Names are sorted so assertions don't depend on file system order; a missing folder makes
        // list() return null and this throws.
        return asList(dir.list()).stream().sorted().toList().toString();
    }

    static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. On timeout it returns quietly, leaving
        // the caller's next assertion to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { ShadowLooper.idleMainLooper(); Thread.sleep(10); }
    }

    String msg(int id, Object... args) {
        return app.getString(id, args);
    }

    Object importFiles(File... files) {
        List<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(Uri.fromFile(f));
        run((s, c) -> scope.importFiles(uris, (Continuation) c));
        // Read after the import returns, so this is the final status rather than an intermediate
        // one.
        return scope.progress.getValue();
    }

    String serve() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = served.get(ex.getRequestURI().getPath());
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A length of -1 tells HttpServer no body follows, used for 404s and for HEAD, which
            // answers headers only.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
            if (body != null && !head) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void importsPickedFilesIntoTheDictionariesFolder() throws Exception {
        // Pre-existing file with the same name as one of the picked files; it must survive the
        // import.
        write(dest, "kept.dsl", "old");
        List<Object> results = new ArrayList<>();
        scope.onResult = r -> { results.add(r); return Unit.INSTANCE; };
        // Extensions match regardless of case (.DSL.DZ), .gz is accepted and .txt is skipped.
        // onResult is expected to fire exactly once with StatusDone.
        Object status = importFiles(write(tmp, "a.dsl", DSL), write(tmp, "B.DSL.DZ", "dz"), write(tmp, "c.gz", "gz"),
                write(tmp, "notes.txt", "x"), write(tmp, "kept.dsl", "new"));
        assertEquals("[B.DSL.DZ, a.dsl, c.gz, kept.dsl]", list(dest));
        assertEquals(DSL, read(new File(dest, "a.dsl")));
        assertEquals("old", read(new File(dest, "kept.dsl")));
        assertEquals(StatusDone.INSTANCE, status);
        assertEquals(singletonList(StatusDone.INSTANCE), results);
    }

    @Test
    public void pickedFileRulesAndErrors() throws Exception {
        // Only unsupported files picked, so nothing is copied and a message status is left.
        assertEquals(new StatusMessage(msg(R.string.import_nothing_imported)), importFiles(write(tmp, "notes.txt", "x")));
        String bad = msg(R.string.import_invalid_file_name, "..");
        assertEquals(new StatusMessage(bad), importFiles(new File(tmp, "..")));
        // Each rejected name adds its own line, joined by newlines in the order the files were
        // picked.
        assertEquals(new StatusMessage(bad + "\n" + msg(R.string.import_invalid_file_name, ".")),
                importFiles(new File(tmp, ".."), new File(tmp, ".")));
        // A directory with a .dsl name can't be read as a file; the import reports the error and
        // leaves no partial copy behind.
        File broken = new File(tmp, "broken.dsl");
        broken.mkdirs();
        assertTrue(((StatusMessage) importFiles(broken)).getMessage().startsWith(msg(R.string.import_error, "")));
        assertFalse(new File(dest, "broken.dsl").exists());

        List<Uri> uris = singletonList(Uri.fromFile(write(tmp, "late.dsl", DSL)));
        // The coroutine is cancelled before import starts, so the CancellationException
        // propagates, progress returns to idle and nothing is written.
        assertThrows(CancellationException.class, () -> run((s, c) -> {
            JobKt.cancel(((CoroutineScope) s).getCoroutineContext(), null);
            return scope.importFiles(uris, (Continuation) c);
        }));
        assertEquals(StatusIdle.INSTANCE, scope.progress.getValue());
        assertFalse(new File(dest, "late.dsl").exists());
    }

    @Test
    public void unpacksAndImportsAFolderOfDslDictionaries() throws Exception {
        // a.dsl and b.dsl.gz import normally. c.dsl has a .dz sibling and d.dsl has both gzipped
        // and plain forms. The empty archive should yield nothing.
        write(tmp, "a.dsl", DSL);
        write(tmp, "b.dsl.gz", gzip("word\n\tmeaning\n"));
        write(tmp, "c.dsl", DSL);
        write(tmp, "c.dsl.dz", "dictzip");
        write(tmp, "d.dsl.gz", gzip(DSL));
        write(tmp, "d.dsl", "plain\n\twins\n");
        write(tmp, "empty.dsl.gz", gzip(""));
        List<Float> progress = new ArrayList<>();
        run((s, c) -> scope.importFolder(Uri.fromFile(tmp), f -> { progress.add(f); return Unit.INSTANCE; }, (Continuation) c));
        // Every other source file is removed from the folder; only the .dz file stays.
        assertEquals("[c.dsl.dz]", list(tmp));
        File lib = LIB.libraryDir(app);
        assertEquals("[a.dsl, a.dsl.idx, b.dsl, b.dsl.idx, d.dsl, d.dsl.idx]", list(lib));
        // When both d.dsl and d.dsl.gz exist, the plain file's content is the one imported.
        assertEquals("plain\n\twins\n", read(new File(lib, "d.dsl")));
        // Progress must never go backwards, must end at exactly 1 and must report at least one
        // value strictly between 0.25 and 0.5.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
        assertTrue(progress.stream().anyMatch(f -> f > 0.25f && f < 0.5f));
    }

    @Test
    public void indexesSortedBatchesAndDeletesADictionary() throws Exception {
        ArrayList<IndexRecord> records = new ArrayList<>(asList(
                new IndexRecord("b", "B", 10, 3, false), new IndexRecord("a", "A", 0, 5, true)));
        // Records start out of order; the entry writes them as batch 3, named with that suffix,
        // and reading the batch back shows them sorted by name.
        IndexEntry entry = new IndexEntry((ArrayList) records, 3, new File(tmp, "w.dsl"), scope);
        File batch = (File) run((s, c) -> entry.invoke((CoroutineScope) s, (Continuation) c));
        assertEquals("w.dsl.batch3", batch.getName());
        PageLoader.readIndex(batch, records = new ArrayList<>());
        assertEquals("[IndexRecord(a, A, 0, 5, true), IndexRecord(b, B, 10, 3, false)]", records.toString());

        // A batch size of 1 forces one batch per record, so the final index must merge several
        // batches; only the .dsl and .idx files remain afterwards.
        scope.batchSize = 1;
        Uri source = Uri.fromFile(write(tmp, "words.dsl", DSL));
        run((s, c) -> scope.importDictionary(source, "words.dsl", Uri.fromFile(tmp), null, (Continuation) c));
        File lib = LIB.libraryDir(app);
        assertEquals("[words.dsl, words.dsl.idx]", list(lib));
        ArrayList<IndexRecord> index = new ArrayList<>();
        PageLoader.readIndex(new File(lib, "words.dsl.idx"), index);
        // Names are lowercased and labels keep their case. The alternate form "apfel {alt}"
        // becomes name apfel, label "apfel alt", and is flagged.
        assertEquals("[apfel/apfel alt*, apple/Apple, mango/mango, zebra/zebra]", index.stream().map(r -> r.name + "/" + r.label + (r.flagged ? "*" : "")).toList().toString());
        // Lookup trims and ignores case; the body drops its leading tab but keeps the blank line.
        assertEquals("fruit\n\n[m1]red[/m]", LIB.lookup(app, " APPLE "));
        assertNull(LIB.lookup(app, "pear"));

        DictionaryMeta meta = LIB.listLibrary(app).get(0);
        // Deletes the first listed dictionary. A null first means no error; the second holds a
        // four-item list, and the dictionary file is gone afterwards.
        LoadResult result = (LoadResult) block(meta, app.getLocalDictionaryRepository(), 10);
        assertNull(result.first);
        assertEquals(4, ((List<?>) result.second).size());
        assertFalse(new File(meta.filePath).exists());
    }

    @Test
    public void indexesEveryFormOfAHeadwordWithOptionalParts() throws Exception {
        Uri source = Uri.fromFile(write(tmp, "opt.dsl", "colo(u)r\n\thue\nsmile \\(n\\)\n\tgrin\n"));
        run((s, c) -> scope.importDictionary(source, "opt.dsl", Uri.fromFile(tmp), null, (Continuation) c));
        // The optional "(u)" makes both spellings headwords, and lookup ignores case.
        assertEquals("hue", LIB.lookup(app, "color"));
        assertEquals("hue", LIB.lookup(app, "Colour"));
        // An escaped parenthesis is part of the headword.
        assertEquals("grin", LIB.lookup(app, "smile (n)"));
    }

    @Test
    public void deletesImportedDocumentsAndReportsErrors() throws Exception {
        File file = write(tmp, "x.dsl", "x");
        assertNull(deleteDocument(Uri.fromFile(file)));
        assertFalse(file.exists());
        // Deleting a file that no longer exists still counts as success.
        assertNull(deleteDocument(Uri.fromFile(file)));
        assertEquals(msg(R.string.error_invalid_file_path), ((Throwable) deleteDocument(Uri.parse("file:"))).getMessage());
        write(new File(tmp, "full"), "inside", "x");
        // A non-empty folder can't be deleted, and the error names it.
        assertEquals(msg(R.string.archive_failed_delete_file, "full"), ((Throwable) deleteDocument(Uri.fromFile(new File(tmp, "full")))).getMessage());
    }

    @Test
    public void addsSourceLinesAndDeduplicatesStoredEntries() throws Exception {
        ImportJob job = new ImportJob(app);
        String en = "https://h.test/en-ru-{key}.dsl.gz";
        // Lines are trimmed and a trailing slash is dropped, so the first two collapse to one key.
        // The ftp line, the blank line and the very long URL are dropped.
        List<String> lines = asList("  " + en + " ", en + "/", "file:///d/de.dsl",
                "ftp://h.test/c.dsl", "", "https://h.test/" + "x".repeat(2049));
        Job tasks = JobKt.getJob(ViewModelKt.getViewModelScope(job).getCoroutineContext());
        // Children of the view model scope before the task runs; when the set shrinks back to
        // these, the extra storing task has finished.
        Set<Job> running = SequencesKt.toSet(tasks.getChildren());
        run(new ImportTask(lines, job));
        assertEquals(new HashSet<>(asList(en, "file:///d/de.dsl")), job.getSeenKeys());
        Repository prefs = app.getPreferencesManager();
        // The storing task edits the preferences on the main looper: it ends before the main thread blocks again.
        waitFor(() -> running.containsAll(SequencesKt.toSet(tasks.getChildren())));
        List<?> entries = saved(prefs);
        assertEquals(2, entries.size());
        // The stored name is taken from the file name, with the key placeholder part and
        // extensions removed.
        assertEquals(new PageEntry(en, en, "en-ru", true), entries.get(0));

        // One entry repeats a stored name after trimming and lowercasing and another repeats a
        // stored key; purging stale entries leaves the stored list unchanged.
        run((s, c) -> prefs.saveDictionaryEntry(new PageEntry("other", "https://h.test/EN-RU.dsl", " EN-RU ", true), (Continuation) c));
        run((s, c) -> prefs.saveDictionaryEntry(new PageEntry("file:///d/de.dsl", "file:///e/de.dsl", "x", true), (Continuation) c));
        run((s, c) -> prefs.purgeStale((Continuation) c));
        assertEquals(entries, saved(prefs));
    }

    @Test
    public void checksAvailabilityWithThePrimaryAndFallbackKeys() throws Exception {
        String base = serve();
        served.put("/a-latest.dsl", "a".getBytes());
        // The primary key isn't served, but the fallback key is, so this entry counts as
        // available. The same URL under an entry with an empty name is not found.
        PageEntry a = new PageEntry("a", base + "/a-{key}.dsl", "a", true);
        PageEntry pinned = new PageEntry("p", base + "/a-{key}.dsl", "", true);
        ImportScope fresh = new ImportScope(app, new FileStore((byte) 1));
        assertEquals(AvailabilityState.AVAILABLE, block(fresh, a, 3));
        assertEquals(AvailabilityState.NOT_FOUND, block(fresh, pinned, 3));
        server.stop(0);
        server = null;
        // With the server stopped the request can't connect, so availability is unknown rather
        // than not found.
        assertEquals(AvailabilityState.UNKNOWN, fresh.checkAvailability(new PageEntry("u", base + "/u.dsl", "", true), "k"));

        Uri folder = Uri.fromFile(tmp);
        // True when the folder already lists the file for the primary key; false through the fresh
        // scope with no listed names.
        assertEquals(true, run(new ImportTask(singletonList(a), scope, folder, singletonList("a-" + DateSource.primaryKey() + ".dsl"))));
        assertEquals(false, run(new ImportTask(singletonList(a), fresh, folder, emptyList())));
    }

    @Test
    public void downloadsAFileAndFetchesPagesTogether() throws Exception {
        String base = serve();
        served.put("/one.dsl", DSL.getBytes(UTF_8));
        served.put("/two.dsl", "two".getBytes());
        StateHolder[] h = new StateHolder[3];
        // Three holders receive the download's results, in order: the target file, its byte
        // length, then the file again.
        Arrays.setAll(h, i -> new StateHolder(null, SnapshotStateKt.structuralEqualityPolicy()));
        File target = new File(dest, "one.dsl");
        run(new ImportTask(app.getLocalDictionaryRepository().downloadSource, base + "/one.dsl", target, h[0], h[1], h[2]));
        assertEquals(DSL, read(target));
        assertEquals(asList(target, (long) DSL.length(), target), asList(h[0].getValue(), h[1].getValue(), h[2].getValue()));

        AtomicInteger ok = new AtomicInteger(), failed = new AtomicInteger();
        AtomicLong size = new AtomicLong();
        List<PageItem> items = asList(new PageItem(base + "/one.dsl", "1"), new PageItem(base + "/two.dsl", "2"), new PageItem(base + "/none", "3"));
        // Each item is saved in the cache folder under its second value. The 404 counts as a
        // failure and writes no file, and size sums the bytes of the two successful bodies.
        List<?> files = (List<?>) run(new ImportTask(items, app.getLocalDictionaryRepository(), new CacheDir(tmp), ok, failed, size));
        assertEquals(asList(new File(tmp, "1"), new File(tmp, "2")), files);
        assertEquals("2 1 " + (DSL.length() + 3), ok + " " + failed + " " + size);
        assertFalse(new File(tmp, "3").exists());
    }
}
