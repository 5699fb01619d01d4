/*
 * Keeps verified frontend bundles under a root directory and tracks which one the app should load,
 * using a flat string map persisted through StatePort. An offer is first checked with identity();
 * stage() then checks the zip against the offer's hash and manifest, unpacks it into a scratch
 * directory and moves it to a directory named by its SHA-256. It records the bundle as "pending"
 * or "prepared". apply() or begin() activates the selection on trial; healthy() ends the trial,
 * while reject() or a begin() that finds a trial rolls back and marks that bundle "blocked". Every
 * state-changing method is synchronized and reads the map through state() before writing it back
 * whole.
 */
package com.meldetia.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class FrontendUpdateStore {
    /**
     * 128 << 20 is 134,217,728 bytes, or 128 MiB, and caps the downloaded zip.
     */
    static final long MAX_ZIP = 128L << 20;
    /**
     * 256 MiB cap on the summed unpacked sizes declared in the manifest.
     */
    static final long MAX_FILES = 256L << 20;

    /**
     * Persistence for the state map: read() supplies the stored entries and write() is given the
     * complete map each time.
     */
    interface StatePort {
        Map<String, String> read();
        void write(Map<String, String> value) throws IOException;
    }

    static final class Asset {
        final long bytes;
        final String sha;
        Asset(long bytes, String sha) { this.bytes = bytes; this.sha = sha; }
    }

    /**
     * Offer fields are validated by identity(); stage() writes envelope verbatim to offer.json
     * next to the unpacked files.
     */
    static final class Offer {
        String action;
        long sequence;
        String region;
        String packageName;
        long code;
        String compatibility;
        String url;
        String sha;
        long bytes;
        final Map<String, Asset> files = new LinkedHashMap<>();
        byte[] envelope;
    }

    private final File root;
    private final StatePort port;
    private final String identity;

    /**
     * The canonical root is the prefix that erase() checks every deletion against.
     */
    FrontendUpdateStore(File root, StatePort port, String identity) throws IOException {
        this.root = root.getCanonicalFile();
        this.port = port;
        this.identity = identity;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("RESOURCE_STORAGE");
    }

    /**
     * Verifies a SHA256withRSA signature over evidence using an X.509-encoded public key; a
     * mismatch throws RESOURCE_SIGNATURE.
     */
    static void signature(byte[] key, byte[] evidence, byte[] value) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
        signature.update(evidence);
        if (!signature.verify(value)) throw new IOException("RESOURCE_SIGNATURE");
    }

    /**
     * Rejects an offer that does not match this install's region, package, code and compatibility,
     * has a non-positive sequence, or has an unknown action; only "bundle" offers carry a manifest
     * to check.
     */
    static void identity(Offer offer, String region, String packageName, long code, String compatibility) throws IOException {
        if (!region.equals(offer.region) || !packageName.equals(offer.packageName) || code != offer.code
                || !compatibility.equals(offer.compatibility) || offer.sequence <= 0
                || (!offer.action.equals("bundle") && !offer.action.equals("builtin") && !offer.action.equals("none")))
            throw new IOException("RESOURCE_COMPATIBILITY");
        if (!offer.action.equals("bundle")) return;
        if (offer.bytes <= 0 || offer.bytes > MAX_ZIP || !digest(offer.sha) || offer.files.isEmpty() || offer.files.size() > 20000
                || !offer.files.containsKey("index.html") || !offer.files.containsKey("native-frontend.json"))
            throw new IOException("RESOURCE_MANIFEST");
        // Total unpacked size of all manifest entries is capped.
        long expanded = 0;
        for (Map.Entry<String, Asset> entry : offer.files.entrySet()) {
            path(entry.getKey());
            if (!digest(entry.getValue().sha) || entry.getValue().bytes < 0)
                throw new IOException("RESOURCE_MANIFEST");
            // Example: entries of 200 MiB and 100 MiB reach 300 MiB after the second, which
            // exceeds MAX_FILES and throws.
            expanded += entry.getValue().bytes;
            if (expanded > MAX_FILES) throw new IOException("RESOURCE_MANIFEST");
        }
    }

    static boolean digest(String value) {
        // Accepts exactly 64 lowercase hex characters, the form sha() produces; uppercase hex
        // fails.
        return value != null && value.matches("[a-f0-9]{64}");
    }

    static void path(String value) throws IOException {
        // Paths must be relative, use forward slashes only, and contain no colon, percent, '?',
        // '#' or control characters. Splitting with limit -1 keeps empty segments, so "a/" and
        // "a//b" fail, as do "." and ".." segments; "css/app.css" passes and "css/../x" fails.
        if (value.isEmpty() || value.startsWith("/") || value.contains("\\") || value.matches(".*[:%?#\\x00-\\x1f].*")
                || Arrays.stream(value.split("/", -1)).anyMatch(v -> v.isEmpty() || v.equals(".") || v.equals("..")))
            throw new IOException("RESOURCE_PATH");
    }

    static String sha(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Masking with 0xff makes the byte unsigned, so -1 prints as "ff", giving lowercase hex
        // that digest() accepts.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }

    /**
     * A missing or different stored identity discards all stored keys and starts from builtin with
     * sequence 0; nothing is persisted until a caller writes the map.
     */
    synchronized Map<String, String> state() {
        Map<String, String> value = new HashMap<>(port.read());
        if (!identity.equals(value.get("identity"))) {
            value.clear();
            value.put("identity", identity);
            value.put("active", "builtin");
            value.put("sequence", "0");
        }
        return value;
    }

    File directory(String sha) throws IOException {
        // Requiring a digest name keeps the result a direct child of root, never "stage" or
        // another path.
        if (!digest(sha)) throw new IOException("RESOURCE_PATH");
        return new File(root, sha);
    }

    /**
     * Each manifest file must resolve inside www after canonicalization, which follows symlinks,
     * and match its size and hash. The final count then rejects any files that are not in the
     * manifest.
     */
    static void verifyFiles(File www, Offer offer) throws Exception {
        for (Map.Entry<String, Asset> entry : offer.files.entrySet()) {
            path(entry.getKey());
            File candidate = new File(www, entry.getKey()).getCanonicalFile();
            if (!candidate.getPath().startsWith(www.getCanonicalPath() + File.separator)
                    || !candidate.isFile() || candidate.length() != entry.getValue().bytes
                    || !sha(candidate).equals(entry.getValue().sha))
                throw new IOException("RESOURCE_INTEGRITY");
        }
        if (countFiles(www) != offer.files.size()) throw new IOException("RESOURCE_EXTRA_FILE");
    }

    private static int countFiles(File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("RESOURCE_STORAGE");
        int count = 0;
        // Subdirectories are counted recursively, and anything that is not a directory counts as
        // one file.
        for (File child : children) count += child.isDirectory() ? countFiles(child) : 1;
        return count;
    }

    synchronized void stage(File zip, Offer offer) throws Exception {
        stage(zip, offer, false);
    }

    /**
     * Offers with a sequence not above the stored one return silently, so a repeated offer is a
     * no-op. Staging is refused while a bundle is on trial. prepare chooses the "prepared" slot
     * instead of "pending".
     */
    synchronized void stage(File zip, Offer offer, boolean prepare) throws Exception {
        Map<String, String> value = state();
        if (offer.sequence <= Long.parseLong(value.getOrDefault("sequence", "0"))) return;
        if (value.containsKey("trial")) throw new IOException("RESOURCE_TRIAL");
        String slot = prepare ? "prepared" : "pending";
        if (offer.action.equals("bundle")) {
            // A hash that was rolled back is never staged again.
            if (offer.sha.equals(value.get("blocked"))) throw new IOException("RESOURCE_BLOCKED");
            if (zip.length() != offer.bytes || !sha(zip).equals(offer.sha)) throw new IOException("RESOURCE_INTEGRITY");
            File stage = new File(root, "stage");
            // Clears scratch left by an interrupted run before unpacking.
            erase(stage);
            if (!stage.mkdirs()) throw new IOException("RESOURCE_STORAGE");
            File www = new File(stage, "www");
            if (!www.mkdir()) throw new IOException("RESOURCE_STORAGE");
            try {
                Set<String> names = new HashSet<>();
                try (ZipInputStream input = new ZipInputStream(new FileInputStream(zip))) {
                    byte[] buffer = new byte[65536];
                    for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                        String name = entry.getName();
                        path(name);
                        Asset expected = offer.files.get(name);
                        // Directory entries, names absent from the manifest, and repeated names
                        // are all rejected.
                        if (entry.isDirectory() || expected == null || !names.add(name))
                            throw new IOException("RESOURCE_PATH");
                        File target = new File(www, name).getCanonicalFile();
                        // The canonical check catches names that would escape www through an
                        // existing symlink.
                        if (!target.getPath().startsWith(www.getCanonicalPath() + File.separator))
                            throw new IOException("RESOURCE_PATH");
                        File parent = target.getParentFile();
                        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("RESOURCE_STORAGE");
                        try (FileOutputStream output = new FileOutputStream(target)) {
                            long bytes = 0;
                            for (int read; (read = input.read(buffer)) != -1; ) {
                                bytes += read;
                                // Counting while copying stops an oversized entry before its
                                // excess is written; a short entry is caught later by verifyFiles'
                                // length check.
                                if (bytes > expected.bytes) throw new IOException("RESOURCE_SIZE");
                                output.write(buffer, 0, read);
                            }
                            // Syncing before the rename means the stored bundle's contents are on
                            // disk before the state points at it.
                            output.getFD().sync();
                        }
                    }
                }
                // Runs after extraction so that manifest files missing from the zip are caught.
                verifyFiles(www, offer);
                try (FileOutputStream output = new FileOutputStream(new File(stage, "offer.json"))) {
                    output.write(offer.envelope);
                    output.getFD().sync();
                }
                File ready = directory(offer.sha);
                // The same hash was stored before, so the existing copy is re-verified and the new
                // scratch copy is dropped.
                if (ready.exists()) {
                    verifyFiles(new File(ready, "www"), offer);
                    erase(stage);
                } else if (!stage.renameTo(ready)) throw new IOException("RESOURCE_STORAGE");
                value.put(slot, offer.sha);
            } catch (Exception error) {
                erase(stage);
                throw error;
            }
        } else if (offer.action.equals("builtin")) value.put(slot, "builtin");
        // A bundle or builtin offer clears the other slot so only one selection remains; "none"
        // only advances the sequence. Example: a prepared bundle sets prepared to its hash and
        // removes pending.
        if (!offer.action.equals("none")) value.remove(prepare ? "pending" : "prepared");
        value.put("sequence", Long.toString(offer.sequence));
        port.write(value);
        // Runs after the write so that cleanup's fresh state() still keeps the newly staged
        // directory.
        cleanup();
    }

    synchronized String selectedForApply() {
        Map<String, String> value = state();
        // A prepared selection takes precedence over a pending one.
        return value.getOrDefault("prepared", value.get("pending"));
    }

    /**
     * expected is the value selectedForApply() returned; if the selection changed since then or a
     * trial is running, RESOURCE_CHANGED is thrown instead of activating.
     */
    synchronized String apply(String expected) throws IOException {
        Map<String, String> value = state();
        if (value.containsKey("trial") || expected == null
                || !expected.equals(value.getOrDefault("prepared", value.get("pending"))))
            throw new IOException("RESOURCE_CHANGED");
        value.remove("prepared");
        value.remove("pending");
        activate(value, expected);
        port.write(value);
        return value.getOrDefault("active", "builtin");
    }

    // A newly activated bundle stays on trial until it is reported healthy.
    private void activate(Map<String, String> value, String selected) {
        // Reselecting the active value leaves previous untouched, so the rollback target survives;
        // builtin is never put on trial.
        if (selected == null || selected.equals(value.get("active"))) return;
        value.put("previous", value.getOrDefault("active", "builtin"));
        value.put("active", selected);
        if (!selected.equals("builtin")) value.put("trial", selected);
    }

    /**
     * Runs at startup: removes the partial scratch and download. A trial still present means the
     * last run never reported healthy, so it rolls back. Only pending, not prepared, is then
     * activated.
     */
    synchronized String begin() throws IOException {
        erase(new File(root, "stage"));
        erase(new File(root, "download.part"));
        Map<String, String> value = state();
        if (value.containsKey("trial")) rollback(value);
        activate(value, value.remove("pending"));
        port.write(value);
        return value.getOrDefault("active", "builtin");
    }

    private static void rollback(Map<String, String> value) {
        // Example: active X, previous builtin, trial X becomes blocked X and active builtin.
        value.put("blocked", value.getOrDefault("active", "builtin"));
        value.put("active", value.getOrDefault("previous", "builtin"));
        value.remove("previous");
        value.remove("trial");
        value.put("lastError", "RESOURCE_ROLLBACK");
    }

    /**
     * Rolls back whether or not a trial is recorded, then persists and returns the restored active
     * value.
     */
    synchronized String reject() throws IOException {
        Map<String, String> value = state();
        rollback(value);
        port.write(value);
        return value.get("active");
    }

    /**
     * Ends the trial only if selected is still active; previous is kept.
     */
    synchronized void healthy(String selected) throws IOException {
        Map<String, String> value = state();
        if (!selected.equals(value.get("active"))) throw new IOException("RESOURCE_CHANGED");
        value.remove("trial");
        value.remove("lastError");
        port.write(value);
        cleanup();
    }

    // Removes stored bundles that no state slot refers to.
    private void cleanup() throws IOException {
        Map<String, String> value = state();
        Set<String> keep = new HashSet<>();
        for (String key : new String[]{"active", "previous", "pending", "prepared", "trial"})
            keep.add(value.get(key));
        File[] children = root.listFiles();
        if (children == null) return;
        // Only digest-named children are candidates, so "stage" and "download.part" are never
        // removed here.
        for (File child : children) if (digest(child.getName()) && !keep.contains(child.getName())) erase(child);
    }

    private void erase(File target) throws IOException {
        if (!target.exists()) return;
        // Anything resolving outside root is refused, including root itself, which lacks the
        // trailing separator; directories are emptied depth-first before deletion.
        if (!target.getCanonicalPath().startsWith(root.getPath() + File.separator))
            throw new IOException("RESOURCE_PATH");
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) throw new IOException("RESOURCE_STORAGE");
            for (File child : children) erase(child);
        }
        if (!target.delete()) throw new IOException("RESOURCE_STORAGE");
    }
}
