package unnamed

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.graphics.Color as UiColor

// Styled text of an article: Java-visible adapters over Compose's AnnotatedString, SpanStyle and Color.


/** A boxed Compose colour: value is Compose's packed colour. */
data class Color(@JvmField val value: Long) {
    fun color(): Long = value

    companion object {
        @JvmField val UNSPECIFIED: Long = UiColor.Unspecified.value.toLong()
        @JvmField val defaultColor: Long = UiColor.Black.value.toLong()
        @JvmField val marker: Int = 0
        @JvmStatic fun format(value: Long): String = UiColor(value.toULong()).toString()
    }
}

object ColorUtils {
    @JvmStatic fun fromArgb(argb: Long): Long = UiColor(argb).value.toLong()
    @JvmStatic fun isWhitespace(c: Char): Boolean = c.isWhitespace()
}

/** The markup's three colours: plain emphasis, secondary (comments, [p], bare [c]) and links. */
class GradientColors(@JvmField val primary: Long, @JvmField val secondary: Long, @JvmField val link: Long)

class FontStyleValue(@JvmField val value: Int)

class FontWeightValue(@JvmField val weight: FontWeight) {
    companion object { @JvmField val BOLD = FontWeightValue(FontWeight.Bold) }
}

class TextDecorationValue(@JvmField val decoration: TextDecoration) {
    companion object { @JvmField val UNDERLINE = TextDecorationValue(TextDecoration.Underline) }
}

/** SpanStyle; mask bits mark defaulted arguments (bit 0 color, 2 fontWeight, 3 fontStyle, 12 textDecoration). */
class SpanStyleSpec(@JvmField val style: SpanStyle) {
    constructor(
        color: Long, fontSize: Long, fontWeight: FontWeightValue?, fontStyle: FontStyleValue?, fontSynthesis: Any?,
        fontFamily: Any?, featureSettings: String?, letterSpacing: Long, baselineShift: Any?, transform: Any?,
        localeList: Any?, background: Long, textDecoration: TextDecorationValue?, shadow: Any?, mask: Int
    ) : this(
        SpanStyle(
            color = if (mask and 1 != 0) UiColor.Unspecified else UiColor(color.toULong()),
            fontWeight = fontWeight?.weight, fontStyle = fontStyle?.let { FontStyle(it.value) },
            fontFeatureSettings = featureSettings, textDecoration = textDecoration?.decoration
        )
    )

    val foreground: Color get() = Color(style.color.value.toLong())

    override fun equals(other: Any?) = other is SpanStyleSpec && other.style == style
    override fun hashCode() = style.hashCode()

    companion object {
        @JvmStatic
        fun copy(spec: SpanStyleSpec, color: Long, fontStyle: FontStyleValue?, mask: Int) = SpanStyleSpec(
            spec.style.copy(
                color = if (mask and 1 != 0) spec.style.color else UiColor(color.toULong()),
                fontStyle = if (mask and 8 != 0) spec.style.fontStyle else fontStyle?.let { FontStyle(it.value) }
            )
        )
    }
}

/** A style over start until end; end stays Int.MIN_VALUE while the style is open. */
class StyleRange(@JvmField val item: Any?, @JvmField val start: Int, @JvmField var end: Int) {
    constructor(item: Any?, start: Int, end: Int, mask: Int) : this(item, start, end)

    fun toRange(defaultEnd: Int) = StyleRange(item, start, if (end == Int.MIN_VALUE) defaultEnd else end)
}

/** Text with span and paragraph styles, like AnnotatedString (spans/paragraphs are null when there are none). */
class StyledText(@JvmField val text: String, ranges: List<*>) {
    @JvmField val spans: List<StyleRange>? = ranges.map { it as StyleRange }.filter { it.item !is ParagraphStyle }.ifEmpty { null }
    @JvmField val paragraphs: List<StyleRange>? = ranges.map { it as StyleRange }.filter { it.item is ParagraphStyle }.ifEmpty { null }

    fun subSequence(start: Int, end: Int): StyledText = StyledText(
        text.substring(start, end),
        (spans.orEmpty() + paragraphs.orEmpty()).filter { it.start < end && it.end > start }
            .map { StyleRange(it.item, maxOf(it.start, start) - start, minOf(it.end, end) - start) }
    )

    /** The Compose text, with each link a clickable annotation that hands its target to onLink. */
    fun annotated(links: List<*>, onLink: (String) -> Unit): AnnotatedString = AnnotatedString.Builder(text).apply {
        spans?.forEach { addStyle((it.item as SpanStyleSpec).style, it.start, it.end) }
        paragraphs?.forEach { addStyle(it.item as ParagraphStyle, it.start, it.end) }
        for (link in links) {
            val span = link as SpanRange
            addLink(LinkAnnotation.Clickable(span.tag) { onLink(span.tag) }, span.start, minOf(span.end, text.length))
        }
    }.toAnnotatedString()
}

/** AnnotatedString.Builder with its text and open styles in reach of the parser. */
class StyledTextBuilder {
    @JvmField val text = StringBuilder()
    @JvmField val openStyles = ArrayList<StyleRange>()
    private val ranges = ArrayList<StyleRange>()

    val buffer: StringBuilder get() = text

    fun append(c: Char) { text.append(c) }
    fun appendChar(c: Char) { text.append(c) }

    fun appendText(styled: StyledText) {
        val offset = text.length
        text.append(styled.text)
        for (r in styled.spans.orEmpty() + styled.paragraphs.orEmpty()) ranges.add(StyleRange(r.item, r.start + offset, r.end + offset))
    }

    fun push(style: SpanStyleSpec): Int {
        val range = StyleRange(style, text.length, Int.MIN_VALUE)
        ranges.add(range)
        openStyles.add(range)
        return openStyles.size - 1
    }

    fun build() = StyledText(text.toString(), ranges.map { it.toRange(text.length) })
    fun toSpan() = build()
}

/** One paragraph (document line): text, indent level, links (SpanRange) and whether it continues earlier text. */
class Paragraph(@JvmField val content: StyledText, @JvmField val indent: Int, @JvmField val refs: List<*>, @JvmField val emphasized: Boolean) {
    @JvmField val style = indent
    @JvmField val ranges = refs
    val text get() = content
    val links get() = refs
}

/** A link from start until end; tag is its target. */
class SpanRange(@JvmField val start: Int, @JvmField val end: Int, @JvmField val tag: String) {
    val target get() = tag
}
