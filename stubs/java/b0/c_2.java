// Stand-in for the HTTP request library's response listener. Every callback runs on the main
// looper, in the order b(what), then a(what, response) or b(what, response), then a(what).
package b0;

public interface c_2<T> {

    /**
     * The request has started.
     */
    void b(int what);

    /**
     * The request succeeded; response.a() is the body.
     */
    void a(int what, h_2<T> response);

    /**
     * The request failed after its retries; response.a() is null.
     */
    void b(int what, h_2<T> response);

    /**
     * The request is finished, after success or failure.
     */
    void a(int what);
}
