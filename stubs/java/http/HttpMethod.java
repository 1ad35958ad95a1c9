// Stand-in for the HTTP request library's request method (the SDK calls it http.HttpMethod).
package http;

public enum HttpMethod {
    POST,
    GET
}
