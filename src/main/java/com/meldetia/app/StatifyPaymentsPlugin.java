/*
 * Exposes native payment and membership-account calls to a Capacitor web app. It launches an
 * Alipay cashier and an external checkout page, and it proxies account API requests, attaching the
 * session cookie itself from native storage. That cookie, or a sign-out record that replaces it,
 * is kept in an AES-GCM encrypted no-backup file whose key lives in the Android keystore, and an
 * account license is kept in a second file under the same key. HTTP work runs on two single-thread
 * executors. sessionGeneration, guarded by the plugin's monitor, lets sign-in, sign-out and
 * destroy invalidate queued requests so their responses cannot write a stale cookie back.
 */
package com.meldetia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as "StatifyPayments", the name the web side calls. The synchronized methods share
 * this instance's monitor with the synchronized blocks inside the request tasks.
 */
@CapacitorPlugin(name = "StatifyPayments")
public class StatifyPaymentsPlugin extends Plugin {
    /**
     * Keystore alias of the single AES key that encrypts both the session file and the license
     * file.
     */
    private static final String KEY = "statify-payment-session-v1";
    /**
     * Set while an Alipay payment is in flight, so a second payAlipay call is rejected instead of
     * opening another cashier.
     */
    private final AtomicBoolean alipayBusy = new AtomicBoolean();
    /**
     * Each executor runs one task at a time in submission order. Cloud-change polls get their own
     * queue so they neither wait behind nor hold up other account requests.
     */
    private final ExecutorService requests = Executors.newSingleThreadExecutor();
    private final ExecutorService cloudChanges = Executors.newSingleThreadExecutor();
    /**
     * Bumped whenever the stored session is replaced or abandoned: sign-in, sign-out, direct
     * logout, clear and destroy. A request captures it when queued, and both the cookie lookup and
     * saveSession compare against it, so work started under an older value is dropped. It is only
     * touched while holding this object's monitor.
     */
    private long sessionGeneration;
    /**
     * Cookie captured by commitAccountSignOut for a follow-up server logout. It is consumed by the
     * first matching logout request and only counts until pendingSignOutDeadline, which is
     * measured on SystemClock.elapsedRealtime.
     */
    private String pendingSignOutCookie;
    private long pendingSignOutDeadline;

    @PluginMethod
    public void payAlipay(PluginCall call) {
        // Only the live environment is accepted; any other value, including a missing one, is
        // rejected before the busy flag is touched.
        if (!"live".equals(call.getString("environment"))) {
            call.reject("此安装包不支持支付宝沙箱付款");
            return;
        }
        // compareAndSet claims the flag atomically, so of two concurrent calls exactly one
        // proceeds.
        if (!alipayBusy.compareAndSet(false, true)) {
            call.reject("付款正在处理中，请勿重复发起");
            return;
        }
        new Thread(() -> {
            try {
                String result = AlipayLauncher.pay(getActivity(), call.getString("orderString", ""));
                call.resolve(new JSObject().put("resultStatus", result));
            } catch (Exception error) {
                // Any exception is reported as an unconfirmed result rather than a plain failure,
                // pointing the user to the existing order instead of a new payment.
                call.reject("支付宝返回结果未确认，请刷新原订单");
            } finally {
                // Released in finally, so a payment that threw still allows the next attempt.
                alipayBusy.set(false);
            }
        }, "statify-alipay-cashier").start();
    }
    /**
     * Name of the session cookie. activeCookie and saveSession both require exactly 43 URL-safe
     * Base64 characters after "name=".
     */
    private String cookieName() {
        return "statify_cn_test_session";
    }

