// Stand-in for the HTTP request library's request factory.
package http;

import network.HttpRequest;

public class RequestFactory {

    /**
     * Used until init is called: 10 s timeouts, no retries, no headers, no interceptors.
     */
    private static volatile HttpConfig config = HttpConfigBuilder.with(null).build();

    public static void init(HttpConfig httpConfig) {
        config = httpConfig;
    }

    public static HttpRequest<String> create(String url, HttpMethod method) {
        HttpConfig c = config;
        return new HttpRequest<>(url, method, c.connectTimeout, c.readTimeout, c.retryCount,
                c.headers, c.interceptors);
    }

    public static HttpRequest<String> create(String url) {
        return create(url, HttpMethod.GET);
    }
}
