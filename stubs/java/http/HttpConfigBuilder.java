// Stand-in for the HTTP request library's settings builder.
package http;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpConfigBuilder {

    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private int retryCount = 0;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<Interceptor> interceptors = new ArrayList<>();

    private HttpConfigBuilder() {
    }

    public static HttpConfigBuilder with(Context context) {
        return new HttpConfigBuilder();
    }

    public HttpConfigBuilder connectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    public HttpConfigBuilder readTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    public HttpConfigBuilder addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    public HttpConfigBuilder addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * How many times a failed request is sent again before it is reported failed.
     */
    public HttpConfigBuilder retryCount(int count) {
        this.retryCount = count;
        return this;
    }

    public HttpConfig build() {
        return new HttpConfig(connectTimeout, readTimeout, retryCount, headers, interceptors);
    }
}
