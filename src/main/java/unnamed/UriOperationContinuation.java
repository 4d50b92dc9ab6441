/*
 * Bundles seventeen small suspend blocks into one class; the state byte selects the block, from 0
 * to 15, with anything else treated as kind 16. invoke casts its first argument, builds a fresh
 * instance through create, and runs that instance's invokeSuspend once with Unit. create copies
 * the captured input and scope into the new instance, and for some kinds it also stores invoke's
 * argument. invokeSuspend then does the work: it deletes, lists or writes files, launches or
 * cancels jobs, and updates Compose state or preferences. No block returns before finishing its
 * work.
 */
package unnamed;

import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.serialization.modules.SerializersModule;

import android.content.Context;
import android.net.Uri;

import androidx.compose.runtime.MutableState;

import com.example.research.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class UriOperationContinuation
        extends SuspendLambdaBase
        implements SuspendFunction {
    // picks which of the bundled suspend blocks this instance runs
    public final byte state;
    /**
     * The types of scope and input depend on state. For example, kind 0 holds a Context and a Uri,
     * kind 9 holds a FileStore and a Uri, and kind 7 holds a File and an ArrayList.
     */
    public Object scope;
    public Object input;

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        byte b = this.state;
        Unit unit = Unit.INSTANCE;
        // Kinds 0–3, 8–10 and 15 return what invokeSuspend produces. The other kinds discard it
        // and return Unit.
        switch (b) {
            case 0: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
            }
            case 1: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
            }
            case 2: {
                Value value = (Value) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) value)).invokeSuspend(unit);
            }
            case 3: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
            }
            case 4: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
                return unit;
            }
            case 5: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
                return unit;
            }
            case 6: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
                return unit;
            }
            case 7: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
                return unit;
            }
            case 8: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
            }
            case 9: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
            }
            case 10: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
            }
            case 11: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
                return unit;
            }
            case 12: {
                Preferences prefs = (Preferences) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) prefs)).invokeSuspend(unit);
                return unit;
            }
            case 13: {
                List list = (List) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) list)).invokeSuspend(unit);
                return unit;
            }
            case 14: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
                return unit;
            }
            case 15: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                return ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
            }
            default: {
                CoroutineScope coroutineScope = (CoroutineScope) arg1;
                ((UriOperationContinuation) create((Continuation) arg2, (Object) coroutineScope)).invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        // Kinds 1, 2, 12, 13 and 15 keep their captured object as scope and take invoke's argument
        // as input. Kind 8 takes the argument as scope instead. The remaining kinds ignore obj and
        // copy both captured fields.
        switch (state) {
            case 0: {
                return new UriOperationContinuation((Uri) input, (Context) scope, continuation, (byte) 0);
            }
            case 1: {
                UriOperationContinuation lambda = new UriOperationContinuation((byte) 1, continuation, (JobHolder) scope);
                lambda.input = obj;
                return lambda;
            }
            case 2: {
                UriOperationContinuation lambda = new UriOperationContinuation((byte) 2, continuation, (Value) scope);
                lambda.input = obj;
                return lambda;
            }
            case 3: {
                return new UriOperationContinuation((ImportScope) input, (PageEntry) scope, continuation, (byte) 3);
            }
            case 4: {
                return new UriOperationContinuation((FeedbackSource) input, (MutableState) scope, continuation, (byte) 4);
            }
            case 5: {
                return new UriOperationContinuation((List) input, (MutableState) scope, continuation, (byte) 5);
            }
            case 6: {
                return new UriOperationContinuation((DictionaryMeta) input, (MutableState) scope, continuation, (byte) 6);
            }
            case 7: {
                return new UriOperationContinuation((File) input, (ArrayList) scope, continuation, (byte) 7);
            }
            case 8: {
                UriOperationContinuation lambda = new UriOperationContinuation((Uri) input, continuation);
                lambda.scope = obj;
                return lambda;
            }
            case 9: {
                return new UriOperationContinuation((FileStore) scope, (Uri) input, continuation);
            }
            case 10: {
                return new UriOperationContinuation((DictionaryMeta) input, (PageLoader) scope, continuation, (byte) 10);
            }
            case 11: {
                return new UriOperationContinuation((TextFieldState) input, (MutableState) scope, continuation, (byte) 11);
            }
            case 12: {
                UriOperationContinuation lambda = new UriOperationContinuation((byte) 12, continuation, (Repository) scope);
                lambda.input = obj;
                return lambda;
            }
            case 13: {
                UriOperationContinuation lambda = new UriOperationContinuation((byte) 13, continuation, (Controller) scope);
                lambda.input = obj;
                return lambda;
            }
            case 14: {
                return new UriOperationContinuation((String) input, (Controller) scope, continuation, (byte) 14);
            }
            case 15: {
                UriOperationContinuation lambda = new UriOperationContinuation((byte) 15, continuation, (ImportJob) scope);
                lambda.input = obj;
                return lambda;
            }
            default: {
                // Any state byte outside 0 to 15 is rebuilt as kind 16, which invokeSuspend also
                // handles in its default branch.
                return new UriOperationContinuation((ReleaseTarget) input, (ReleaseScope) scope, continuation, (byte) 16);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object object) {
        try {
            byte kind = this.state;
            // emptyList is kind 9's answer when no directory is listed. i serves as a loop counter
            // or as a false flag. unit is the usual return value and is replaced by a Failure in
            // kind 0. result stays null unless a branch assigns it.
            Object emptyList = EmptyList.INSTANCE;
            int i = 0;
            Object unit = Unit.INSTANCE;
            Object result = null;
            switch (kind) {
                case 0: {
                    Context context = (Context) this.scope;
                    Uri uri = (Uri) this.input;
                    // Rethrows if the resumed value is a Result failure. Every kind checks this
                    // before its work, although kinds 8, 9 and 12 read their fields first.
                    ResultKt.throwOnFailure(object);
                    try {
                        ImportedFile importedFile;
                        // A file: URI is handled as a java.io.File built from its path. Any other
                        // scheme goes through ContentDocumentFile, using the captured context and
                        // the URI.
                        if (Intrinsics.areEqual(uri.getScheme(), "file")) {
                            String path = uri.getPath();
                            // Without a path there is nothing to delete, so a wrapped Failure with
                            // the localized invalid-path message is returned at once.
                            if (path == null) {
                                Exception exception = new Exception(context.getString(R.string.error_invalid_file_path));
                                Failure failure = new Failure(exception);
                                return new ResultWrapper(failure);
                            }
                            File file = new File(path);
                            importedFile = new LocalDocumentFile(file);
                        } else {
                            ContentDocumentFile contentFile = new ContentDocumentFile();
                            importedFile = contentFile;
                            contentFile.context = context;
                            contentFile.uri = uri;
                        }
                        // only a file that still exists after a failed delete counts as an error
                        if ((!importedFile.exists() || !importedFile.delete()) && importedFile.exists()) {
                            String name = importedFile.getName();
                            // Falls back to the full URI string when the document has no name, so
                            // the message always names something.
                            if (name == null) {
                                name = uri.toString();
                                name.getClass();
                            }
                            Exception exception = new Exception(context.getString(R.string.archive_failed_delete_file, name));
                            unit = new Failure(exception);
                        }
                    } catch (Exception exception) {
                        unit = new Failure(exception);
                    }
                    return new ResultWrapper(unit);
                }
                case 1: {
                    ResultKt.throwOnFailure(object);
                    CoroutineScope coroutineScope = (CoroutineScope) this.input;
                    JobHolder jobHolder = (JobHolder) this.scope;
                    AtomicReference current = jobHolder.currentJob;
                    // Removes the previously published job from the holder, leaving null, and
                    // gives it to the new task's constructor.
                    Job previous = (Job) current.getAndSet(null);
                    Job task = BuildersKt.launch(coroutineScope, null, null, new CoroutineTask(previous, jobHolder, null, (byte) 2), 3);
                    // publish the new task unless another one got in first
                    while (true) {
                        // If the slot is still null, the new job is stored and true is returned.
                        // If it holds another job, false is returned and the new job is not
                        // stored. The loop only repeats when compareAndSet fails but the slot then
                        // reads null.
                        if (current.compareAndSet(null, task)) {
                            i = 1;
                        } else if (current.get() == null) {
                            continue;
                        }
                        return i != 0;
                    }
                }
                case 2: {
                    ResultKt.throwOnFailure(object);
                    Value value = (Value) this.input;
                    // True only when the new value is a RankedValue whose rank is at most the
                    // captured one's. For example, ranks 3 against 5 give true and 6 against 5
                    // give false. Any value that is not ranked gives false, because i is still 0.
                    return value instanceof RankedValue && ((RankedValue) value).rank <= ((RankedValue) (Value) this.scope).rank ? true : i != 0;
                }
                case 3: {
                    ResultKt.throwOnFailure(object);
                    String key = DateSource.primaryKey();
                    ImportScope importScope = (ImportScope) this.input;
                    PageEntry entry = (PageEntry) this.scope;
                    // The ordinal of the check under the primary key picks the outcome. 0 gives
                    // AVAILABLE and 2 gives UNKNOWN. 1 retries with the fallback key when the
                    // entry's code has a fallback, and otherwise gives NOT_FOUND. Any other
                    // ordinal goes to unreachable().
                    int ordinal = importScope.checkAvailability(entry, key).ordinal();
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal == 2) {
                                result = AvailabilityState.UNKNOWN;
                            } else {
                                IllegalStateHelper.unreachable();
                            }
                        } else {
                            PageEntryCompanion companion = PageEntry.Companion;
                            String code = entry.code;
                            companion.getClass();
                            if (PageEntryCompanion.hasFallback(code)) {
                                result = importScope.checkAvailability(entry, DateSource.fallbackKey());
                            } else {
                                result = AvailabilityState.NOT_FOUND;
                            }
                        }
                    } else {
                        result = AvailabilityState.AVAILABLE;
                    }
                    return result;
                }
                case 4: {
                    ResultKt.throwOnFailure(object);
                    MutableState enabled = (MutableState) this.scope;
                    int feedbackType = FeedbackTypes.DEFAULT;
                    // Calls perform(9) on the source only while the enabled state holds true;
                    // otherwise the block does nothing.
                    if ((Boolean) enabled.getValue()) {
                        ((Notifier) (FeedbackSource) this.input).perform(9);
                    }
                    return unit;
                }
                case 5: {
                    ResultKt.throwOnFailure(object);
                    Iterable metas = (List) this.input;
                    // Gathers the file path of every dictionary in the new list into a set, for
                    // membership tests.
                    Collection paths = new LinkedHashSet<>();
                    for (DictionaryMeta meta : (Iterable<DictionaryMeta>) metas) {
                        paths.add(meta.filePath);
                    }
                    MutableState selected = (MutableState) this.scope;
                    Iterable value = (Iterable) (Set) selected.getValue();
                    value.getClass();
                    // Keeps only the selected paths that still appear in the list, in selection
                    // order. For example, selection {a, b} with list paths {b, c} becomes {b}. A
                    // new set is assigned rather than the old one being changed.
                    Set kept = new LinkedHashSet<>();
                    for (Object item : value) {
                        if (paths.contains(item)) {
                            kept.add(item);
                        }
                    }
                    selected.setValue(kept);
                    return unit;
                }
                case 6: {
                    ResultKt.throwOnFailure(object);
                    MutableState selected = (MutableState) this.scope;
                    Set value = (Set) selected.getValue();
                    String path = ((DictionaryMeta) this.input).filePath;
                    value.getClass();
                    // Copies the selection into a new set sized for one more element, then adds
                    // this dictionary's path. If the path was already selected, the contents stay
                    // the same, but a new set is still assigned.
                    AbstractCollection collection = new LinkedHashSet<>(MapsKt.mapCapacity(value.size() + 1));
                    collection.addAll((Collection) value);
                    collection.add(path);
                    selected.setValue(collection);
                    return unit;
                }
                case 7: {
                    ResultKt.throwOnFailure(object);
                    // Writes the records in list order through a buffer of 524288 bytes. Each
                    // record is its name and label written by DataWriter, then an 8-byte offset, a
                    // 4-byte size, and one byte that is 1 when the record is flagged and 0
                    // otherwise.
                    DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream((File) this.input),
                            524288));
                    ArrayList records = (ArrayList) this.scope;
                    try {
                        DataWriter writer = new DataWriter(stream);
                        int size = records.size();
                        while (i < size) {
                            Object item = records.get(i);
                            i++;
                            IndexRecord record = (IndexRecord) item;
                            writer.writeString(record.name);
                            writer.writeString(record.label);
                            stream.writeLong(record.offset);
                            stream.writeInt(record.size);
                            stream.writeByte(record.flagged ? 1 : 0);
                        }
                    } catch (Throwable e) {
                        // On failure, closeFinally closes the stream and attaches any close error
                        // to the original, and the original error is rethrown.
                        try {
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(stream, e);
                        }
                    }
                    // On success, closing here flushes the buffer to the file; without this call
                    // the buffered tail would not be written.
                    stream.close();
                    return unit;
                }
                case 8: {
                    CoroutineScope coroutineScope = (CoroutineScope) this.scope;
                    ResultKt.throwOnFailure(object);
                    Uri uri = (Uri) this.input;
                    Object fileResult;
                    try {
                        // Only the URI's path is used. A null path returns null right away,
                        // without making a Failure.
                        String path = uri.getPath();
                        if (path == null) {
                            return result;
                        }
                        File file = new File(path);
                        fileResult = new LocalDocumentFile(file);
                    } catch (Throwable e) {
                        // Any throwable raised while building the file object is captured here as
                        // a Failure, not thrown.
                        fileResult = new Failure(e);
                    }
                    Throwable e = ResultWrapper.exceptionOrNull(fileResult);
                    if (e != null) {
                        e.getMessage();
                    }
                    // Returns the LocalDocumentFile on success and null on failure, so a caller
                    // gets null both for a missing path and for an error.
                    if (!(fileResult instanceof Failure)) {
                        result = fileResult;
                    }
                    return result;
                }
                case 9: {
                    Uri uri = (Uri) this.input;
                    FileStore fileStore = (FileStore) this.scope;
                    ConcurrentHashMap cache = fileStore.cache;
                    ResultKt.throwOnFailure(object);
                    try {
                        // For a directory, each child with a non-null name becomes a FileEntry
                        // with that name and its URI, in listFiles order. Children without a name
                        // are skipped.
                        ImportedFile directory = fileStore.resolve(uri);
                        if (directory != null) {
                            if (directory.exists() && directory.isDirectory()) {
                                ImportedFile[] children = directory.listFiles();
                                children.getClass();
                                ArrayList list = new ArrayList<>();
                                int length = children.length;
                                for (; i < length; i++) {
                                    ImportedFile child = children[i];
                                    String name = child.getName();
                                    FileEntry entry;
                                    if (name != null) {
                                        entry = new FileEntry(name, Objects.requireNonNull(child.getUri()));
                                    } else {
                                        entry = null;
                                    }
                                    if (entry != null) {
                                        list.add(entry);
                                    }
                                }
                                emptyList = list;
                            } else {
                                // A URI that resolves to something missing or to a file is removed
                                // from the store's cache, and an empty list is returned. A null
                                // resolution also returns the empty list but leaves the cache
                                // unchanged.
                                cache.remove(uri);
                            }
                        }
                    } catch (Exception e) {
                        // An exception also evicts the URI from the cache, and the result is the
                        // empty list instead of an error.
                        e.getMessage();
                        cache.remove(uri);
                    }
                    return emptyList;
                }
                case 10: {
                    ResultKt.throwOnFailure(object);
                    DictionaryMeta meta = (DictionaryMeta) this.input;
                    String filePath = meta.filePath;
                    String indexPath = meta.indexPath;
                    File file = new File(filePath);
                    LoadResult loadResult;
                    // The dictionary file is deleted if it exists. If that delete fails, the
                    // result carries an error message and an empty list, and the index is never
                    // read.
                    if (file.exists() && !file.delete()) {
                        loadResult = new LoadResult("Failed to delete dictionary file: " + file.getAbsolutePath(), emptyList);
                    } else {
                        ArrayList list = new ArrayList<>();
                        // .idx is appended unless the path already ends with it, ignoring case.
                        // For example, words becomes words.idx, while words.IDX is used as it is.
                        PageLoader.readIndex(StringsKt.endsWith(indexPath, ".idx", true) ? new File(indexPath) : new File(indexPath + ".idx"), list);
                        loadResult = new LoadResult(null, list);
                    }
                    return loadResult;
                }
                case 11: {
                    ResultKt.throwOnFailure(object);
                    TextFieldState textField = (TextFieldState) this.input;
                    TextSnapshot snapshot = textField.getSnapshot();
                    BooleanState composing = textField.composingFlag;
                    String current = snapshot.text.toString();
                    MutableState text = (MutableState) this.scope;
                    // Pushes the state's string into the field only when it differs from the
                    // current text. The replace covers 0 up to the buffer's length, so the whole
                    // text is swapped.
                    if (!Intrinsics.areEqual(current, (String) text.getValue())) {
                        TextEditBuffer buffer = textField.beginEdit();
                        try {
                            buffer.replace(0, buffer.text.length(), (String) text.getValue());
                            textField.applyEdit(buffer);
                        } finally {
                            // The composing flag and the field's composing mode are cleared even
                            // if the replace or the apply throws.
                            composing.setValue(Boolean.FALSE);
                            textField.setComposing(false);
                        }
                    }
                    return unit;
                }
                case 12: {
                    Preferences prefs = (Preferences) this.input;
                    ResultKt.throwOnFailure(object);
                    Repository presenter = (Repository) this.scope;
                    PreferenceKey key = PreferenceKeys.SAVED_ENTRIES;
                    // Decodes the saved entries from the preference string stored under
                    // SAVED_ENTRIES.
                    Iterable entries = presenter.decodeList((String) prefs.get(key));
                    Set ids = new LinkedHashSet<>();
                    Set codes = new LinkedHashSet<>();
                    ArrayList list = new ArrayList<>();
                    // drop entries whose id or normalized code was already seen
                    for (PageEntry entry : (Iterable<PageEntry>) entries) {
                        PageEntryCompanion companion = PageEntry.Companion;
                        String code = entry.code;
                        companion.getClass();
                        PageEntry normalized = PageEntry.copy(entry, null, PageEntryCompanion.normalize(code), 11);
                        // An entry is kept only if both its id and its normalized code are new.
                        // The id is added to the set before the code is checked, so an entry
                        // dropped for a repeated code still reserves its id. A later entry with
                        // that id is then dropped too.
                        if (ids.add(normalized.id)) {
                            String normalizedCode = normalized.code;
                            normalizedCode.getClass();
                            if (!codes.add(PageEntryCompanion.normalize(normalizedCode))) {
                                normalized = null;
                            }
                        } else {
                            normalized = null;
                        }
                        if (normalized != null) {
                            list.add(normalized);
                        }
                    }
                    // The preference is rewritten only when deduplication changed the list. It is
                    // encoded as JSON with a list serializer for PageEntry.
                    if (!list.equals(entries)) {
                        JsonCodec json = (JsonCodecImpl) presenter.callbacks;
                        SerializersModule module = json.module;
                        prefs.set(key, json.encode(new ListOfSerializer(PageEntry.Companion.serializer(), (byte) 0), list));
                    }
                    return unit;
                }
                case 13: {
                    Collection items = (List) this.input;
                    ResultKt.throwOnFailure(object);
                    // An empty list does nothing. Otherwise the tracked refresh job, if any, is
                    // cancelled before a new one is launched on the IO dispatcher and stored in
                    // its place.
                    if (!items.isEmpty()) {
                        Controller controller = (Controller) this.scope;
                        Job refreshJob = controller.refreshJob;
                        if (refreshJob != null) {
                            refreshJob.cancel(null);
                        }
                        controller.refreshJob = BuildersKt.launch(LifecycleScope.scopeOf(controller), Dispatchers.getIO(), null, new ControllerTask((byte) 11, null, controller), 2);
                    }
                    return unit;
                }
                case 14: {
                    ResultKt.throwOnFailure(object);
                    // The cleaned query is published to the controller's query state first. A
                    // QueryTask then starts with the same string in the controller's lifecycle
                    // scope.
                    String query = PrintHelper.clean((String) this.input);
                    Controller controller = (Controller) this.scope;
                    MutableFlow queryState = controller.queryState;
                    queryState.getClass();
                    queryState.update(null, query);
                    BuildersKt.launch(LifecycleScope.scopeOf(controller), null, null, new QueryTask(query, controller, null, (byte) 5), 3);
                    return unit;
                }
                case 15: {
                    ResultKt.throwOnFailure(object);
                    CoroutineScope coroutineScope = (CoroutineScope) this.input;
                    ImportJob host;
                    // Starts two tasks for the import job in the given scope, kinds 1 and 2, and
                    // returns only the second Job.
                    BuildersKt.launch(coroutineScope, null, null, new SuspendTaskLambda(host = (ImportJob) this.scope, null, (byte) 1), 3);
                    return BuildersKt.launch(coroutineScope, null, null, new SuspendTaskLambda(host, null, (byte) 2), 3);
                }
                default: {
                    ResultKt.throwOnFailure(object);
                    // Reads the release target's source with a null argument, releases the result
                    // when it is non-null, and skips release when it is null.
                    Releasable releasable = (Releasable) ((ReleaseTarget) this.input).source.get(null);
                    if (releasable != null) {
                        Releasable.release(releasable);
                    }
                    return unit;
                }
            }
        } catch (Throwable thrown) {
            // The original throwable leaves as it is, without being wrapped, so callers catch the
            // same exception type the block raised.
            throw sneakyThrow(thrown);
        }
    }

    public UriOperationContinuation(byte state, Continuation continuation, Object scope) {
        // The 2 passed to the base constructor matches the two arguments that invoke accepts.
        super(2, continuation);
        this.state = state;
        this.scope = scope;
    }

    public UriOperationContinuation(Uri uri, Continuation continuation) {
        super(2, continuation);
        // Kind 8 starts with only the URI; create later sets scope from invoke's argument.
        this.state = 8;
        this.input = uri;
    }

    public UriOperationContinuation(Object input, Object scope, Continuation continuation, byte state) {
        super(2, continuation);
        this.state = state;
        this.input = input;
        this.scope = scope;
    }

    public UriOperationContinuation(FileStore fileStore, Uri uri, Continuation continuation) {
        super(2, continuation);
        // Kind 9 takes the store before the URI, the reverse of the general constructor's order of
        // input then scope.
        this.state = 9;
        this.scope = fileStore;
        this.input = uri;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
