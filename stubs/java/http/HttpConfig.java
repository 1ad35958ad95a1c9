// Stand-in for the HTTP request library's settings, made by HttpConfigBuilder.build() and given
// to RequestFactory.init.
package http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpConfig {

    final int connectTimeout;
    final int readTimeout;
    final int retryCount;
    final Map<String, String> headers;
    final List<Interceptor> interceptors;

    HttpConfig(int connectTimeout, int readTimeout, int retryCount, Map<String, String> headers,
               List<Interceptor> interceptors) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.retryCount = retryCount;
        this.headers = new LinkedHashMap<>(headers);
        this.interceptors = new ArrayList<>(interceptors);
    }
}
