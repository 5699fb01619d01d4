/*
 * Stand-in for the device's HTTPS stack behind HttpURLConnection. The JDK's own connection, which
 * Robolectric leaves in place, hides every HttpOnly Set-Cookie header from the caller once a
 * CookieHandler is installed; Android's does not, and it still asks the installed CookieHandler
 * for each request's cookies and hands it each response's headers. This connection does the same,
 * on the JDK's HTTP client, for the https URLs the app opens.
 */
package com.meldetia.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

final class DeviceHttps extends HttpsURLConnection {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private HttpResponse<byte[]> response;

    private DeviceHttps(URL url) { super(url); }

    /** Makes every https URL of this JVM open through this stack; once per JVM. */
    static synchronized void install() {
        if (System.getProperty("device.https") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected java.net.URLConnection openConnection(URL url) { return new DeviceHttps(url); }
        });
        System.setProperty("device.https", "installed");
    }

    private HttpResponse<byte[]> response() throws IOException {
        if (response != null) return response;
        try {
            URI uri = url.toURI();
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .method(method, doOutput ? HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()) : HttpRequest.BodyPublishers.noBody());
            // As HttpURLConnection's, a timeout of 0 means none.
            if (getReadTimeout() > 0) request.timeout(Duration.ofMillis(getReadTimeout()));
            CookieHandler cookies = CookieHandler.getDefault();
            Map<String, List<String>> headers = getRequestProperties();
            if (cookies != null) {
                for (Map.Entry<String, List<String>> entry : cookies.get(uri, headers).entrySet()) {
                    for (String value : entry.getValue()) request.header(entry.getKey(), value);
                }
            }
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String value : entry.getValue()) request.header(entry.getKey(), value);
            }
            HttpClient.Builder client = HttpClient.newBuilder().sslContext(SSLContext.getDefault()).version(HttpClient.Version.HTTP_1_1)
                .followRedirects(instanceFollowRedirects ? HttpClient.Redirect.NORMAL : HttpClient.Redirect.NEVER);
            if (getConnectTimeout() > 0) client.connectTimeout(Duration.ofMillis(getConnectTimeout()));
            response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            if (cookies != null) cookies.put(uri, response.headers().map());
            connected = true;
            return response;
        } catch (InterruptedException | java.net.URISyntaxException | java.security.NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
    }

    @Override public void connect() {}

    @Override public void disconnect() {}

    @Override public boolean usingProxy() { return false; }

    @Override public OutputStream getOutputStream() { return body; }

    @Override public int getResponseCode() throws IOException { return response().statusCode(); }

    /** As on Android: the last value sent under that name, or null. */
    @Override public String getHeaderField(String name) {
        try {
            List<String> values = response().headers().allValues(name);
            return values.isEmpty() ? null : values.get(values.size() - 1);
        } catch (IOException error) {
            return null;
        }
    }

    @Override public InputStream getInputStream() throws IOException {
        if (response().statusCode() >= 400) throw new FileNotFoundException(url.toString());
        return new ByteArrayInputStream(response().body());
    }

    @Override public InputStream getErrorStream() {
        return response == null || response.statusCode() < 400 ? null : new ByteArrayInputStream(response.body());
    }

    @Override public String getCipherSuite() { return null; }

    @Override public Certificate[] getLocalCertificates() { return null; }

    @Override public Certificate[] getServerCertificates() { return null; }
}
