/*
 * Tests that turn article markup into styled paragraphs and show a Controller's document state
 * through DocumentScreen. run builds a SuspendTask from a kind number and a payload and calls
 * invokeSuspend directly, so each kind's result is checked synchronously; parse is kind 6 and
 * returns the paragraph list. texts, colours and style reduce paragraphs to strings the assertions
 * compare. show hosts DocumentScreen in a ComposeView of a plain ComponentActivity, optionally
 * inside a dark Material theme, and pumps frames so the screen can be read through Semantics.
 * tapLink and Semantics.click then drive the screen, and the tests check Controller's queryState
 * or state afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import androidx.activity.ComponentActivity;
import androidx.compose.material3.DynamicTonalPaletteKt;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import com.example.research.Semantics;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ArticleTest {
    /** Two paragraphs and a tail: bold headword with a stress accent, a colour, an indent, italics, a link, an unknown and an unclosed tag. */
    static final String ARTICLE = "[b]ca[']t[/'][/b] [c navy]noun[/c]\n[m2]A small [i]animal[/i], see [ref]kitten[/ref].[/m]\n[x] [i]open";

    /**
     * Robolectric's application, passed to Controller, ClassifierRequest and AppHolder.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static Object run(int kind, Object payload) {
        // The second constructor argument is null and invokeSuspend gets Unit; the task runs on
        // the calling thread and its return value is handed back as an Object.
        return new SuspendTask((byte) kind, null, payload).invokeSuspend(Unit.INSTANCE);
    }

    @SuppressWarnings("unchecked")
    static List<Paragraph> parse(String markup) {
        // Kind 6 yields the paragraphs; the cast is unchecked, so a result of another type only
        // fails once an element is used.
        return (List<Paragraph>) run(6, markup);
    }

    static List<String> texts(List<Paragraph> paragraphs) {
        List<String> out = new ArrayList<>();
        // Only the plain text of each paragraph; spans, indent and references are dropped.
        for (Paragraph p : paragraphs) out.add(p.content.text);
        return out;
    }

    /** The colour of each span of p, as start:end:#argb (no colour: "none"). */
    static List<String> colours(Paragraph p) {
        List<String> out = new ArrayList<>();
        // A paragraph without spans gives an empty list.
        if (p.content.spans != null)
            for (StyleRange r : p.content.spans) {
                // The colour sits in the upper 32 bits of the long, so c >>> 32 prints navy as
                // ff000080; Color.UNSPECIFIED prints as none.
                long c = ((SpanStyleSpec) r.item).getForeground().value;
                out.add(r.start + ":" + r.end + ":" + (c == Color.UNSPECIFIED ? "none" : Long.toHexString(c >>> 32)));
            }
        return out;
    }

    static String style(Paragraph p, int span) {
        // Returns the span style's toString, which the tests search for substrings such as
        // fontWeight or fontStyle.
        return ((SpanStyleSpec) p.content.spans.get(span).item).style.toString();
    }

    /** DocumentScreen(controller, onBack) in a ComposeView of a plain activity, in a dark Material theme if asked. */
    View show(Controller controller, Function0<Object> onBack, boolean dark) {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        ComposeView view = new ComposeView(activity);
        activity.setContentView(view);
        // The dark branch wraps DocumentScreen in MaterialTheme with the activity's dynamic dark
        // colour scheme, which the recolouring test depends on.
        view.setContent((Composer c, Integer changed) -> {
            if (!dark) {
                ComposeUtils.DocumentScreen(controller, onBack, c, 0);
            } else {
                MaterialThemeKt.MaterialTheme(DynamicTonalPaletteKt.dynamicDarkColorScheme(activity), null, null, (Composer cc, Integer ch) -> {
                    ComposeUtils.DocumentScreen(controller, onBack, cc, 0);
                    return Unit.INSTANCE;
                }, c, 0, 6);
            }
            return Unit.INSTANCE;
        });
        View root = activity.getWindow().getDecorView();
        // Frames run before returning, so the first composition and layout are done when tests
        // read the semantics tree.
        Semantics.frames(root);
        return root;
    }

    /**
     * Unlike Semantics.texts, this keeps the AnnotatedString values with their span styles and
     * leaves out content descriptions.
     */
    static List<AnnotatedString> shownTexts(View root) {
        List<AnnotatedString> out = new ArrayList<>();
        for (SemanticsNode n : Semantics.nodes(root)) {
            List<AnnotatedString> t = n.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            if (t != null) out.addAll(t);
        }
        return out;
    }

    /** Taps the link node inside the shown text that contains the given text. */
    static void tapLink(View root, String text) {
        for (SemanticsNode n : Semantics.nodes(root)) {
            SemanticsNode parent = n.getParent();
            // A link is a clickable node whose parent carries the text; only the parent's first
            // text entry is matched, and the first such node is tapped.
            if (parent == null || !n.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) continue;
            List<AnnotatedString> t = parent.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            if (t != null && t.get(0).getText().contains(text)) {
                n.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
                return;
            }
        }
        throw new AssertionError("no link in " + Semantics.texts(root));
    }

    /**
     * The loaded article must show its title and the parsed paragraphs, with the stress accent as
     * U+0301 and the unknown tag as literal text. Tapping the kitten link must put "kitten" in
     * queryState.
     */
    @Test
    public void articleIsShownAndItsLinkReachesTheViewModel() {
        Controller controller = new Controller(app);
        controller.state.setValue(new DocumentLoaded("1", "cat", parse(ARTICLE), 0, 0));
        View root = show(controller, () -> Unit.INSTANCE, false);
        List<String> shown = Semantics.texts(root);
        assertTrue(shown.toString(), shown.containsAll(List.of("cat", "cat\u0301 noun", "A small animal, see kitten.", "[x] open")));
        tapLink(root, "see kitten");
        Semantics.frames(root);
        assertEquals("kitten", controller.queryState.getValue());
    }

    /**
     * Here onBack closes the controller, so clicking Retry must clear state and take the error
     * message off the screen.
     */
    @Test
    public void errorShowsItsMessageAndItsButtonGoesBack() {
        Controller controller = new Controller(app);
        controller.state.setValue(new DocumentError("cat", "No article for cat"));
        View root = show(controller, () -> { controller.close(); return Unit.INSTANCE; }, false);
        assertTrue(Semantics.texts(root).toString(), Semantics.texts(root).contains("No article for cat"));
        Semantics.click(root, "Retry");
        Semantics.frames(root);
        assertNull(controller.state.getValue());
        assertFalse(Semantics.texts(root).contains("No article for cat"));
    }

    @Test
    public void longDocumentsAreMergedIntoBlocksAndRecolouredInTheDark() {
        StringBuilder markup = new StringBuilder();
        for (int i = 0; i < 13; i++) markup.append("[m2]line ").append(i).append(" [c navy]x[/c] [ref]w").append(i).append("[/ref][/m]\n");
        Controller controller = new Controller(app);
        controller.state.setValue(new DocumentLoaded("2", "lines", parse(markup.toString()), 0, 0));
        View root = show(controller, () -> Unit.INSTANCE, true);
        List<AnnotatedString> shown = shownTexts(root);
        AnnotatedString block = null;
        for (AnnotatedString s : shown) if (s.getText().startsWith("\u2003line 0 x w0\n")) block = s;
        assertNotNull(shown.toString(), block);
        assertEquals(12, block.getText().split("\n").length);
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.getText().equals("\u2003line 12 x w12")));
        // navy gets its dark replacement; the block's second line still links to its own target
        String lightNavy = "color=" + Color.format(ColorUtils.fromArgb(0xFF8FA8E0L));
        // Matched against the span style's toString, so the expected colour is formatted the same
        // way with Color.format.
        assertTrue(block.getSpanStyles().toString(), block.getSpanStyles().stream().anyMatch(r -> r.getItem().toString().contains(lightNavy)));
        tapLink(root, "line 0 x w0");
        Semantics.frames(root);
        assertEquals("w0", controller.queryState.getValue());
    }

    @Test
    public void markupBecomesStyledParagraphs() {
        List<Paragraph> ps = parse(ARTICLE);
        assertEquals(List.of("cat\u0301 noun", "A small animal, see kitten.", "[x] open"), texts(ps));
        // bold headword (an empty span for the accent tag), then navy
        assertTrue(style(ps.get(0), 0).contains("fontWeight=FontWeight(weight=700)"));
        assertEquals(List.of("0:4:none", "2:4:none", "5:9:ff000080"), colours(ps.get(0)));
        // [m2] is indent 1 and pushes the primary (black) style; the link carries its own text as target
        Paragraph second = ps.get(1);
        assertEquals(1, second.indent);
        SpanRange link = (SpanRange) second.refs.get(0);
        assertEquals("kitten", link.tag);
        assertEquals("kitten", second.content.text.substring(link.start, link.end));
        // The black default spans the whole 27-character text, and the link colour covers "kitten"
        // at 20:26, the same offsets as the reference.
        assertTrue(colours(second).containsAll(List.of("0:27:ff000000", "20:26:ff1e88e5")));
        assertTrue(style(second, 1).contains("fontStyle=Italic"));
        // the unclosed [i] runs to the end
        assertEquals(List.of("4:8:none"), colours(ps.get(2)));

        // escapes, a trailing backslash, collapsed spaces, tabs, unclosed brackets
        assertEquals(List.of("a[b] c\\"), texts(parse(" a\\[b\\]  c\\")));
        // A tab becomes an en space (U+2002) and an unclosed bracket stays as literal text.
        assertEquals(List.of("x\u2002y [z"), texts(parse("x\ty [z")));
        // [br] and raw newlines end paragraphs, but inside a reference they stay in its text
        assertEquals(List.of("one", "two", "three"), texts(parse("one[br]two\nthree")));
        Paragraph ref = parse("[ref]a[br]b\nc[/ref]").get(0);
        assertEquals("a\nb\nc", ref.content.text);
        // The text keeps a newline for both [br] and the raw newline, but the target drops the
        // [br] and keeps only the raw one.
        assertEquals("ab\nc", ((SpanRange) ref.refs.get(0)).tag);
        // margins: [m] and [m1] give 0, [m3] 1, [m5] 2; closing one ends the paragraph
        List<Integer> indents = new ArrayList<>();
        for (Paragraph p : parse("[m]a[/m][m1]b[/m][m3]c[/m][m5]d[/m]e")) indents.add(p.indent);
        // The text e after the last closed margin forms a fifth paragraph with indent 0.
        assertEquals(List.of(0, 0, 1, 2, 0), indents);
        // [c] alone is the secondary green, an unknown colour pushes no colour, [p] and [com] are green italics
        assertEquals(List.of("0:1:ff4caf50"), colours(parse("[c]g[/c]").get(0)));
        assertEquals(List.of("0:1:none"), colours(parse("[c nosuch]g[/c]").get(0)));
        assertTrue(style(parse("[p]g[/p]").get(0), 0).contains("fontStyle=Italic"));
        assertEquals(List.of("0:1:ff4caf50"), colours(parse("[com]g[/com]").get(0)));
        // closing tags without an opening one, and [/ref] without a reference, change nothing
        assertEquals(List.of("ab"), texts(parse("a[/b][/ref]b")));
        // An empty bold pair produces no paragraph at all.
        assertTrue(parse("[b][/b]").isEmpty());
    }

    @Test
    public void longParagraphsSplitAtNewlinesOutsideReferences() {
        String a = "a".repeat(450), b = "b".repeat(300);
        // 450 a's, an escaped newline, then 300 b's: the break is taken because it lies at least
        // 400 characters in and outside a reference.
        List<Paragraph> ps = parse(a + "\\\n" + b + " [ref]c[/ref]");
        assertEquals(List.of(a, b + " c"), texts(ps));
        assertFalse(ps.get(0).emphasized);
        assertTrue(ps.get(1).emphasized);
        SpanRange link = (SpanRange) ps.get(1).refs.get(0);
        // In the second piece 300 b's and a space come first, so the link text c sits at 301 to
        // 302.
        assertEquals(301, link.start);
        assertEquals(302, link.end);
        // a newline less than 400 characters into the piece, or inside a reference, is no break
        assertEquals(1, parse("a".repeat(300) + "\\\n" + "b".repeat(400)).size());
        assertEquals(1, parse("[ref]" + a + "\n" + b + "[/ref]").size());
    }

    /**
     * Kind 5 must report maxMemory in whole MiB (integer division by 1024 * 1024) and the
     * processor count. Its available figure must be above 0 and at most the total.
     */
    @Test
    public void memoryFiguresAndTheSmallerKinds() {
        MemoryStats stats = (MemoryStats) run(5, new AppHolder(app));
        Runtime runtime = Runtime.getRuntime();
        assertEquals(runtime.maxMemory() / (1024 * 1024), stats.getTotalMemoryMB());
        assertEquals(runtime.availableProcessors(), stats.getProcessors());
        assertTrue(stats.getAvailableMemoryMB() > 0 && stats.getAvailableMemoryMB() <= stats.getTotalMemoryMB());

        ClassifierRequest request = new ClassifierRequest(app, ClassifierRequest.WidgetKind.TEXT_VIEW);
        // Kind 4 must return a session and store that same object in request.classifier.
        Object session = run(4, request);
        assertNotNull(session);
        assertSame(session, request.classifier);

        MutableState<Object> flag = SnapshotStateKt.mutableStateOf(false, SnapshotStateKt.structuralEqualityPolicy());
        // Kind 1 must set the mutable state to true.
        run(1, flag);
        assertEquals(true, flag.getValue());
        int[] calls = {0};
        // Kind 2 must call the Releasable and kind 7 the Disposable; the sum 11 only comes out if
        // each ran exactly once.
        run(2, (Releasable) () -> calls[0]++);
        run(7, (Disposable) () -> calls[0] += 10);
        assertEquals(11, calls[0]);
    }
}
