package unnamed;

import okhttp3.OkHttpClient;

/** OkHttp's client built from the app's builder (its Builder constructor is Kotlin-internal). */
public class HttpClient extends OkHttpClient {
    public HttpClient(HttpClientBuilder builder) {
        super(new OkHttpClient.Builder().protocols(builder.protocols));
    }
}
