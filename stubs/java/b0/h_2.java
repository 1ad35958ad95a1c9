// Stand-in for the HTTP request library's response.
package b0;

public class h_2<T> {

    private final T body;

    h_2(T body) {
        this.body = body;
    }

    /**
     * The body, or null when the request failed.
     */
    public T a() {
        return body;
    }
}
