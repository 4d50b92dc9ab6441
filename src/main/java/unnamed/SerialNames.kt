/*
 * Provides kotlinx.serialization pieces: a list serializer over a given element serializer, a Json
 * builder block that makes decoding skip unknown keys, and a factory that builds a Json from the
 * default one plus such a block. Two about-screen entry types get serializers. The hand-written
 * AboutOrganization serializer decodes its single optional name element, then passes the name and
 * a mask of which elements were present to the constructor. On output it omits name when it equals
 * the empty default.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/** ListSerializer(element); the trailing byte is the first commit's selector. */
@Suppress("UNCHECKED_CAST")
class ListOfSerializer(element: KSerializer<*>, kind: Byte) :
    KSerializer<List<Any?>> by ListSerializer(element as KSerializer<Any?>)

/** The `Json { }` builder block of the preferences codec: unknown keys in stored entries are skipped. */
class JsonConfigBlock(val kind: Int) : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        // Unknown keys are skipped during decoding instead of raising an error.
        builder.ignoreUnknownKeys = true
    }
}

object JsonFactory {
    /**
     * Starts from Json.Default's settings, applies block on top, and wraps the result in
     * JsonCodecImpl.
     */
    @JvmStatic fun create(block: (JsonBuilder) -> Unit): JsonCodecImpl = JsonCodecImpl(Json(Json.Default, block))
}

/** The source-control entry of an about-screen library; bit 0 of seen0 says whether url was given. */
class AboutScm(url: String?, seen0: Int) {
    /**
     * url is kept only when bit 0 of seen0 is set. Example: seen0 0 gives null even if a url was
     * passed, while seen0 1 keeps it.
     */
    @JvmField val url: String? = if (seen0 and 1 == 0) null else url
    /**
     * Equality and hash rest on url alone, so two instances with a null url are equal and both
     * hash to 0.
     */
    override fun equals(other: Any?): Boolean = other is AboutScm && other.url == url
    override fun hashCode(): Int = url?.hashCode() ?: 0
    override fun toString(): String = "AboutScm(url=$url)"
    companion object {
        @JvmStatic fun serializer(): KSerializer<AboutScm> = AboutScmSerializer.INSTANCE as KSerializer<AboutScm>
    }
}

/** The serializer of AboutOrganization: {"name": …}, name optional with "" as its default. */
class AboutOrganizationCompanion {
    fun serializer(): KSerializer<AboutOrganization> = Serializer

    private object Serializer : KSerializer<AboutOrganization> {
        /**
         * One optional string element at index 0; deserialize and serialize refer to it by that
         * index.
         */
        override val descriptor = buildClassSerialDescriptor("com.example.research.ui.about.AboutOrganization") {
            element("name", String.serializer().descriptor, isOptional = true)
        }
        override fun deserialize(decoder: Decoder): AboutOrganization = decoder.decodeStructure(descriptor) {
            var name: String? = null
            var seen = 0
            while (true) {
                // Index 0 is the name and sets bit 0 of seen; any other index throws
                // UnknownFieldException.
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> { name = decodeStringElement(descriptor, 0); seen = 1 }
                    else -> throw kotlinx.serialization.UnknownFieldException(index)
                }
            }
            // Example: {} gives a null name with seen 0, and {"name":"x"} gives "x" with seen 1.
            AboutOrganization(name, seen)
        }
        override fun serialize(encoder: Encoder, value: AboutOrganization) = encoder.encodeStructure(descriptor) {
            // name is written when it differs from the empty default, or when the format asks for
            // defaults to be encoded; otherwise the output is {}.
            if (shouldEncodeElementDefault(descriptor, 0) || value.name != "") encodeStringElement(descriptor, 0, value.name)
        }
    }
}
