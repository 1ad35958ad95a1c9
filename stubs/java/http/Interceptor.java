// Stand-in for the HTTP request library's interceptor: while enabled, it may change a request's
// params before they are sent.
package http;

import java.util.Map;

public interface Interceptor {

    boolean isEnabled();

    void intercept(Map<String, Object> params);
}
