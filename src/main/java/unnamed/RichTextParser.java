/*
 * Shared tables and helper steps for building styled paragraphs from tagged text: a fixed tag set,
 * named colors, color pairs, a small color cache and a default gradient style. appendChar feeds
 * characters into the current StyledTextBuilder and echoes them into the innermost open token,
 * appendToken opens a style on both builder and stack, and flushWord emits the builder's content
 * as a Paragraph and starts over with the open styles replayed. findSpanAt and splitSpan then work
 * on finished Paragraphs, locating the range at a position or cutting a slice with its ranges
 * rebased.
 */
package unnamed;

import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public abstract class RichTextParser {
    /**
     * Immutable set built by setOf; m0 to m5 and a bare apostrophe are separate names, and
     * matching a String against it is case-sensitive.
     */
    public static final Set supportedTags = SetsKt.setOf(new String[]{"br", "p", "b", "i", "c", "t", "m", "m0", "m1", "m2", "m3", "m4", "m5", "ref", "ex", "e", "trn", "com", "lang", "sup", "'"});
    /**
     * Every ARGB value here is at least 0xFF000000, so each named color is fully opaque. Synonyms
     * such as gray and grey or aqua and cyan share one value, and keys are lowercase, so an
     * exact-string lookup misses other casings.
     */
    public static final Map namedColors = CollectionUtils.mapOf(new LoadResult[]{
            new LoadResult("black", new Color(ColorUtils.fromArgb(4278190080L))),
            new LoadResult("silver", new Color(ColorUtils.fromArgb(4290822336L))),
            new LoadResult("gray", new Color(ColorUtils.fromArgb(4286611584L))),
            new LoadResult("grey", new Color(ColorUtils.fromArgb(4286611584L))),
            new LoadResult("lightgray", new Color(ColorUtils.fromArgb(4292072403L))),
            new LoadResult("lightgrey", new Color(ColorUtils.fromArgb(4292072403L))),
            new LoadResult("darkgray", new Color(ColorUtils.fromArgb(4289309097L))),
            new LoadResult("darkgrey", new Color(ColorUtils.fromArgb(4289309097L))),
            new LoadResult("white", new Color(ColorUtils.fromArgb(4294967295L))),
            new LoadResult("maroon", new Color(ColorUtils.fromArgb(4286578688L))),
            new LoadResult("red", new Color(ColorUtils.fromArgb(4294901760L))),
            new LoadResult("darkred", new Color(ColorUtils.fromArgb(4287299584L))),
            new LoadResult("crimson", new Color(ColorUtils.fromArgb(4292613180L))),
            new LoadResult("brown", new Color(ColorUtils.fromArgb(4289014314L))),
            new LoadResult("orange", new Color(ColorUtils.fromArgb(4294944000L))),
            new LoadResult("pink", new Color(ColorUtils.fromArgb(4294951115L))),
            new LoadResult("purple", new Color(ColorUtils.fromArgb(4286578816L))),
            new LoadResult("violet", new Color(ColorUtils.fromArgb(4293821166L))),
            new LoadResult("fuchsia", new Color(ColorUtils.fromArgb(4294902015L))),
            new LoadResult("magenta", new Color(ColorUtils.fromArgb(4294902015L))),
            new LoadResult("olive", new Color(ColorUtils.fromArgb(4286611456L))),
            new LoadResult("yellow", new Color(ColorUtils.fromArgb(4294967040L))),
            new LoadResult("green", new Color(ColorUtils.fromArgb(4278222848L))),
            new LoadResult("darkgreen", new Color(ColorUtils.fromArgb(4278215680L))),
            new LoadResult("lime", new Color(ColorUtils.fromArgb(4278255360L))),
            new LoadResult("teal", new Color(ColorUtils.fromArgb(4278222976L))),
            new LoadResult("aqua", new Color(ColorUtils.fromArgb(4278255615L))),
            new LoadResult("cyan", new Color(ColorUtils.fromArgb(4278255615L))),
            new LoadResult("navy", new Color(ColorUtils.fromArgb(4278190208L))),
            new LoadResult("blue", new Color(ColorUtils.fromArgb(4278190335L))),
            new LoadResult("darkblue", new Color(ColorUtils.fromArgb(4278190219L)))});
    /**
     * Android LruCache capped at 32; with the default entry size of one, the 33rd insert drops the
     * least recently used entry.
     */
    public static final LruCache colorCache = new LruCache(32);
    public static final GradientColors defaultStyle;
    public static final Map namedColorPairs;

    static {
        GradientColors style = new GradientColors(Color.defaultColor, ColorUtils.fromArgb(4283215696L), ColorUtils.fromArgb(4280191205L));
        defaultStyle = style;
        // Keys are twelve of the namedColors values (black, navy, darkblue, blue, darkgreen,
        // green, darkred, maroon, purple, brown, teal, olive); several keys share a partner, as
        // navy and darkblue both map to one value.
        namedColorPairs = CollectionUtils.mapOf(new LoadResult[]{
                new LoadResult(new Color(ColorUtils.fromArgb(4278190080L)), new Color(ColorUtils.fromArgb(4293453539L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4278190208L)), new Color(ColorUtils.fromArgb(4287604960L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4278190219L)), new Color(ColorUtils.fromArgb(4287604960L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4278190335L)), new Color(ColorUtils.fromArgb(4286356712L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4278215680L)), new Color(ColorUtils.fromArgb(4284922730L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4278222848L)), new Color(ColorUtils.fromArgb(4284922730L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4287299584L)), new Color(ColorUtils.fromArgb(4293227379L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4286578688L)), new Color(ColorUtils.fromArgb(4293227379L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4286578816L)), new Color(ColorUtils.fromArgb(4290406600L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4289014314L)), new Color(ColorUtils.fromArgb(4290554532L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4278222976L)), new Color(ColorUtils.fromArgb(4283283116L))),
                new LoadResult(new Color(ColorUtils.fromArgb(4286611456L)), new Color(ColorUtils.fromArgb(4290824755L)))});
    }

    /**
     * state.value holds the last accepted character, null before any. An accepted character is
     * stored there, appended to the builder and, when a token is open, to the text buffer of the
     * last token. Appending 'a', ' ', ' ' without force keeps one space; with force both stay.
     */
    public static final void appendChar(ParserState state, ParserState builderState, TokenDeque tokenStack, char ch, boolean force) {
        // an unforced space is dropped at the start or after another space
        if (ch != ' ' || force || !(state.value == null || ((Character) state.value).charValue() == ' ')) {
            state.value = (Character) ch;
            ((StyledTextBuilder) builderState.value).append(ch);
            boolean hasOpenToken = true ^ tokenStack.isEmpty();
            if (hasOpenToken) {
                ((StringBuilder) ((LoadResult) tokenStack.last()).second).append(ch);
            }
        }
    }

    /**
     * The builder's text becomes a Paragraph only if it has a non-whitespace character, so a
     * segment of just spaces is discarded. Either way the builder is replaced with the open styles
     * pushed again in stack order, carrying them into the next segment, and the ranges and start
     * reference are reset.
     */
    public static final void flushWord(ParserState state, ArrayList spans, IndexCursor carry, ArrayList currentRanges, TokenDeque openStack, ParserState startCharRef) {
        StyledText segment = ((StyledTextBuilder) state.value).toSpan();

        CharSequence text = segment.text;
        boolean found = false;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!ColorUtils.isWhitespace(c)) {
                found = true;
                break;
            }
        }

        boolean hasVisibleContent = found;
        if (hasVisibleContent) {
            // toList copies the ranges; without the copy, the clear below would empty the list
            // this paragraph holds.
            spans.add(new Paragraph(segment, carry.value, CollectionsKt.toList(currentRanges), false));
        }

        state.value = new StyledTextBuilder();
        for (SpanStyleSpec token : (Iterable<SpanStyleSpec>) openStack) {
            ((StyledTextBuilder) state.value).push(token);
        }

        currentRanges.clear();
        startCharRef.value = null;
    }

    /**
     * Pushes the style on the builder and records it on the stack, keeping the two in step.
     */
    public static final void appendToken(ParserState state, TokenDeque tokenStack, SpanStyleSpec token) {
        ((StyledTextBuilder) state.value).push(token);
        tokenStack.addLast(token);
    }

    // binary search over the span's ranges, which are ordered by start
    public static SpanRange findSpanAt(Paragraph span, int position) {
        List ranges = span.ranges;
        // An empty list gives -1, so the loop is skipped and null is returned.
        int high = CollectionsKt.getLastIndex(ranges);
        int low = 0;
        while (low <= high) {
            // Plus binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift
            // halves correctly even if the sum overflows int.
            int mid = low + high >>> 1;
            SpanRange range = (SpanRange) ranges.get(mid);

            if (position < range.start) {
                high = mid - 1;
                continue;
            }

            // Ranges are half-open, so a position equal to end searches right. With [0,3) and
            // [5,8), position 4 passes end 3 so low becomes 1, then 4 < 5 sets high to 0 and the
            // gap yields null.
            if (position < range.end) {
                return range;
            }

            low = mid + 1;
        }

        return null;
    }

    /**
     * carry.value indexes the first range not yet handed out, and startCharRef.value is where the
     * slice begins. With start 10, spanStart 20, carry 0 and ranges starting at 12 and 25, the
     * slice covers 10 to 20, [12,15) becomes [2,5), continued is true and carry ends at 1.
     */
    public static final void splitSpan(IndexCursor carry, List combinedSpanRanges, ArrayList result, StyledText text, IndexCursor startCharRef, Paragraph currentEntry, int spanStart) {
        IndexCursor indexCursor = carry;

        int splitEnd = indexCursor.value;
        // Relies on ranges ordered by start; the scan stops at the first range starting at or
        // after spanStart, and a range starting before it is taken whole even if it ends later.
        while (splitEnd < combinedSpanRanges.size() && ((SpanRange) combinedSpanRanges.get(splitEnd)).start < spanStart) {
            splitEnd++;
        }

        StyledText slice = text.subSequence(startCharRef.value, spanStart);
        int style = currentEntry.style;
        // subList is a view of the list, so its ranges are copied into a new list below.
        Iterable ranges = combinedSpanRanges.subList(indexCursor.value, splitEnd);

        // shift the ranges so they are relative to the slice
        ArrayList shifted = new ArrayList(CollectionsKt.collectionSizeOrDefault(ranges, 10));
        for (Object item : ranges) {
            SpanRange range = (SpanRange) item;
            shifted.add(new SpanRange(range.start - startCharRef.value, range.end - startCharRef.value, range.tag));
        }

        // Only a slice beginning after position 0 is marked as a continuation.
        boolean continued = startCharRef.value > 0;
        result.add(new Paragraph(slice, style, shifted, continued));
        carry.value = splitEnd;
    }
}
