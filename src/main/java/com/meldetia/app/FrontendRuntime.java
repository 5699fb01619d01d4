/*
 * Keeps track of which frontend web bundle the app runs, either "builtin" or a stored bundle named
 * by its digest, and updates it from signed offers. Construction reads compatibility data from
 * assets, opens a FrontendUpdateStore whose state is saved in SharedPreferences, and then verifies
 * the stored selection, rolling back on failure. check, inspect and prepare fetch an offer and,
 * except for inspect, download and stage it. verifySelectedForApply and apply then switch to the
 * staged selection as a trial, which ready confirms or failBoot rejects. The fields active,
 * available, phase, received and total are shared across these calls and reported by status.
 */
package com.meldetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class FrontendRuntime {
    private static final String ORIGIN = "https://appservice.example";
    /**
     * A single instance per process, created lazily under the class lock from the application
     * context.
     */
    private static FrontendRuntime instance;
    final String region = "cn";
    final String packageName;
    final long code;
    final String compatibility;
    private final File root;
    final FrontendUpdateStore store;
    /**
     * active holds "builtin" or a digest. available holds an offered selection that is not yet
     * staged. phase is one of "current", "checking", "downloading", "failed" or "rollback". These
     * are volatile because status reads them without the lock.
     */
    private volatile String active = "builtin", available, phase = "current";
    /**
     * The build id that a trial boot must report to ready. apply sets it, and ready and failBoot
     * clear it.
     */
    private String manualTrialBuild;
    private volatile long received, total;
    /**
     * Lets only one update run at a time. update sets it on entry and always resets it in its
     * finally block.
     */
    private final AtomicBoolean checking = new AtomicBoolean();

    static synchronized FrontendRuntime get(Context context) throws Exception {
        if (instance == null) instance = new FrontendRuntime(context.getApplicationContext());
        return instance;
    }

    FrontendRuntime(Context context) throws Exception {
        packageName = context.getPackageName();
        // The installed versionCode. It selects the offer URL and must match each offer's
        // nativeCode.
        code = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        JSONObject info;
        try (InputStream input = context.getAssets().open("public/native-frontend.json")) {
            info = new JSONObject(new String(read(input, 4096), StandardCharsets.UTF_8));
        }
        // Only a region "cn", protocol 1 asset is accepted; anything else stops construction.
        if (!"cn".equals(info.getString("region")) || info.getInt("protocol") != 1)
            throw new IOException("RESOURCE_COMPATIBILITY");
        compatibility = info.getString("compatibility");
        root = new File(context.getNoBackupFilesDir(), "frontend-resources");
        SharedPreferences preferences = context.getSharedPreferences("statify-frontend-resources", Context.MODE_PRIVATE);
        // State is stored as flat string entries. read drops any non-string preference values.
        store = new FrontendUpdateStore(root, new FrontendUpdateStore.StatePort() {
            @Override public Map<String, String> read() {
                Map<String, String> values = new HashMap<>();
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
                    if (entry.getValue() instanceof String) values.put(entry.getKey(), (String) entry.getValue());
                return values;
            }

            @Override public void write(Map<String, String> values) throws IOException {
                // The editor clears the file first, so keys missing from the new map are removed.
                // commit writes synchronously, and a failed write becomes RESOURCE_STORAGE.
                SharedPreferences.Editor editor = preferences.edit().clear();
                for (Map.Entry<String, String> entry : values.entrySet()) editor.putString(entry.getKey(), entry.getValue());
                if (!editor.commit()) throw new IOException("RESOURCE_STORAGE");
            }
        }, packageName + ":" + code + ":" + compatibility);
        // The store chooses the starting selection, which is checked right away so an invalid
        // bundle is never left active.
        active = store.begin();
        validateActive();
    }

    boolean supported() {
        // region is fixed to "cn", so only package com.meldetia.app.cntest is supported. For any
        // other package, update returns at once and verifySelectedForApply refuses.
        return packageName.equals(region.equals("cn") ? "com.meldetia.app.cntest" : "com.meldetia.app.global");
    }

    // Falls back through at most two rejected selections until one verifies or the builtin one is active.
    private void validateActive() throws Exception {
        for (int attempt = 0; !active.equals("builtin") && attempt < 2; attempt++) {
            try {
                verifySelection(active);
                return;
            } catch (Exception error) {
                // reject returns the store's fallback selection, and phase "rollback" lets status
                // report the fallback.
                active = store.reject();
                phase = "rollback";
            }
        }
    }

    private void verifySelection(String digest) throws Exception {
        if ("builtin".equals(digest)) return;
        File directory = store.directory(digest);
        FrontendUpdateStore.Offer offer;
        // The stored offer.json goes back through offer(), so the signature and install identity
        // are checked again on every verification, with a limit of 2,000,000 bytes.
        try (InputStream stored = new FileInputStream(new File(directory, "offer.json"))) {
            offer = offer(read(stored, 2000000));
        }
        // The directory's digest must equal the signed sha256. A renamed or swapped directory
        // fails with RESOURCE_INTEGRITY.
        if (!digest.equals(offer.sha)) throw new IOException("RESOURCE_INTEGRITY");
        FrontendUpdateStore.verifyFiles(new File(directory, "www"), offer);
    }

    String verifySelectedForApply(String selected) throws Exception {
        // The caller's selection must still be the one the store has chosen to apply. A trial in
        // progress, an unsupported package or a null selection also gives RESOURCE_CHANGED.
        if (!supported() || trial() || selected == null || !selected.equals(store.selectedForApply()))
            throw new IOException("RESOURCE_CHANGED");
        verifySelection(selected);
        if ("builtin".equals(selected)) return null;
        // For a bundle, the build id comes from www/build-identity.json, at most 4096 bytes and
        // non-empty. The builtin selection returns null instead.
        try (InputStream stored = new FileInputStream(new File(new File(store.directory(selected), "www"), "build-identity.json"))) {
            String buildId = new JSONObject(new String(read(stored, 4096), StandardCharsets.UTF_8)).getString("buildId");
            if (buildId.isEmpty()) throw new IOException("RESOURCE_COMPATIBILITY");
            return buildId;
        }
    }

    synchronized File apply(String digest, String trialBuildId) throws Exception {
        // The store decides the new active selection. Clearing available prevents status from
        // still offering what was just applied.
        active = store.apply(digest);
        manualTrialBuild = trialBuildId;
        available = null;
        return activeDirectory();
    }

    synchronized File activeDirectory() throws IOException {
        return active.equals("builtin") ? null : new File(store.directory(active), "www");
    }

    synchronized boolean trial() {
        // A trial is in progress exactly while the store state holds a "trial" key.
        return store.state().containsKey("trial");
    }

    synchronized void ready(String actualCompatibility, String buildId) throws Exception {
        // && binds tighter than ||, so the build id is compared only when apply recorded a trial
        // build. The compatibility value must always match the asset.
        if (!compatibility.equals(actualCompatibility)
                || manualTrialBuild != null && !manualTrialBuild.equals(buildId)) throw new IOException("RESOURCE_COMPATIBILITY");
        store.healthy(active);
        manualTrialBuild = null;
    }

    synchronized void failBoot() throws Exception {
        // Outside a trial, a boot failure changes nothing. During a trial, the trial selection is
        // rejected and the fallback is verified again.
        if (!trial()) return;
        manualTrialBuild = null;
        active = store.reject();
        phase = "rollback";
        validateActive();
    }

    JSObject status() {
        Map<String, String> state = store.state();
        JSObject object = new JSObject();
        object.put("supported", supported());
        object.put("active", active);
        object.put("pending", state.getOrDefault("pending", ""));
        object.put("prepared", state.getOrDefault("prepared", ""));
        object.put("available", available == null ? "" : available);
        object.put("phase", phase);
        object.put("received", received);
        object.put("total", total);
        // rolledBack is true whenever the store state holds a "lastError" key. Missing pending or
        // prepared values appear as empty strings.
        object.put("rolledBack", state.containsKey("lastError"));
        return object;
    }

    // Reads the whole stream, failing past the size limit or after 30 seconds.
    static byte[] read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int count;
        long started = System.nanoTime();
        while ((count = input.read(data)) != -1) {
            // The size check runs before each write, so the result never exceeds limit. For
            // example, with limit 4096, reads of 4000 and then 200 bytes throw. The 30-second
            // check happens only between reads, and both failures report RESOURCE_SIZE.
            if (output.size() + count > limit || System.nanoTime() - started > 30_000_000_000L) throw new IOException("RESOURCE_SIZE");
            output.write(data, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Parses a signed envelope. The payload is base64-decoded and checked against the built-in
     * public key before it is parsed. Its fields fill an Offer that also keeps the raw envelope
     * bytes. The store then checks the offer's identity against this install.
     */
    private FrontendUpdateStore.Offer offer(byte[] bytes) throws Exception {
        JSONObject envelope = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (envelope.getInt("protocol") != 1) throw new IOException("RESOURCE_MANIFEST");
        byte[] payloadBytes = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        FrontendUpdateStore.signature(Base64.decode(BuildConfig.FRONTEND_PUBLIC_KEY, Base64.NO_WRAP), payloadBytes, Base64.decode(envelope.getString("signature"), Base64.NO_WRAP));
        JSONObject json = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        if (json.getInt("protocol") != 1) throw new IOException("RESOURCE_MANIFEST");
        FrontendUpdateStore.Offer offer = new FrontendUpdateStore.Offer();
        offer.region = json.getString("region");
        offer.packageName = json.getString("packageName");
        offer.code = json.getLong("nativeCode");
        offer.compatibility = json.getString("compatibility");
        offer.sequence = json.getLong("sequence");
        offer.action = json.getString("action");
        offer.envelope = bytes;
        if (offer.action.equals("bundle")) {
            offer.sha = json.getString("sha256");
            offer.url = json.getString("url");
            offer.bytes = json.getLong("bytes");
            if (!offer.url.equals(ORIGIN + "/downloads/frontend-" + region + "-" + offer.sha + ".zip")) throw new IOException("RESOURCE_URL");
            JSONArray files = json.getJSONArray("files");
            for (int index = 0; index < files.length(); index++) {
                JSONObject file = files.getJSONObject(index);
                // Map.put returns the previous value, so a non-null result means the same path is
                // listed twice.
                if (offer.files.put(file.getString("path"), new FrontendUpdateStore.Asset(file.getLong("bytes"), file.getString("sha256"))) != null)
                    throw new IOException("RESOURCE_DUPLICATE");
            }
        }
        FrontendUpdateStore.identity(offer, region, packageName, code, compatibility);
        return offer;
    }

    private HttpsURLConnection connect(String url, boolean missingOk) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setUseCaches(false);
        // Redirects are not followed, so any 3xx response fails the status check below. Identity
        // encoding keeps the received byte counts equal to the offer's declared sizes.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        int status = connection.getResponseCode();
        // Only 200 is accepted, plus 404 when missingOk is set. Any other status disconnects and
        // throws RESOURCE_NETWORK.
        if (status != 200 && (!missingOk || status != 404)) {
            connection.disconnect();
            throw new IOException("RESOURCE_NETWORK");
        }
        return connection;
    }

    private FrontendUpdateStore.Offer fetchOffer() throws Exception {
        // The offer file is named by the native code, for example frontend-cn-338.json for code
        // 338. The timestamp query makes each check a fresh request.
        HttpsURLConnection connection = connect(ORIGIN + "/downloads/frontend-" + region + "-" + code + ".json?t=" + System.currentTimeMillis(), true);
        try {
            // A missing offer file means there is no update, so null is returned.
            if (connection.getResponseCode() == 404) return null;
            try (InputStream input = connection.getInputStream()) {
                return offer(read(input, 2000000));
            }
        } finally {
            connection.disconnect();
        }
    }

    void check(Runnable notify) throws Exception {
        update(false, null, notify);
    }

    void inspect(Runnable notify) throws Exception {
        update(true, null, notify);
    }

    void prepare(String requiredSha, Runnable notify) throws Exception {
        // requiredSha must be "builtin" or a string that FrontendUpdateStore.digest accepts, and
        // anything else is refused before any network call.
        if (!"builtin".equals(requiredSha) && !FrontendUpdateStore.digest(requiredSha)) throw new IOException("RESOURCE_CHANGED");
        update(false, requiredSha, notify);
    }

    // Fetches the signed offer and, unless only probing, downloads and stages the new bundle.
    private void update(boolean probeOnly, String requiredSha, Runnable notify) throws Exception {
        if (!supported() || trial()) return;
        // A second caller gets RESOURCE_BUSY instead of waiting.
        if (!checking.compareAndSet(false, true)) throw new IOException("RESOURCE_BUSY");
        File download = new File(root, "download.part");
        try {
            available = null;
            phase = "checking";
            notify.run();
            FrontendUpdateStore.Offer offer = fetchOffer();
            Map<String, String> state = store.state();
            // next is null when there is no offer or the action is "none", "builtin" for a builtin
            // action, and otherwise the offered sha256.
            String next = offer == null || offer.action.equals("none") ? null : offer.action.equals("builtin") ? "builtin" : offer.sha;
            // The offer is ignored when it changes nothing, is blocked, or is not newer. For
            // example, with a stored sequence of 7, an offer with sequence 7 is ignored and one
            // with sequence 8 goes on. With no stored sequence, 0 is used.
            if (next == null || next.equals(active) || next.equals(state.get("blocked"))
                    || offer.sequence <= Long.parseLong(state.getOrDefault("sequence", "0"))) {
                phase = "current";
                // When nothing new is offered, a required selection must already be the one the
                // store has chosen to apply.
                if (requiredSha != null && !requiredSha.equals(store.selectedForApply())) throw new IOException("RESOURCE_CHANGED");
                return;
            }
            available = next;
            // inspect stops here and leaves available set, so status shows the pending offer.
            if (probeOnly) {
                phase = "current";
                return;
            }
            if (requiredSha != null && !requiredSha.equals(next)) throw new IOException("RESOURCE_CHANGED");
            // A builtin offer has nothing to download and is staged directly from the offer. The
            // last argument tells the store whether the caller named a required selection.
            if (!offer.action.equals("bundle")) {
                store.stage(download, offer, requiredSha != null);
                available = null;
                phase = "current";
                return;
            }
            received = 0;
            total = offer.bytes;
            phase = "downloading";
            notify.run();
            HttpsURLConnection connection = connect(offer.url, false);
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(download)) {
                byte[] data = new byte[65536];
                long started = System.nanoTime(), lastProgress = started;
                int count;
                while ((count = input.read(data)) != -1) {
                    received += count;
                    // received is counted before the check, so the file never grows past the
                    // declared size. For example, with total 1000, chunks of 600 and then 500
                    // throw before the second chunk is written. The download also has a 600-second
                    // overall limit.
                    if (received > total || System.nanoTime() - started > 600_000_000_000L) throw new IOException("RESOURCE_SIZE");
                    output.write(data, 0, count);
                    // Progress notices are sent at most once every 250 ms.
                    if (System.nanoTime() - lastProgress > 250_000_000L) {
                        notify.run();
                        lastProgress = System.nanoTime();
                    }
                }
                // The data is flushed to disk before the store stages the file.
                output.getFD().sync();
            } finally {
                connection.disconnect();
            }
            store.stage(download, offer, requiredSha != null);
            available = null;
            phase = "current";
        } catch (Exception error) {
            phase = "failed";
            throw error;
        } finally {
            // Any partial or leftover download.part is always deleted. The busy flag is reset and
            // one final notice is sent, whether the update succeeded or failed.
            if (download.exists()) download.delete();
            checking.set(false);
            notify.run();
        }
    }
}
