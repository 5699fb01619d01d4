/*
 * Stand-in for the app's two servers, which can't be reached here: the account service at
 * https://app.payments.example (a sign-in service, base path /cn-test/api/v1) and the update
 * origin https://appservice.example, whose /downloads/ it serves from a folder. One HTTPS server
 * on port 443 of this machine answers for both names, with a self-signed certificate that names
 * both; the names are pointed at 127.0.0.1 by stubs/hosts (-Djdk.net.hosts.file). Beside the app:
 *     java stubs/host/com/meldetia/host/AppServiceStub.java <downloads folder> <keystore>
 */
package com.meldetia.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Runs one HTTPS server on loopback port 443 with two handlers: account answers paths under API
 * using cookie sessions held in an in-memory map, and download serves files by name from a folder.
 * start loads the PKCS12 keystore, first creating it with keytool if it is missing. It serves with
 * that key and sets this JVM's default client TLS context to trust the same store. A system
 * property then stops later calls from binding a second server. Login and register mint 32 random
 * bytes, which are 43 characters in unpadded Base64url, the length SESSION matches, and map them
 * to a UUID; /me and other paths look that value up, and logout removes it.
 */
public final class AppServiceStub {
    static final String API = "/cn-test/api/v1";
    static final String COOKIE = "statify_cn_test_session";
    private static final char[] PASSWORD = "appservice".toCharArray();
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)" + COOKIE + "=([A-Za-z0-9_-]{43})");

    /** Live sessions: cookie value to session id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final File downloads;

    private AppServiceStub(File downloads) { this.downloads = downloads; }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]));
        System.out.println("Serving https://app.payments.example" + API + " and https://appservice.example/downloads/ on port 443");
    }

    /**
     * Starts the server once per JVM, making the keystore first if it is missing, and makes this
     * JVM's default TLS context trust its certificate.
     */
    public static synchronized void start(File downloads, File keystore) throws Exception {
        if (!keystore.exists()) {
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "appservice", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=appservice.example", "-ext", "SAN=dns:appservice.example,dns:app.payments.example",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) { store.load(input, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), null, null);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(client);
        // A JVM-wide mark, as tests in several class loaders may each ask for the server.
        if (System.getProperty("appservice.stub") != null) return;
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(server));
        AppServiceStub stub = new AppServiceStub(downloads);
        https.createContext(API + "/", stub::account);
        https.createContext("/downloads/", stub::download);
        https.start();
        System.setProperty("appservice.stub", "443");
    }

    private void account(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        exchange.getRequestBody().readAllBytes();
        Matcher carried = SESSION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
        String cookie = carried.find() ? carried.group(1) : null;
        if (path.equals("/auth/login") || path.equals("/auth/register")) {
            byte[] value = new byte[32];
            random.nextBytes(value);
            String session = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
            String id = UUID.randomUUID().toString();
            sessions.put(session, id);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/cn-test/api; HttpOnly; Secure");
            json(exchange, 200, "{\"session_id\":\"" + id + "\"}");
        } else if (path.equals("/me")) {
            String id = cookie == null ? null : sessions.get(cookie);
            json(exchange, id == null ? 401 : 200, id == null ? "{\"signedIn\":false}"
                : "{\"signedIn\":true,\"session_id\":\"" + id + "\"}");
        } else if (path.equals("/auth/logout")) {
            boolean ended = cookie != null && sessions.remove(cookie) != null;
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Max-Age=0; Path=/cn-test/api; HttpOnly; Secure");
            json(exchange, 200, "{\"signedOut\":" + ended + "}");
        } else {
            json(exchange, 200, "{\"path\":\"" + path + "\",\"signedIn\":" + (cookie != null && sessions.containsKey(cookie)) + "}");
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/downloads/".length());
        File file = new File(downloads, name);
        if (!name.matches("[A-Za-z0-9._-]+") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Content-Type", name.endsWith(".json") ? "application/json" : "application/zip");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }
}