    @Override
    public void load() {
        // Runs once when the plugin loads and routes native HTTP cookies through
        // AccountCookieHandler before any request task can run.
        super.load();
        String origin;
        // If the origin fails validation, the plugin loads without installing the handler or
        // expiring WebView cookies.
        try {
            origin = origin();
        } catch (Exception ignored) {
            return;
        }
        URI api = URI.create(origin + "/cn-test/api/v1");
        // Wraps whatever default handler was already set, passing it to AccountCookieHandler.
        CookieHandler.setDefault(new AccountCookieHandler(api, CookieHandler.getDefault()));
        // Strips the last segment, so "/cn-test/api/v1" becomes "/cn-test/api" and the expiry
        // covers the whole API path.
        String path = api.getPath().substring(0, api.getPath().lastIndexOf('/'));
        CookieManager manager = CookieManager.getInstance();
        // getLocalUrl may be null, which the loop skips; both the API origin and the app's local
        // origin are cleared.
        String[] origins = {origin, getBridge().getLocalUrl()};
        // Expire any session cookie left in the WebView cookie store
        for (String value : origins) {
            if (value == null) continue;
            URI u = URI.create(value).resolve(path);
            // Max-Age=0 makes the store drop a cookie of that name and path. Secure is added only
            // when the resolved URL is https.
            String expire = cookieName() + "=; Max-Age=0; Path=" + path + "; HttpOnly"
                    + ("https".equals(u.getScheme()) ? "; Secure" : "");
            manager.setCookie(u.toString(), expire, null);
        }
    }

    /**
     * Validates the fixed payment origin: it must be https with no user info, query, fragment,
     * explicit port or path. This guarantees that appending "/cn-test/api/v1" yields a well-formed
     * base. Any other value throws, and the calling method fails.
     */
    private String origin() throws Exception {
        URL origin = new URL("https://app.payments.example");
        if (!"https".equals(origin.getProtocol()) || origin.getUserInfo() != null
                || origin.getQuery() != null || origin.getRef() != null
                || origin.getPort() != -1 || !origin.getPath().isEmpty()) {
            throw new IllegalStateException("Payment origin is not configured");
        }
        return origin.toString();
    }

