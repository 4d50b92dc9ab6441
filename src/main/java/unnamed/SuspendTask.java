/*
 * Runs one of eight coroutine bodies chosen by the kind byte, each working on a payload whose type
 * depends on that kind. The bodies decode the library catalog from a raw JSON resource, set a
 * state flag, release or dispose a handle, open a text classification session, sample heap and
 * device memory figures, parse bracket-tag markup into styled paragraphs, or do nothing. invoke
 * always asks create for a fresh instance with the same kind and payload, then calls invokeSuspend
 * on that copy with Unit. Every branch first rethrows a failed resumption result, and any
 * throwable raised inside escapes unchanged through sneakyThrow.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.io.CloseableKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.StringFormat;
import kotlinx.serialization.modules.SerializersModule;

import android.app.ActivityManager;
import android.content.Context;

import androidx.compose.runtime.MutableState;
import android.view.textclassifier.TextClassificationContext;
import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;

import com.example.research.R;
import com.example.research.ReSearchApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SuspendTask extends SuspendLambdaBase implements SuspendFunction {
    /**
     * kind selects both the payload cast in create and the branch in invokeSuspend; values 0 to 6
     * have their own branches, and any other value, negative ones included, reaches the default
     * branch, which treats payload as a Disposable.
     */
    public final byte kind; public final Object payload;
    public SuspendTask(final byte kind, final Continuation continuation, final Object payload) { super(2, continuation); this.kind = kind; this.payload = payload; }

    @Override
    public final Object invoke(final Object any, final Object e) {
        // Kinds 0, 4, 5 and 6 hand back what invokeSuspend returns (a catalog, a classifier or
        // null, memory stats, or a paragraph list); kinds 1, 2, 3 and all others discard it and
        // return Unit. The first argument is only cast, because create does not keep it.
        return switch (kind) {
            case 0 -> ((SuspendTask) create((Continuation) e, (CoroutineScope) any)).invokeSuspend(Unit.INSTANCE);
            case 1, 2 -> { ((SuspendTask) create((Continuation) e, (CoroutineScope) any)).invokeSuspend(Unit.INSTANCE); yield Unit.INSTANCE; }
            // Kind 3 casts its receiver to LambdaReceiver, not CoroutineScope.
            case 3 -> { ((SuspendTask) create((Continuation) e, (LambdaReceiver) any)).invokeSuspend(Unit.INSTANCE); yield Unit.INSTANCE; }
            case 4, 5, 6 -> ((SuspendTask) create((Continuation) e, (CoroutineScope) any)).invokeSuspend(Unit.INSTANCE);
            default -> { ((SuspendTask) create((Continuation) e, (CoroutineScope) any)).invokeSuspend(Unit.INSTANCE); yield Unit.INSTANCE; }
        };
    }

    @Override
    public final Continuation create(final Continuation continuation, final Object any) {
        // The copy keeps kind and payload but takes the new continuation, and the receiver
        // argument is dropped. Any kind outside 0 to 6 becomes 7, so a task of kind 9 yields a
        // kind-7 copy whose payload must be a Disposable.
        return switch (kind) {
            case 0 -> new SuspendTask((byte) 0, continuation, (Context) payload);
            case 1 -> new SuspendTask((byte) 1, continuation, (MutableState) payload);
            case 2 -> new SuspendTask((byte) 2, continuation, (Releasable) payload);
            case 3 -> new SuspendTask((byte) 3, continuation, (DataHolder) payload);
            case 4 -> new SuspendTask((byte) 4, continuation, (ClassifierRequest) payload);
            case 5 -> new SuspendTask((byte) 5, continuation, (AppHolder) payload);
            case 6 -> new SuspendTask((byte) 6, continuation, (String) payload);
            default -> new SuspendTask((byte) 7, continuation, (Disposable) payload);
        };
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        try {
            switch (kind) {
                case 0: {
                    // A failed result from the resumption is rethrown before any work is done;
                    // every branch below starts the same way.
                    ResultKt.throwOnFailure(result);
                    StringFormat format = Serialization.json;
                    Context context = (Context) payload;
                    InputStream stream = context.getResources().openRawResource(R.raw.aboutlibraries);
                    Charset charset = Charsets.UTF_8;
                    // The raw resource is decoded as UTF-8 and read through a buffered reader with
                    // an 8192-character buffer.
                    InputStreamReader reader = new InputStreamReader(stream, charset);
                    BufferedReader bufferedReader = new BufferedReader(reader, 8192);
                    LibraryCatalog catalog;
                    try {
                        JsonCodec json = Serialization.json;
                        StringWriter writer = new StringWriter();
                        char[] buffer = new char[8192];
                        // read returns -1 at end of stream, so the loop copies chunks of up to
                        // 8192 characters into the writer until the resource is drained.
                        for (int read = bufferedReader.read(buffer); read >= 0; read = bufferedReader.read(buffer)) {
                            writer.write(buffer, 0, read);
                        }
                        String content = writer.toString();
                        SerializersModule module = json.serializersModule;
                        // The whole resource text is decoded in one call, using the serializer
                        // from LibraryCatalog's companion. Malformed JSON throws here and lands in
                        // the catch below.
                        catalog = (LibraryCatalog) json.decodeFromString((DeserializationStrategy) LibraryCatalog.Companion.serializer(), content);
                    } catch (Throwable error) {
                        try {
                            throw error;
                        } finally {
                            CloseableKt.closeFinally(bufferedReader, error);
                        }
                    }
                    // On success the reader, and with it the resource stream, is closed before the
                    // catalog is returned.
                    bufferedReader.close();
                    return catalog;
                }
                case 1:
                    ResultKt.throwOnFailure(result);
                    ((MutableState) payload).setValue(true); return Unit.INSTANCE;
                case 2:
                    ResultKt.throwOnFailure(result);
                    ((Releasable) payload).release(); return Unit.INSTANCE;
                case 3:
                    // Kind 3 only checks the result and has no other effect.
                    ResultKt.throwOnFailure(result);
                    return Unit.INSTANCE;
                case 4: {
                    ResultKt.throwOnFailure(result);
                    // Kind 4 opens a text classification session for the request's context. The
                    // session is keyed by the app package name and by a widget type chosen from
                    // the ordinal of the request's kind.
                    final var request = (ClassifierRequest) payload;
                    final Context context = request.context;
                    final var widgetKind = request.kind;
                    final TextClassificationManager manager = context.getSystemService(TextClassificationManager.class);
                    final int ordinal = widgetKind.ordinal();
                    final String widgetType;
                    // Ordinal 0 maps to "edittext" and ordinal 1 to "textview". Any other ordinal
                    // goes to IllegalStateHelper.unreachable; if that call returns, the branch
                    // returns null and stores no session.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            IllegalStateHelper.unreachable();
                            return null;
                        }
                        widgetType = "textview";
                    } else {
                        widgetType = "edittext";
                    }
                    final String packageName = context.getPackageName();
                    final TextClassifier classifier = manager.createTextClassificationSession(new TextClassificationContext.Builder(packageName, widgetType).build());
                    // The session is written into request.classifier before it is returned, so the
                    // request object still holds it after this call.
                    request.classifier = classifier;
                    return classifier;
                }
                case 5: {
                    ResultKt.throwOnFailure(result);
                    final var runtime = Runtime.getRuntime();
                    // If the ACTIVITY_SERVICE lookup yields anything other than an
                    // ActivityManager, null included, manager is null. The stats then come back as
                    // all zeros with the low-memory flag false.
                    final var manager = ((ReSearchApplication) ((AppHolder) payload).app).getSystemService(Context.ACTIVITY_SERVICE) instanceof final ActivityManager m ? m : null;

                    if (manager == null) {
                        return new MemoryStats(0, 0, 0, 0, 0, false);
                    } else {
                        final var activityInfo = new ActivityManager.MemoryInfo();
                        manager.getMemoryInfo(activityInfo);

                        final var totalMemory = runtime.totalMemory();
                        final var freeMemory = runtime.freeMemory();
                        final var maxMemory = runtime.maxMemory();

                        // Available heap is the room left under the heap limit, that is the limit
                        // minus what is in use now. For example, max 512 MB, total 128 MB and free
                        // 32 MB give used 96 MB and available 416 MB.
                        final var usedMemory = totalMemory - freeMemory;
                        final var availableMemory = maxMemory - usedMemory;

                        // Integer division by 1,048,576 truncates to whole megabytes, so 416.9 MB
                        // reports 416. totalMemoryMB holds the heap limit from maxMemory, not
                        // totalMemory.
                        final var availableMemoryMB = availableMemory / (1024 * 1024);
                        final var totalMemoryMB = maxMemory / (1024 * 1024);

                        // Besides the two heap figures, the stats carry ActivityManager's memory
                        // class and large memory class, the processor count, and the system
                        // low-memory flag that getMemoryInfo filled in.
                        return new MemoryStats(
                            availableMemoryMB,
                            totalMemoryMB,
                            manager.getMemoryClass(),
                            manager.getLargeMemoryClass(),
                            runtime.availableProcessors(),
                            activityInfo.lowMemory
                        );
                    }
                }
                case 6: {
                    ResultKt.throwOnFailure(result);
                    // Kind 6 parses the payload string in a single left-to-right pass. The current
                    // builder is always read through builderRef.value because the ValueRef is
                    // shared with the RichTextParser helpers. styleStack tracks the style tokens
                    // pushed and popped by tags. refStack holds one pair per open ref tag: its
                    // start offset in the text and the text gathered inside it. refs collects
                    // finished spans, indent holds the current paragraph indent, and lastChar
                    // holds the last character appended.
                    Set tags = RichTextParser.supportedTags;
                    String source = (String) payload;
                    GradientColors palette = RichTextParser.defaultStyle;
                    ArrayList paragraphs = new ArrayList<>();
                    ValueRef builderRef = new ValueRef();
                    builderRef.value = new StyledTextBuilder();
                    ArrayStack styleStack = new ArrayStack();
                    ArrayStack refStack = new ArrayStack();
                    ArrayList refs = new ArrayList<>();
                    IntBox indent = new IntBox();
                    ValueRef lastChar = new ValueRef();
                    // Three base styles come from the palette: the primary colour for e, ex and
                    // margin tags, the secondary colour for c without an argument and as the base
                    // of p, and the link colour with underline for ref.
                    long primaryColor = palette.primary;
                    SpanStyleSpec primaryStyle = new SpanStyleSpec(primaryColor, 0L, null, null, null, null, null, 0L, null, null, null, 0L, null, null,
                            65534);
                    long secondaryColor = palette.secondary;
                    SpanStyleSpec secondaryStyle = new SpanStyleSpec(secondaryColor, 0L, null, null, null, null, null, 0L, null, null, null, 0L, null, null,
                            65534);
                    long linkColor = palette.link;
                    TextDecorationValue underline = TextDecorationValue.UNDERLINE;
                    SpanStyleSpec linkStyle = new SpanStyleSpec(linkColor, 0L, null, null, null, null, null, 0L, null, null, null, 0L, underline, null,
                            61438);
                    int length = source.length();
                    // Set by the ['] tag: the next character gets a combining acute accent.
                    int pendingStress = 0;
                    int index = 0;
                    // Each branch moves index past what it consumed. Branches that already moved
                    // it use continue so the shared increment at the bottom runs only for tabs and
                    // newlines.
                    while (index < length) {
                        char ch = source.charAt(index);
                        if (ch != '\t') {
                            if (ch != '\n') {
                                if (ch != '[') {
                                    if (ch != '\\') {
                                        RichTextParser.appendChar(lastChar, builderRef, refStack, ch, false);
                                        // A pending stress mark adds U+0301 after this character,
                                        // both to the text and to the innermost open ref's text,
                                        // and is then cleared. Escaped characters, tabs and
                                        // newlines leave it pending.
                                        if (pendingStress != 0) {
                                            ((StyledTextBuilder) builderRef.value).append('\u0301');
                                            if (!refStack.isEmpty()) {
                                                ((StringBuilder) ((ValuePair) refStack.last()).second).append('\u0301');
                                            }
                                            pendingStress = 0;
                                        }
                                        index++;
                                        continue;
                                    }
                                    // Backslash escapes the following character.
                                    int next = index + 1;
                                    // A backslash as the last character has nothing to escape, so
                                    // it is kept as a literal backslash.
                                    if (next < length) {
                                        RichTextParser.appendChar(lastChar, builderRef, refStack, source.charAt(next), true);
                                        index += 2;
                                        continue;
                                    }
                                    RichTextParser.appendChar(lastChar, builderRef, refStack, ch, false);
                                    index = next;
                                    continue;
                                }
                                // index now points just past '['. If no tag is recognised, only
                                // the bracket is appended as text and parsing resumes here, so the
                                // would-be tag's contents are read as ordinary characters.
                                index++;
                                // Find the closing bracket of the tag, skipping escapes; a nested '[' means there is no tag.
                                int close = index;
                                while (true) {
                                    int sourceLength = source.length();
                                    if (close < sourceLength) {
                                        // A backslash and the character after it are stepped over
                                        // together, so in [ref a\]b] the tag ends at the second
                                        // ']'. A backslash at the very end is not paired, and the
                                        // scan runs off the end, giving -1.
                                        if (source.charAt(close) == '\\' && close + 1 < source.length()) {
                                            close += 2;
                                            continue;
                                        }
                                        if (source.charAt(close) != '[') {
                                            if (source.charAt(close) == ']') {
                                                break;
                                            }
                                            close++;
                                            continue;
                                        }
                                    }
                                    close = -1;
                                    break;
                                }
                                if (close != -1) {
                                    int end;
                                    // Whitespace just before ']' is trimmed, so [b ] yields tag
                                    // "b". Leading whitespace is kept, so [ b] yields an empty
                                    // name.
                                    for (end = close; end > index && CharsKt.isWhitespace(source.charAt(end - 1)); end--) {}
                                    String tag = source.substring(index, end);
                                    int closing;
                                    // A leading '/' marks a closing tag and is stripped before the
                                    // name is read; for example, [/ref] gives closing 1 and name
                                    // "ref".
                                    if (tag.length() > 0 && tag.charAt(0) == '/') {
                                        closing = 1;
                                    } else {
                                        closing = 0;
                                    }
                                    if (closing != 0) {
                                        tag = tag.substring(1);
                                    }
                                    int tagLength = tag.length();
                                    int space = 0;
                                    // The name ends at the first space or tab, and space stays -1
                                    // when there is none. For tag "c Red", space is 1, name is "c"
                                    // and the rest is the colour argument.
                                    while (true) {
                                        if (space >= tagLength) {
                                            space = -1;
                                            break;
                                        }
                                        char tagChar = tag.charAt(space);
                                        if (tagChar == ' ' || tagChar == '\t') {
                                            break;
                                        }
                                        space++;
                                    }
                                    String name;
                                    if (space >= 0) {
                                        name = tag.substring(0, space);
                                    } else {
                                        name = tag;
                                    }
                                    // [*] is dropped from the output, whether opening or closing,
                                    // without touching any stack.
                                    if (name.equals("*")) {
                                        index = close + 1;
                                        continue;
                                    }
                                    // Names outside supportedTags go to the literal-bracket path
                                    // below.
                                    if (RichTextParser.supportedTags.contains(name)) {
                                        if (closing != 0) {
                                            // A closing ref takes the innermost open pair and
                                            // records a SpanRange from that pair's start offset to
                                            // the current text length, with the pair's gathered
                                            // text as the target. For example, a ref opened at
                                            // offset 10 and closed when the text is 17 long covers
                                            // 10 to 17.
                                            if (name.equals("ref") && !refStack.isEmpty()) {
                                                ValuePair pending = (ValuePair) refStack.removeLast();
                                                int start = ((Number) pending.first).intValue();
                                                String target = ((StringBuilder) pending.second).toString();
                                                int refEnd = ((StyledTextBuilder) builderRef.value).text.length();
                                                refs.add(new SpanRange(start, refEnd, target));
                                            } else if (name.equals("'")) {
                                                pendingStress = 0;
                                            }
                                            // Every supported closing tag pops one style if any is
                                            // open, and ends the builder's most recent open range
                                            // at the current text length. styleStack and the
                                            // builder's openStyles must stay the same depth,
                                            // because a pop with openStyles empty throws
                                            // IllegalStateException.
                                            if (!styleStack.isEmpty()) {
                                                StyledTextBuilder builder = (StyledTextBuilder) builderRef.value;
                                                ArrayList ranges = builder.openStyles;
                                                if (ranges.isEmpty()) {
                                                    throw new IllegalStateException("Nothing to pop.");
                                                }
                                                ((StyleRange) ranges.remove(ranges.size() - 1)).end = builder.text.length();
                                                styleStack.removeLast();
                                            }
                                            // Closing any tag whose name starts with m calls
                                            // flushWord and resets the indent to 0, so text after
                                            // [/m2] starts unindented.
                                            if (StringsKt.startsWith(name, "m", false)) {
                                                RichTextParser.flushWord(builderRef, paragraphs, indent, refs, styleStack, lastChar);
                                                indent.value = 0;
                                            }
                                        } else {
                                            // Opening tags are dispatched by hashCode and
                                            // confirmed with equals. A hash match with a different
                                            // name, or a supported name with no case here,
                                            // consumes the tag with nothing pushed.
                                            int tagHash = name.hashCode();
                                            handled: {
                                                if (tagHash != 98) {
                                                    if (tagHash != 99) {
                                                        primaryTag: {
                                                            marginTag: {
                                                                plainTag: {
                                                                    tagSwitch: switch (tagHash) {
                                                                        case 39:
                                                                            if (!name.equals("'")) {
                                                                                break;
                                                                            }
                                                                            // ['] pushes the plain style, which gives [/'] a
                                                                            // range to end, and arms the stress mark for the
                                                                            // next ordinary character.
                                                                            RichTextParser.appendToken(builderRef, styleStack,
                                                                                    new SpanStyleSpec(0L, 0L, null, null, null, null,
                                                                                    null, 0L, null, null, null, 0L, null,
                                                                                    null, 65535));
                                                                            pendingStress = 1;
                                                                            break;
                                                                        case 101:
                                                                            if (!name.equals("e")) {
                                                                                break;
                                                                            }
                                                                            break primaryTag;
                                                                        case 105:
                                                                            {
                                                                                if (!name.equals("i")) {
                                                                                    break;
                                                                                }
                                                                                FontStyleValue italic = new FontStyleValue(1);
                                                                                RichTextParser.appendToken(builderRef, styleStack,
                                                                                        new SpanStyleSpec(0L, 0L, null, italic, null, null,
                                                                                        null, 0L, null, null, null, 0L, null,
                                                                                        null, 65527));
                                                                                break;
                                                                            }
                                                                        case 109:
                                                                            if (!name.equals("m")) {
                                                                                break;
                                                                            }
                                                                            break marginTag;
                                                                        case 112:
                                                                            if (!name.equals("p")) {
                                                                                break;
                                                                            }
                                                                            // p is the secondary style with italics added.
                                                                            RichTextParser.appendToken(builderRef, styleStack,
                                                                                    SpanStyleSpec.copy(secondaryStyle, 0L, new FontStyleValue(1), 65527));
                                                                            break;
                                                                        case 116:
                                                                            if (!name.equals("t")) {
                                                                                break;
                                                                            }
                                                                            break plainTag;
                                                                        case 3152:
                                                                            {
                                                                                if (!name.equals("br")) {
                                                                                    break;
                                                                                }
                                                                                // br outside a ref calls flushWord, as a newline
                                                                                // does. Inside a ref it appends "\n" to the text
                                                                                // only and leaves the ref's gathered text and
                                                                                // lastChar unchanged. br pushes no style.
                                                                                if (refStack.isEmpty()) {
                                                                                    RichTextParser.flushWord(builderRef, paragraphs, indent, refs, styleStack, lastChar);
                                                                                    break;
                                                                                }
                                                                                ((StyledTextBuilder) builderRef.value).text.append("\n");
                                                                                break;
                                                                            }
                                                                        case 3251:
                                                                            if (!name.equals("ex")) {
                                                                                break;
                                                                            }
                                                                            break primaryTag;
                                                                        case 98689:
                                                                            {
                                                                                if (!name.equals("com")) {
                                                                                    break;
                                                                                }
                                                                                // com combines the secondary palette colour with
                                                                                // italics.
                                                                                long commentColor = palette.secondary;
                                                                                FontStyleValue italic = new FontStyleValue(1);
                                                                                RichTextParser.appendToken(builderRef, styleStack,
                                                                                        new SpanStyleSpec(commentColor, 0L, null, italic, null, null,
                                                                                        null, 0L, null, null, null, 0L, null,
                                                                                        null, 65526));
                                                                                break;
                                                                            }
                                                                        case 112787:
                                                                            {
                                                                                if (!name.equals("ref")) {
                                                                                    break;
                                                                                }
                                                                                // ref pushes the link style, then records the
                                                                                // current text length as the span start together
                                                                                // with an empty buffer for the reference text. Refs
                                                                                // can nest, and the closing tag always ends the
                                                                                // innermost one.
                                                                                RichTextParser.appendToken(builderRef, styleStack, linkStyle);
                                                                                Integer refStart = ((StyledTextBuilder) builderRef.value).text.length();
                                                                                StringBuilder refText = new StringBuilder();
                                                                                refStack.addLast(new ValuePair(refStart, refText));
                                                                                break;
                                                                            }
                                                                        case 114254:
                                                                            if (!name.equals("sup")) {
                                                                                break;
                                                                            }
                                                                            break plainTag;
                                                                        case 115120:
                                                                            if (!name.equals("trn")) {
                                                                                break;
                                                                            }
                                                                            break plainTag;
                                                                        case 3314158:
                                                                            if (!name.equals("lang")) {
                                                                                break;
                                                                            }
                                                                            break plainTag;
                                                                        default:
                                                                            // The hashes of m0 to m5 are consecutive, 3427 to
                                                                            // 3432. A matching name goes to the margin handling,
                                                                            // and any other hash ends the dispatch with nothing
                                                                            // pushed.
                                                                            switch (tagHash) {
                                                                                case 3427:
                                                                                    if (!name.equals("m0")) {
                                                                                        break tagSwitch;
                                                                                    }
                                                                                    break;
                                                                                case 3428:
                                                                                    if (!name.equals("m1")) {
                                                                                        break tagSwitch;
                                                                                    }
                                                                                    break;
                                                                                case 3429:
                                                                                    if (!name.equals("m2")) {
                                                                                        break tagSwitch;
                                                                                    }
                                                                                    break;
                                                                                case 3430:
                                                                                    if (!name.equals("m3")) {
                                                                                        break tagSwitch;
                                                                                    }
                                                                                    break;
                                                                                case 3431:
                                                                                    if (!name.equals("m4")) {
                                                                                        break tagSwitch;
                                                                                    }
                                                                                    break;
                                                                                case 3432:
                                                                                    if (!name.equals("m5")) {
                                                                                        break tagSwitch;
                                                                                    }
                                                                                    break;
                                                                                default:
                                                                                    break tagSwitch;
                                                                            }
                                                                            break marginTag;
                                                                    }
                                                                    break handled;
                                                                }
                                                                // t, sup, trn and lang all push the same plain
                                                                // style, giving their closing tags a range to end.
                                                                RichTextParser.appendToken(builderRef, styleStack,
                                                                        new SpanStyleSpec(0L, 0L, null, null, null, null,
                                                                        null, 0L, null, null, null, 0L, null, null,
                                                                        65535));
                                                                break handled;
                                                            }
                                                            // Margin tags start a new paragraph; the indent is half the level after 'm'.
                                                            Object last = lastChar.value;
                                                            // flushWord runs only when the last appended
                                                            // character is not whitespace, so a margin tag right
                                                            // after a space does not flush. At the very start
                                                            // lastChar is null and nothing is flushed.
                                                            if (last != null && !CharsKt.isWhitespace((Character) last)) {
                                                                RichTextParser.flushWord(builderRef, paragraphs, indent, refs, styleStack, lastChar);
                                                            }
                                                            int marginHash = name.hashCode();
                                                            int margin;
                                                            Integer parsed;
                                                            // m, m0 and m1 give indent 0. Other names halve the
                                                            // integer after 'm', so m2 and m3 give 1, and m4 and
                                                            // m5 give 2.
                                                            if ((marginHash != 109
                                                                    ? marginHash != 3427
                                                                    ? marginHash != 3428 || !name.equals("m1")
                                                                    : !name.equals("m0") : !name.equals("m"))
                                                                    && (parsed = StringsKt.toIntOrNull(StringsKt.drop(name, 1))) != null) {
                                                                margin = parsed.intValue() / 2;
                                                            } else {
                                                                margin = 0;
                                                            }
                                                            indent.value = margin;
                                                            // The margin paragraph then opens in the primary
                                                            // style, so [/m…] has a range to end.
                                                            RichTextParser.appendToken(builderRef, styleStack, primaryStyle);
                                                            break handled;
                                                        }
                                                        // e and ex open the primary style.
                                                        RichTextParser.appendToken(builderRef, styleStack, primaryStyle);
                                                    } else if (name.equals("c")) {
                                                        // c reads the rest of the tag after the first space
                                                        // or tab, trimmed and lowercased with Locale.ROOT,
                                                        // as a colour name: [c Red] looks up "red" in
                                                        // namedColors. Without an argument the secondary
                                                        // style is used. An unknown name pushes the same
                                                        // plain style as t, so [/c] still has a range to
                                                        // end.
                                                        String colorName;
                                                        if (space >= 0) {
                                                            colorName = StringsKt.trim(tag.substring(space + 1)).toString()
                                                                    .toLowerCase(Locale.ROOT);
                                                        } else {
                                                            colorName = null;
                                                        }
                                                        SpanStyleSpec colorStyle;
                                                        if (colorName == null) {
                                                            colorStyle = secondaryStyle;
                                                        } else {
                                                            Color color = (Color) RichTextParser.namedColors.get(colorName);
                                                            if (color != null) {
                                                                long colorValue = color.value;
                                                                colorStyle = new SpanStyleSpec(colorValue, 0L, null, null, null, null, null,
                                                                        0L, null, null, null, 0L, null, null, 65534);
                                                            } else {
                                                                colorStyle = new SpanStyleSpec(0L, 0L, null, null, null, null, null,
                                                                        0L, null, null, null, 0L, null, null, 65535);
                                                            }
                                                        }
                                                        RichTextParser.appendToken(builderRef, styleStack, colorStyle);
                                                    }
                                                } else if (name.equals("b")) {
                                                    // b pushes a bold style.
                                                    FontWeightValue bold = FontWeightValue.BOLD;
                                                    RichTextParser.appendToken(builderRef, styleStack,
                                                            new SpanStyleSpec(0L, 0L, bold, null, null, null, null, 0L, null,
                                                            null, null, 0L, null, null, 65531));
                                                }
                                            }
                                        }
                                        // A recognised tag, or one consumed with no effect, is
                                        // skipped through its ']'.
                                        index = close + 1;
                                        continue;
                                    }
                                }
                                // Not a known tag: keep the bracket as text.
                                RichTextParser.appendChar(lastChar, builderRef, refStack, ch, false);
                                continue;
                            }
                            // A newline outside any open ref calls flushWord with the paragraph
                            // list, indent, refs and stacks. Inside a ref it is appended like any
                            // other character.
                            if (refStack.isEmpty()) {
                                RichTextParser.flushWord(builderRef, paragraphs, indent, refs, styleStack, lastChar);
                            } else {
                                RichTextParser.appendChar(lastChar, builderRef, refStack, ch, false);
                            }
                        } else {
                            // Tabs become en spaces.
                            ((StyledTextBuilder) builderRef.value).text.append("\u2002");
                            if (!refStack.isEmpty()) {
                                ((StringBuilder) ((ValuePair) refStack.last()).second).append("\u2002");
                            }
                            lastChar.value = StringsKt.last("\u2002");
                        }
                        index++;
                    }
                    // Text left in the builder after the loop becomes the last paragraph, with the
                    // current indent and a copy of refs. An empty builder adds nothing, so an
                    // empty source string returns an empty list.
                    if (((StyledTextBuilder) builderRef.value).text.length() > 0) {
                        StyledText styledText = ((StyledTextBuilder) builderRef.value).build();
                        int paragraphIndent = indent.value;
                        List refList = CollectionsKt.toList(refs);
                        paragraphs.add(new Paragraph(styledText, paragraphIndent, refList, false));
                    }
                    // Paragraphs longer than 600 characters are split at line breaks at least 400 characters apart, outside references.
                    if (!paragraphs.isEmpty()) {
                        // A first pass looks for any paragraph longer than 600 characters. If
                        // there is none, the list is returned as is, without copying.
                        int count = paragraphs.size();
                        int checked = 0;
                        Object candidate;
                        do {
                            if (checked >= count) {
                                return paragraphs;
                            }
                            candidate = paragraphs.get(checked);
                            checked++;
                        } while (((Paragraph) candidate).content.text.length() <= 600);
                        ArrayList split = new ArrayList<>();
                        int total = paragraphs.size();
                        int itemIndex = 0;
                        while (itemIndex < total) {
                            Object item = paragraphs.get(itemIndex);
                            itemIndex++;
                            Paragraph paragraph = (Paragraph) item;
                            List chunks;
                            // Only paragraphs over 600 characters are examined. A newline becomes
                            // a break when at least 400 characters lie since the previous break,
                            // or since the start, and findSpanAt finds no span there. For example,
                            // a 1000-character text with newlines at 300, 450 and 900 breaks at
                            // 450 (450 − 0 = 450) and at 900 (900 − 451 = 449), but not at 300.
                            if (paragraph.content.text.length() > 600) {
                                Set splitTags = RichTextParser.supportedTags;
                                StyledText content = paragraph.content;
                                List paragraphRefs = paragraph.refs;
                                ArrayList breaks = new ArrayList<>();
                                int position = 0;
                                int chunkStart = 0;
                                String text;
                                while (true) {
                                    text = content.text;
                                    if (position >= text.length()) {
                                        break;
                                    }
                                    if (text.charAt(position) == '\n' && position - chunkStart >= 400 && RichTextParser.findSpanAt(paragraph, position) == null) {
                                        breaks.add(Integer.valueOf(position));
                                        chunkStart = position + 1;
                                    }
                                    position++;
                                }
                                // With no qualifying newline the paragraph stays whole, even
                                // though it is over 600 characters.
                                if (breaks.isEmpty()) {
                                    chunks = CollectionsKt.listOf(paragraph);
                                } else {
                                    int capacity = breaks.size() + 1;
                                    ArrayList pieces = new ArrayList<>(capacity);
                                    IntBox pieceStart = new IntBox();
                                    IntBox refCursor = new IntBox();
                                    int breakCount = breaks.size();
                                    // splitSpan is called once per break, in ascending order, with
                                    // the shared refCursor and pieceStart. After each call the
                                    // next piece start moves one past the break position, so in
                                    // the example it becomes 451, then 901.
                                    for (int breakIndex = 0; breakIndex < breakCount; breakIndex++) {
                                        int breakAt = ((Number) breaks.get(breakIndex)).intValue();
                                        RichTextParser.splitSpan(refCursor, paragraphRefs, pieces, content, pieceStart, paragraph, breakAt);
                                        pieceStart.value = breakAt + 1;
                                    }
                                    // The tail after the last break forms a final piece unless the
                                    // text ends right there: a last break at 999 in a
                                    // 1000-character text leaves pieceStart at 1000, so no tail is
                                    // added.
                                    if (pieceStart.value < text.length()) {
                                        RichTextParser.splitSpan(refCursor, paragraphRefs, pieces, content, pieceStart, paragraph, text.length());
                                    }
                                    chunks = pieces;
                                }
                            } else {
                                chunks = CollectionsKt.listOf(paragraph);
                            }
                            // Short paragraphs pass on as one-element lists. split replaces
                            // paragraphs only after every paragraph has been processed.
                            MutableCollections.addAll(chunks, split);
                        }
                        paragraphs = split;
                    }
                    return paragraphs;
                }
                default:
                    // Kind 7, and any kind outside 0 to 6, disposes the payload.
                    ResultKt.throwOnFailure(result);
                    ((Disposable) payload).dispose(); return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            // sneakyThrow throws and never returns; the throw keyword only tells Java that this
            // path ends here.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as I/O errors) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so no cast happens at run time,
        // and the original throwable propagates whether it is checked or not.
        throw (T) thrown;
    }
}
