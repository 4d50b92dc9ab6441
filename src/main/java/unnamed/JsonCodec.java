/*
 * Wraps a kotlinx Json as a StringFormat. Each encode and decode method, whether typed or raw,
 * goes straight to the wrapped Json. The serializers module is read from that Json once, in the
 * constructor.
 */
package unnamed;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.StringFormat;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.modules.SerializersModule;

/** The app's JSON format: hands on to a kotlinx Json, with the field and method names the files use. */
public class JsonCodec implements StringFormat {
    public final Json json;
    public final SerializersModule serializersModule;
    public final SerializersModule module;

    public JsonCodec(Json json) {
        this.json = json;
        // Both module fields hold the same instance, so code reading either name sees the wrapped
        // Json's module.
        this.serializersModule = this.module = json.getSerializersModule();
    }

    @Override
    public SerializersModule getSerializersModule() {
        return serializersModule;
    }

    @Override
    public <T> String encodeToString(SerializationStrategy<? super T> serializer, T value) {
        return json.encodeToString(serializer, value);
    }

    @Override
    public <T> T decodeFromString(DeserializationStrategy<? extends T> deserializer, String string) {
        return json.decodeFromString(deserializer, string);
    }

    /**
     * This raw-typed form is for callers that hold serializers without type arguments. It passes
     * through encodeToString unchecked.
     */
    public String encode(SerializationStrategy serializer, Object value) {
        return encodeToString(serializer, value);
    }

    public Object decode(DeserializationStrategy deserializer, String string) {
        return decodeFromString(deserializer, string);
    }
}
