// Stand-in for the HTTP request library's interceptor: while enabled, it may change a request's
// params before they are sent.
package http;

import java.util.Map;

public abstract class Interceptor {

    private boolean enabled = true;

    public Interceptor setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public abstract void intercept(Map<String, Object> params);
}
