package unnamed;

import okhttp3.OkHttpClient;

/** OkHttp's client built from the app's builder; Java, since OkHttpClient(Builder) is internal to Kotlin callers. */
public class HttpClient extends OkHttpClient {
    public HttpClient(HttpClientBuilder builder) {
        super(new OkHttpClient.Builder().protocols(builder.protocols));
    }
}
