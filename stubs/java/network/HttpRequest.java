// Stand-in for the HTTP request library's request: one call over HttpURLConnection, made by
// http.RequestFactory and run by a b0.g_2 queue on a worker thread.
package network;

import http.HttpMethod;
import http.Interceptor;
import http.NetLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest<T> {

    private final String url;
    private final HttpMethod method;
    private final int connectTimeout;
    private final int readTimeout;
    private final int retryCount;
    private final Map<String, String> headers;
    private final List<Interceptor> interceptors;
    private Map<String, Object> params = new LinkedHashMap<>();

    public HttpRequest(String url, HttpMethod method, int connectTimeout, int readTimeout, int retryCount,
                       Map<String, String> headers, List<Interceptor> interceptors) {
        this.url = url;
        this.method = method;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.retryCount = retryCount;
        this.headers = headers;
        this.interceptors = new ArrayList<>(interceptors);
    }

    /**
     * POST sends these form-encoded; entries with a null value are left out. GET sends the url as
     * given.
     */
    public void setParams(Map<String, Object> map) {
        this.params = new LinkedHashMap<>(map);
    }

    /**
     * Called by the queue on a worker thread. Sends the request, and again up to retryCount times
     * while it fails; gives the body of the first answer with a 2xx code, or null when every
     * attempt failed (no connection, or an HTTP error code).
     */
    public String execute() {
        Map<String, Object> sent = new LinkedHashMap<>(params);
        for (Interceptor interceptor : interceptors) {
            if (interceptor.isEnabled()) {
                interceptor.intercept(sent);
            }
        }
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            try {
                String body = send(sent);
                NetLogger.log(method + " " + url + " -> " + body);
                return body;
            } catch (IOException e) {
                NetLogger.log(method + " " + url + " failed (attempt " + (attempt + 1) + "): " + e);
            }
        }
        return null;
    }

    private String send(Map<String, Object> sent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (method == HttpMethod.POST) {
                byte[] form = encode(sent).getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.setFixedLengthStreamingMode(form.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(Map<String, Object> map) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return form.toString();
    }
}
