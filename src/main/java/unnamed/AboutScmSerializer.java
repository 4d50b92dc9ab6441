/*
 * Serializes AboutScm with kotlinx.serialization as a structure that has one optional, nullable
 * string element named "url". Decoding reads element indices until the decoder reports it is done
 * and records in a bit mask whether url was seen. Encoding writes url only when it is non-null or
 * the format asks for defaults to be encoded.
 */
package unnamed;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;

public final class AboutScmSerializer implements GeneratedSerializer {
    public static final AboutScmSerializer INSTANCE = new AboutScmSerializer();
    private static final SerialDescriptor descriptor;

    static {
        // The element is added with optional set to true, so input without "url" still decodes.
        PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.example.research.ui.about.AboutScm", INSTANCE, 1);
        serialDescriptor.addElement("url", true);
        descriptor = serialDescriptor;
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE)};
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        SerialDescriptor desc = descriptor;
        CompositeDecoder composite = decoder.beginStructure(desc);
        boolean running = true;
        int index = 0;
        String url = null;
        // Bit 0 is set when url is present in the input; the mask goes to the AboutScm constructor
        // along with the value.
        int seenMask = 0;
        while (running == true) {
            index = composite.decodeElementIndex(desc);
            // The decoder returns -1 (DECODE_DONE) when there are no more elements.
            if (index == -1) {
                running = false;
            } else {
                // Index 0 is the only known element; any other index throws UnknownFieldException.
                if (index != 0) {
                    throw new UnknownFieldException(index);
                }

                url = composite.decodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, url);
                seenMask |= 1;
            }
        }
        composite.endStructure(desc);
        return new AboutScm(url, seenMask);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Object obj) {
        AboutScm value = (AboutScm) obj;
        // Dereferences the value so a null argument fails here with NullPointerException before
        // encoding starts.
        value.getClass();
        String url = value.url;
        SerialDescriptor desc = descriptor;
        CompositeEncoder composite = encoder.beginStructure(desc);
        // A null url is left out of the output unless the format requests that defaults be
        // encoded.
        if (composite.shouldEncodeElementDefault(desc, 0) || url != null) {
            composite.encodeNullableSerializableElement(desc, 0, StringSerializer.INSTANCE, url);
        }
        composite.endStructure(desc);
    }
}
