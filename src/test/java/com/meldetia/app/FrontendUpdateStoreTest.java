/*
 * Tests FrontendUpdateStore against a temporary resources directory, with an in-memory StatePort
 * whose map `saved` stands for the persisted state, so assertions read keys such as pending,
 * trial, active, previous, blocked and lastError straight from it. The helpers build an offer
 * whose manifest lists each file's byte length and SHA-256 hex, zip chosen entries, stamp the
 * offer with that zip's size and digest, check its identity and then stage it. The tests follow a
 * bundle from stage to apply to healthy or reject, roll back a trial left open at a new start,
 * refuse zips that differ from the manifest, and exercise the static checks on identity, paths,
 * digests, signatures and bounded reads.
 */
package com.meldetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FrontendUpdateStoreTest {
    /**
     * Each test gets a fresh root, so an empty listing of "resources" after a refusal proves the
     * store left no files behind.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Map<String, String> saved = new HashMap<>();
    /**
     * read hands out a copy, so the store can only change the saved state through write.
     */
    private final FrontendUpdateStore.StatePort port = new FrontendUpdateStore.StatePort() {
        @Override public Map<String, String> read() { return new HashMap<>(saved); }
        // Clearing before copying makes keys the store drops disappear, which the check that
        // "trial" is gone after healthy relies on.
        @Override public void write(Map<String, String> value) { saved.clear(); saved.putAll(value); }
    };

    /**
     * HexFormat.of() writes lowercase, giving 64 lowercase hex characters, the form the digest
     * check accepts and its uppercase case refuses.
     */
    static String hex(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** index.html and native-frontend.json, which every bundle holds, then the given name and content pairs. */
    static Map<String, String> files(String... pairs) {
        // The two files every bundle needs come first, in the unspecified order of Map.of; later
        // pairs follow in the order given, and a pair reusing a name overwrites that entry.
        Map<String, String> files = new LinkedHashMap<>(Map.of("index.html", "<main></main>", "native-frontend.json", "{}"));
        // Arguments are read two at a time; an odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) files.put(pairs[i], pairs[i + 1]);
        return files;
    }

    /** A bundle offer for this install whose manifest lists the given files. */
    static FrontendUpdateStore.Offer offer(long sequence, Map<String, String> manifest) throws Exception {
        // Region, package, code and compatibility match both the identity checked in zip and the
        // key the store is built with in store().
        FrontendUpdateStore.Offer offer = new FrontendUpdateStore.Offer();
        offer.action = "bundle";
        offer.sequence = sequence;
        offer.region = "cn";
        offer.packageName = "com.meldetia.app.cntest";
        offer.code = 338;
        offer.compatibility = "cn-native-1";
        offer.envelope = "{\"protocol\":1}".getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> file : manifest.entrySet()) {
            byte[] data = file.getValue().getBytes(StandardCharsets.UTF_8);
            // The manifest entry is computed from the text itself; for "1" that is length 1 and
            // the SHA-256 of that single byte.
            offer.files.put(file.getKey(), new FrontendUpdateStore.Asset(data.length, hex(data)));
        }
        return offer;
    }

    /** Zips the entries and gives the offer that zip's size, digest and URL. */
    static File zip(File zip, FrontendUpdateStore.Offer offer, Map<String, String> zipped) throws Exception {
        // The stream must be closed before the file's length and digest are read, or the zip would
        // be incomplete.
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> entry : zipped.entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Size and digest come from the finished zip file, so offer.sha is the id later passed to
        // apply, healthy and the state keys.
        offer.bytes = zip.length();
        offer.sha = hex(Files.readAllBytes(zip.toPath()));
        offer.url = "https://appservice.example/downloads/frontend-cn-" + offer.sha + ".zip";
        // identity throws IOException on any mismatch, so a wrong offer fails here, before the
        // store sees it.
        FrontendUpdateStore.identity(offer, "cn", "com.meldetia.app.cntest", 338, "cn-native-1");
        return zip;
    }

    static String stage(FrontendUpdateStore store, File zip, FrontendUpdateStore.Offer offer, Map<String, String> zipped) throws Exception {
        store.stage(zip(zip, offer, zipped), offer);
        return offer.sha;
    }

    private FrontendUpdateStore store() throws IOException {
        // The key has the form package:code:compatibility. Each call makes a new store over the
        // same directory and port, which the rollback test uses as a fresh start.
        return new FrontendUpdateStore(new File(folder.getRoot(), "resources"), port, "com.meldetia.app.cntest:338:cn-native-1");
    }

    @Test
    public void stagedBundleGoesOnTrialAndHealthyEndsIt() throws Exception {
        FrontendUpdateStore store = store();
        String sha = stage(store, folder.newFile(), offer(1, files("app.js", "1")), files("app.js", "1"));
        // A newly staged bundle is the one chosen for apply and is saved as pending.
        assertEquals(sha, store.selectedForApply());
        assertEquals(sha, saved.get("pending"));
        // apply moves the bundle onto trial and remembers "builtin" as the one to fall back to.
        assertEquals(sha, store.apply(sha));
        assertEquals(sha, saved.get("trial"));
        assertEquals("builtin", saved.get("previous"));
        // The zip's files are expected under www inside the bundle's directory.
        assertEquals("1", new String(Files.readAllBytes(new File(store.directory(sha), "www/app.js").toPath()), StandardCharsets.UTF_8));
        store.healthy(sha);
        assertFalse(saved.containsKey("trial"));
        assertEquals(sha, saved.get("active"));

        FrontendUpdateStore.Offer prepared = offer(2, files("app.js", "2"));
        // Staging with the extra true flag saves the bundle as prepared, and it becomes the one
        // chosen for apply.
        store.stage(zip(folder.newFile(), prepared, files("app.js", "2")), prepared, true);
        assertEquals(prepared.sha, store.selectedForApply());
        // A later offer with the same sequence but other content leaves the prepared bundle in
        // place and sets no pending bundle.
        stage(store, folder.newFile(), offer(2, files("app.js", "3")), files("app.js", "3"));
        assertEquals(prepared.sha, saved.get("prepared"));
        assertNull(saved.get("pending"));
    }

    @Test
    public void rejectAndAStartDuringATrialRollBackAndBlockTheBundle() throws Exception {
        FrontendUpdateStore store = store();
        String first = stage(store, folder.newFile(), offer(1, files("app.js", "1")), files("app.js", "1"));
        store.apply(first);
        // Rejecting the trial returns to "builtin", blocks the bundle and records
        // RESOURCE_ROLLBACK as the last error.
        assertEquals("builtin", store.reject());
        assertEquals(first, saved.get("blocked"));
        assertEquals("RESOURCE_ROLLBACK", saved.get("lastError"));

        String second = stage(store, folder.newFile(), offer(2, files("app.js", "2")), files("app.js", "2"));
        assertEquals(second, store.begin());
        assertEquals(second, saved.get("trial"));
        // A second store finds the trial still open at begin, falls back to "builtin" and blocks
        // the bundle that was on trial.
        assertEquals("builtin", store().begin());
        assertEquals(second, saved.get("blocked"));
        assertNull(saved.get("trial"));
        FrontendUpdateStore.Offer again = offer(3, files("app.js", "2"));
        // An offer holding the same files as the blocked bundle is refused with RESOURCE_BLOCKED.
        IOException blocked = assertThrows(IOException.class, () -> stage(store, folder.newFile(), again, files("app.js", "2")));
        assertEquals("RESOURCE_BLOCKED", blocked.getMessage());
    }

    @Test
    public void zipsThatDoNotMatchTheManifestLeaveNothingBehind() throws Exception {
        FrontendUpdateStore store = store();
        File root = new File(folder.getRoot(), "resources");
        // Each key is the expected error for a zip checked against a manifest that lists only
        // app.js as "1": an unlisted file, same length with other bytes, and a length of 3 instead
        // of 1.
        Map<String, Map<String, String>> refused = Map.of(
            "RESOURCE_PATH", files("app.js", "1", "extra.js", "x"),
            "RESOURCE_INTEGRITY", files("app.js", "2"),
            "RESOURCE_SIZE", files("app.js", "123"));
        for (Map.Entry<String, Map<String, String>> zipped : refused.entrySet()) {
            IOException error = assertThrows(IOException.class,
                () -> stage(store, folder.newFile(), offer(1, files("app.js", "1")), zipped.getValue()));
            assertEquals(zipped.getKey(), error.getMessage());
            assertEquals(0, root.list().length);
        }
        IOException traversal = assertThrows(IOException.class,
            () -> stage(store, folder.newFile(), offer(1, files("app.js", "1")), files("app.js", "1", "css/../../x", "x")));
        assertEquals("RESOURCE_PATH", traversal.getMessage());
        assertEquals(0, root.list().length);
        // No refusal writes any state.
        assertTrue(saved.isEmpty());
    }

    @Test
    public void offersPathsDigestsAndSignaturesAreChecked() throws Exception {
        FrontendUpdateStore.Offer offer = offer(1, files());
        // The offer is never zipped, so its digest and size are set by hand to values the checks
        // accept.
        offer.sha = "a".repeat(64);
        offer.bytes = 10;
        FrontendUpdateStore.identity(offer, "cn", "com.meldetia.app.cntest", 338, "cn-native-1");
        assertThrows(IOException.class, () -> FrontendUpdateStore.identity(offer, "cn", "com.meldetia.app.global", 338, "cn-native-1"));
        assertThrows(IOException.class, () -> FrontendUpdateStore.identity(offer, "cn", "com.meldetia.app.cntest", 339, "cn-native-1"));
        assertThrows(IOException.class, () -> FrontendUpdateStore.identity(offer, "global", "com.meldetia.app.cntest", 338, "cn-native-1"));
        // A manifest without index.html fails identity even when region, package and code all
        // match.
        offer.files.remove("index.html");
        assertThrows(IOException.class, () -> FrontendUpdateStore.identity(offer, "cn", "com.meldetia.app.cntest", 338, "cn-native-1"));

        FrontendUpdateStore.path("css/app.css");
        // Refused paths: empty, a leading or trailing slash, an empty segment, a "." segment, a
        // backslash, a colon, a percent escape and a query mark.
        for (String bad : new String[] {"", "/a", "a/", "a//b", "./a", "a\\b", "a:b", "a%2e", "a?b"}) {
            assertThrows(bad, IOException.class, () -> FrontendUpdateStore.path(bad));
        }
        // Exactly 64 characters pass; uppercase letters or 63 characters fail.
        assertTrue(FrontendUpdateStore.digest("0".repeat(64)));
        assertFalse(FrontendUpdateStore.digest("A".repeat(64)));
        assertFalse(FrontendUpdateStore.digest("0".repeat(63)));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        byte[] evidence = "{\"protocol\":1}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(evidence);
        byte[] signed = signer.sign();
        // The key is passed in its X.509 encoding, and the signature is SHA256withRSA over the
        // exact evidence bytes.
        FrontendUpdateStore.signature(pair.getPublic().getEncoded(), evidence, signed);
        // Changing one byte of the evidence after signing must make verification throw.
        evidence[0] = '[';
        assertThrows(IOException.class, () -> FrontendUpdateStore.signature(pair.getPublic().getEncoded(), evidence, signed));

        // The limit is inclusive: 4096 bytes are read in full, and one byte more throws.
        assertEquals(4096, FrontendRuntime.read(new ByteArrayInputStream(new byte[4096]), 4096).length);
        assertThrows(IOException.class, () -> FrontendRuntime.read(new ByteArrayInputStream(new byte[4097]), 4096));
    }
}