    /**
     * Creates the AES key on first use (GCM, no padding, for encrypt and decrypt) and afterwards
     * loads the same key. The key material stays inside the Android keystore.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(KEY)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY, null);
    }

    private AtomicFile sessionFile() {
        // Kept in the no-backup directory, so it is excluded from automatic backup.
        return new AtomicFile(new File(getContext().getNoBackupFilesDir(), "payment-session"));
    }

    /**
     * Returns null only when no session file exists. A file that exists but cannot be read, parsed
     * or authenticated throws, and callers treat it as corrupt.
     */
    private JSObject readSession(String apiBase) throws Exception {
        AtomicFile file = sessionFile();
        byte[] stored;
        try {
            stored = file.readFully();
        } catch (FileNotFoundException exception) {
            File base = file.getBaseFile();
            // After an interrupted write, AtomicFile may leave the data in a ".bak" file. If
            // either file exists, the read failure is real and is rethrown.
            if (base.exists() || new File(base.getPath() + ".bak").exists()) throw exception;
            return null;
        }
        JSObject envelope = new JSObject(new String(stored, StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The envelope holds a Base64 IV and ciphertext; the 128-bit tag check fails if either was
        // altered.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
        // The API base is bound as associated data, so a file written for a different base fails
        // decryption instead of being reused.
        cipher.updateAAD(apiBase.getBytes(StandardCharsets.UTF_8));
        byte[] data = cipher.doFinal(Base64.decode(envelope.getString("value"), Base64.NO_WRAP));
        return new JSObject(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Yields the cookie only for a live sign-in record. It returns null for a sign-out record, for
     * a missing or past "expires" (optLong gives 0 when absent), and for a cookie not matching the
     * 43-character pattern.
     */
    private String activeCookie(JSObject session) {
        if (session == null || session.has("signOutMarker")
                || session.optLong("expires") <= System.currentTimeMillis()) return null;
        String cookie = session.getString("cookie");
        return cookie != null && cookie.matches(cookieName() + "=[A-Za-z0-9_-]{43}") ? cookie : null;
    }

    /**
     * Like readSession, but deletes an expired sign-in record. Sign-out records carry no expiry
     * and are returned as they are, so they keep blocking later saves.
     */
    private JSObject currentSession(String apiBase) throws Exception {
        JSObject value = readSession(apiBase);
        if (value != null && !value.has("signOutMarker")
                && value.optLong("expires") <= System.currentTimeMillis()) {
            deleteSessionFile();
            return null;
        }
        return value;
    }

    /**
     * Cookie to attach to a request, or null. Any failure reading the record discards the session
     * file, and the request goes out without a cookie.
     */
    private String session(String apiBase) {
        // The monitor is re-entrant, so callers already inside a synchronized method or block do
        // not block here.
        synchronized (this) {
        try {
            return activeCookie(currentSession(apiBase));
        } catch (Exception error) {
        }
        sessionFile().delete();
        return null;
        }
    }

    /**
     * Sends polls whose path starts with "/cloud/changes?" to their own queue; every other path
     * shares the general queue.
     */
    void executeRequest(String path, Runnable action) {
        (path.startsWith("/cloud/changes?") ? cloudChanges : requests).execute(action);
    }

    @Override
    protected synchronized void handleOnDestroy() {
        // Bumping the generation makes any still-running task discard its response cookie. The
        // held sign-out cookie is dropped along with the plugin.
        sessionGeneration++;
        pendingSignOutCookie = null;
        // shutdownNow interrupts running tasks and drops queued ones without running them.
        requests.shutdownNow();
        cloudChanges.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Deletes the record, then confirms that no base, ".bak" or ".new" file remains. It throws
     * otherwise, so callers can report that the session was not cleared.
     */
    private void deleteSessionFile() throws Exception {
        AtomicFile file = sessionFile();
        file.delete();
        File base = file.getBaseFile();
        if (base.exists() || new File(base.getPath() + ".bak").exists()
                || new File(base.getPath() + ".new").exists()) {
            throw new IOException("Session file was not removed");
        }
    }

    /**
     * Stores a Set-Cookie from an API response, on a request thread under the monitor. The checks
     * run in a fixed order: stale generation and foreign cookie first, then the sign-out guard,
     * then clearing, then validation.
     */
    private synchronized void saveSession(String apiBase, String header, long generation,
            boolean signIn, String sessionId) throws Exception {
        if (generation != sessionGeneration) return;
        if (!header.startsWith(cookieName() + "=")) return;
        // Keeps only the "name=value" part before the first ';', e.g. "name=abc; Path=/; HttpOnly"
        // gives "name=abc".
        String cookie = header.split(";", 2)[0];
        JSObject previous = currentSession(apiBase);
        boolean signedOut = previous != null && previous.has("signOutMarker");
        // After a committed sign-out only a fresh sign-in may store a session again
        if (signedOut && (!signIn || cookie.equals(cookieName() + "="))) return;
        // A cookie with an empty value means the server ended the session, so the local record is
        // removed.
        if (cookie.equals(cookieName() + "=")) {
            deleteSessionFile();
            return;
        }
        // Throws on a malformed value or a header without HttpOnly. The request task catches this
        // and rejects the whole call even though the server answered.
        if (!cookie.matches(cookieName() + "=[A-Za-z0-9_-]{43}")
                || !header.contains("HttpOnly")) {
            throw new IllegalStateException("Invalid session cookie");
        }
        // 30L keeps the arithmetic in long: 30 days is 2,592,000,000 ms, which exceeds
        // Integer.MAX_VALUE (2,147,483,647).
        JSObject value = new JSObject().put("cookie", cookie)
                .put("expires", System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000);
        // A successful sign-in with a lowercase UUID session_id starts a new login marker and
        // remembers which sign-out record it replaced. Any other save carries the previous markers
        // forward onto the refreshed cookie.
        if (signIn && sessionId != null && sessionId.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            value.put("loginMarker", "in:" + sessionId);
            if (signedOut) value.put("replacedSignOutMarker", previous.getString("signOutMarker"));
        } else if (previous != null && previous.has("loginMarker")) {
            value.put("loginMarker", previous.getString("loginMarker"));
            value.put("replacedSignOutMarker", previous.getString("replacedSignOutMarker"));
        }
        writeSession(apiBase, value);
    }

    private void writeSession(String apiBase, JSObject value) throws Exception {
        AtomicFile file = sessionFile();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Initialising without parameters lets the keystore choose a fresh random IV for every
        // write; getIV then reads it back for the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(apiBase.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        JSObject envelope = new JSObject().put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .put("value", Base64.encodeToString(encrypted, Base64.NO_WRAP));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            // Sign-out records are explicitly flushed to disk before finishWrite commits them.
            if (value.has("signOutMarker")) output.getFD().sync();
            file.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial new file and leaves the previous record in place; the
            // error is still rethrown.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    /**
     * Accepts "out:" plus 36 lowercase-hex-or-hyphen characters. An optional suffix may follow:
     * ":", then 1–64 letters, digits or hyphens, ":" again, then 0–64 more. "out:" +
     * UUID.randomUUID() matches.
     */
    private boolean validSignOutMarker(String value) {
        return value != null && value.matches(
                "out:[a-f0-9-]{36}(?::[A-Za-z0-9-]{1,64}:[A-Za-z0-9-]{0,64})?");
    }

    /**
     * Replaces any session with a record holding only the marker, then reads it back and compares.
     * A write that did not persist is reported as an IOException.
     */
    private void writeSignOut(String apiBase, String marker) throws Exception {
        writeSession(apiBase, new JSObject().put("signOutMarker", marker));
        JSObject value = readSession(apiBase);
        if (value == null || !marker.equals(value.getString("signOutMarker"))) {
            throw new IOException("Sign-out record was not committed");
        }
    }

    /**
     * Commits a sign-out locally. The current cookie is read before the record is overwritten, and
     * the generation is bumped only after the record is confirmed on disk.
     */
    @PluginMethod
    public synchronized void commitAccountSignOut(PluginCall call) {
        String marker = call.getString("marker", "");
        if (!validSignOutMarker(marker)) {
            call.reject(message("账号退出请求不正确", "Invalid sign-out request"));
            return;
        }
        try {
            String apiBase = origin() + "/cn-test/api/v1";
            // Null when there is no live sign-in; a read failure also clears the file here.
            String cookie = session(apiBase);
            writeSignOut(apiBase, marker);
            sessionGeneration++;
            // The old cookie is held only when the caller asked for the server to be notified;
            // otherwise the follow-up logout goes out without one.
            pendingSignOutCookie = Boolean.TRUE.equals(call.getBoolean("notifyServer")) ? cookie : null;
            // elapsedRealtime is monotonic, so changing the wall clock cannot stretch or shorten
            // the 30-second window.
            long deadline = SystemClock.elapsedRealtime() + 30_000;
            pendingSignOutDeadline = deadline;
            if (pendingSignOutCookie != null) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    synchronized (this) {
                        // Clears only if no newer sign-out moved the deadline. Example: a commit
                        // at 1,000 ms sets 31,000 and a second at 5,000 sets 35,000. When the
                        // first timer fires at 31,000, it sees 35,000 and keeps the newer cookie.
                        if (pendingSignOutDeadline == deadline) pendingSignOutCookie = null;
                    }
                }, 30_000);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject(message("本机会话未清除，请重试", "Device session could not be cleared. Try again."));
        }
    }

    /**
     * Adjusts session state under the monitor, then queues the network work. Sign-in and logout
     * change the stored session here, before their request is queued.
     */
    @PluginMethod
    public synchronized void request(PluginCall call) {
        String path = call.getString("path", "");
        boolean logout = path.equals("/auth/logout");
        boolean authenticate = path.equals("/auth/login") || path.equals("/auth/register");
        String signOutMarker = call.getString("signOutMarker");
        // Without a body the request would be sent as GET, so a bodiless logout is refused.
        if (logout && call.getString("body") == null) {
            call.reject(message("账号退出请求不正确", "Invalid sign-out request"));
            return;
        }
        // Starting a sign-in or registration invalidates all queued requests and any held sign-out
        // cookie, so an old response cannot overwrite the new session.
        if (authenticate) {
            sessionGeneration++;
            pendingSignOutCookie = null;
        }
        String pendingLogoutCookie = null;
        try {
            String apiBase = logout ? origin() + "/cn-test/api/v1" : null;
            JSObject source = logout ? currentSession(apiBase) : null;
            String committedMarker = source == null ? null : source.getString("signOutMarker");
            // Second step of a committed sign-out. The held cookie is used only if still within
            // its window, and it is cleared either way, so it is sent at most once.
            if (logout && signOutMarker != null && committedMarker != null
                    && signOutMarker.equals(committedMarker)) {
                pendingLogoutCookie = SystemClock.elapsedRealtime() <= pendingSignOutDeadline
                        ? pendingSignOutCookie : null;
                pendingSignOutCookie = null;
            } else if (logout && signOutMarker == null && committedMarker == null) {
                sessionGeneration++;
                pendingLogoutCookie = activeCookie(source);
                deleteSessionFile();
            }
        } catch (Exception error) {
            // Any storage failure rejects the call without contacting the server.
            call.reject(message("本机会话未清除，请重试", "Device session could not be cleared. Try again."));
            return;
        }
        request(call, pendingLogoutCookie, logout, authenticate);
    }

    private void request(PluginCall call, String pendingLogoutCookie, boolean logout, boolean authenticate) {
        // Captured while the caller still holds the monitor, so it already includes any bump the
        // public method just made.
        long generation = sessionGeneration;
        executeRequest(call.getString("path", ""), () -> {
            HttpURLConnection connection = null;
            try {
                String apiOrigin = origin();
                String path = call.getString("path", "");
                // Paths are checked inside the task, and a disallowed path rejects before any
                // connection is opened.
                if (!AccountRoutes.allows(path)) {
                    call.reject(message("会员请求地址不正确", "Invalid membership request path"));
                    return;
                }
                String body = call.getString("body");
                // Account deletion must carry a body and may not have a query string.
                if ((path.equals("/auth/delete") && body == null) || path.startsWith("/auth/delete?")) {
                    call.reject(message("账号注销请求不正确", "Invalid account deletion request"));
                    return;
                }
                byte[] payload = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
                // The limit is 65,536 UTF-8 bytes, not characters, so multi-byte text reaches it
                // sooner.
                if (payload != null && payload.length > 65536) {
                    call.reject(message("请求过大", "Request is too large"));
                    return;
                }
                String apiBase = apiOrigin + "/cn-test/api/v1";
                connection = (HttpURLConnection) new URL(apiBase + path).openConnection();
                connection.setUseCaches(false);
                // Redirects are not followed, so the cookie goes only to the validated origin, and
                // a 3xx reply falls through to the content-type check.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod(body == null ? "GET" : "POST");
                connection.setRequestProperty("Origin", apiOrigin);
                connection.setRequestProperty("Accept", "application/json");
                String cookie;
                // The generation check and cookie lookup happen together under the monitor, just
                // before sending. If the session changed since queuing, the call fails rather than
                // sending a cookie from another session.
                synchronized (this) {
                    if (generation != sessionGeneration) throw new IllegalStateException("Session changed");
                    // A logout only sends the cookie chosen by the public method, never the stored
                    // one.
                    cookie = logout ? pendingLogoutCookie : session(apiOrigin + "/cn-test/api/v1");
                }
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                if (payload != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
                }
                int status = connection.getResponseCode();
                String type = connection.getHeaderField("Content-Type");
                if (type == null || (!type.startsWith("application/json") && !type.startsWith("application/problem+json"))) {
                    call.reject(message("会员服务尚未就绪，请稍后重试", "Membership service is not ready. Try again later."));
                    return;
                }
                // Error statuses deliver their body on the error stream; a null stream means there
                // is no body.
                InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (input == null) {
                    call.reject(message("会员服务未返回结果", "Membership service returned no result"));
                    return;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                try (InputStream stream = input) {
                    for (int count; (count = stream.read(buffer)) != -1; ) {
                        // Checked before each write so the buffer never exceeds 262,144 bytes. For
                        // example, with 260,000 bytes held, a 4,096-byte read totals 264,096 and
                        // aborts the call.
                        if (output.size() + count > 262144) throw new IllegalStateException("Response too large");
                        output.write(buffer, 0, count);
                    }
                }
                // The body must be a JSON object; anything else throws and the call is rejected.
                JSObject data = new JSObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                // getHeaderField returns only the last Set-Cookie when several are sent.
                String setCookie = connection.getHeaderField("Set-Cookie");
                // Logout responses never change the stored session. Only a 200 on sign-in or
                // registration counts as a fresh sign-in.
                if (!logout && setCookie != null) {
                    saveSession(apiBase, setCookie, generation, authenticate && status == 200,
                            data.getString("session_id"));
                }
                // Error statuses still resolve, carrying the status and parsed body, so the web
                // side handles API errors itself.
                call.resolve(new JSObject().put("status", status).put("data", data));
            } catch (Exception error) {
                // Every failure, including a changed session or an invalid Set-Cookie, is reported
                // as a connection problem.
                call.reject(message("暂时无法连接会员服务，请检查网络后重试", "Cannot connect to membership service. Check your connection and try again."));
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Returns the stored license plus a session marker. A failure reading the license is tolerated
     * only while signed out, when the license counts as empty; otherwise it rejects the call.
     */
    @PluginMethod
    public synchronized void readAccountLicense(PluginCall call) {
        try {
            String apiOrigin = origin();
            String apiBase = apiOrigin + "/cn-test/api/v1";
            // An expired record is not deleted here as it is in currentSession; activeCookie below
            // still ignores it.
            JSObject session = readSession(apiBase);
            String signOut = session == null ? null : session.getString("signOutMarker");
            String license;
            try {
                license = readStoredLicense(apiOrigin);
            } catch (Exception licenseError) {
                if (signOut == null) throw licenseError;
                license = "";
            }
            // The license is only inspected when there is no session file or the session is signed
            // out. Alongside a sign-in record, it is returned exactly as stored.
            if (!license.isEmpty() && (session == null || signOut != null)) {
                JSObject value = null;
                try {
                    value = new JSObject(license);
                } catch (JSONException ignored) {
                    // Unparseable license text is blanked when signed out, but returned unchanged
                    // when there is no session file at all.
                    if (signOut != null) license = "";
                }
                if (value != null) {
                    JSONObject seen = value.optJSONObject("seen");
                    // A signed-out license without a stored session gets a sign-out record
                    if (session == null && value.has("receipt") && value.isNull("receipt")
                            && "".equals(value.getString("identityMarker"))
                            && seen != null && seen.length() > 0) {
                        // The signed-out state is recognised by a receipt key that is present but
                        // null, an empty identityMarker and a non-empty "seen". The caller's
                        // legacy marker is reused when valid; otherwise a random one is made.
                        signOut = call.getString("legacySignOutMarker");
                        if (!validSignOutMarker(signOut)) signOut = "out:" + UUID.randomUUID();
                        writeSignOut(apiBase, signOut);
                    }
                    if (signOut != null) {
                        // While signed out, only "seen" and "lastSeen" are returned, and every
                        // other field is withheld.
                        license = new JSObject().put("seen", seen).put("lastSeen", value.opt("lastSeen")).toString();
                    }
                }
            }
            // Uses the sign-out marker when signed out, the login marker when a live cookie
            // exists, and null otherwise.
            String marker = signOut != null ? signOut
                    : activeCookie(session) == null ? null : session.getString("loginMarker");
            JSObject response = new JSObject().put("sessionMarker", marker);
            if (marker != null && signOut == null) response.put("replacedSignOutMarker", session.getString("replacedSignOutMarker"));
            call.resolve(response.put("value", license));
        } catch (Exception error) {
            call.reject(message("本地账号许可无法读取，请联网登录", "Local account license could not be read. Sign in online."));
        }
    }

    /**
     * Uses the same key as the session file, but with origin + "|cn-license-v1" as associated
     * data, so an envelope moved between the two files fails authentication. Returns "" when the
     * base file is absent.
     */
    private String readStoredLicense(String origin) throws Exception {
        AtomicFile file = new AtomicFile(new File(getContext().getNoBackupFilesDir(), "cn-account-license"));
        if (!file.getBaseFile().exists()) return "";
        JSObject envelope = new JSObject(new String(file.readFully(), StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
        cipher.updateAAD((origin + "|cn-license-v1").getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(Base64.decode(envelope.getString("value"), Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * An empty value deletes the license file. Otherwise the value, capped at 65,536 UTF-8 bytes,
     * is encrypted with a fresh IV and written atomically, and any failure rolls back the partial
     * write.
     */
    @PluginMethod
    public void writeAccountLicense(PluginCall call) {
        AtomicFile file = new AtomicFile(new File(getContext().getNoBackupFilesDir(), "cn-account-license"));
        FileOutputStream output = null;
        try {
            String value = call.getString("value", "");
            if (value.isEmpty()) {
                file.delete();
                call.resolve();
                return;
            }
            if (value.getBytes(StandardCharsets.UTF_8).length > 65536) throw new IllegalArgumentException();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD((origin() + "|cn-license-v1").getBytes(StandardCharsets.UTF_8));
            JSObject envelope = new JSObject().put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("value", Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            output = file.startWrite();
            output.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
            call.resolve();
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            call.reject(message("账号许可未能保存，请稍后重试", "Account license could not be saved. Try again."));
        }
    }

    /**
     * Every rejection text passes through here, and the result is the first argument.
     */
    private String message(String chinese, String english) {
        return chinese;
    }

    /**
     * Removes any stored record, whether sign-in or sign-out. The generation is bumped first, so
     * queued requests are invalidated even when deletion fails and the call is rejected.
     */
    @PluginMethod
    public synchronized void clearCnAccountSession(PluginCall call) {
        sessionGeneration++;
        try {
            deleteSessionFile();
        } catch (Exception error) {
            call.reject(message("本机会话未清除，请重试", "Device session could not be cleared. Try again."));
            return;
        }
        call.resolve();
    }

    /**
     * Accepts only https URLs on exactly the sandbox PayPal host, with no user info or explicit
     * port; subdomains do not match.
     */
    @PluginMethod
    public void openCheckout(PluginCall call) {
        try {
            Uri uri = Uri.parse(call.getString("url", ""));
            if (!"https".equals(uri.getScheme()) || !"www.sandbox.paypal.com".equals(uri.getHost())
                    || uri.getUserInfo() != null || uri.getPort() != -1) {
                call.reject(message("支付地址不正确", "Invalid payment URL"));
                return;
            }
            // BROWSABLE limits handlers to apps that accept links from a browser. When no handler
            // exists, startActivity throws and the call is rejected.
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri)
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            call.resolve();
        } catch (Exception error) {
            call.reject(message("无法打开浏览器，请先安装浏览器后重试", "No browser could be opened. Install a browser and try again."));
        }
    }

    /**
     * A foreground return and a new intent both emit the same empty "resume" event.
     */
    @Override
    protected void handleOnResume() { notifyListeners("resume", new JSObject()); }

    @Override
    protected void handleOnNewIntent(Intent intent) { notifyListeners("resume", new JSObject()); }
}
