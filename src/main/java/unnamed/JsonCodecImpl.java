package unnamed;

import kotlinx.serialization.json.Json;

/** The codec JsonFactory builds. */
public final class JsonCodecImpl extends JsonCodec {
    public JsonCodecImpl(Json json) {
        super(json);
    }
}
