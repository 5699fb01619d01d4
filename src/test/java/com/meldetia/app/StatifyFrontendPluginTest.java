/*
 * Drives the StatifyFrontend plugin through Page calls on a Robolectric activity, with
 * AppServiceStub serving the offer file from target/appservice over HTTPS. Each test opens a fresh
 * page and clears FrontendRuntime's static instance, so FrontendRuntime.get builds a runtime for
 * that page's activity. Trials are set up by staging a bundle directly in the runtime's store and
 * calling apply. The tests then follow the phase that status reports through check, prepare,
 * apply, ready and the foreground watchdog's rollback.
 */
package com.meldetia.app;

import static com.meldetia.app.Page.data;
import static com.meldetia.app.Page.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSObject;
import com.meldetia.host.AppServiceStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatifyFrontendPluginTest {
    /**
     * The offer sits in the folder the server publishes under /downloads/, so creating or deleting
     * this file decides whether check finds an offer.
     */
    private final File offer = new File("target/appservice/frontend-cn-338.json");
    private Page page;

    @Before
    public void open() throws Exception {
        offer.getParentFile().mkdirs();
        // Only the first call in the JVM starts the server, but every call also resets the default
        // TLS context to trust the server's certificate.
        AppServiceStub.start(offer.getParentFile(), new File("target/appservice-tls.p12"));
        // Each test starts a new process, which has no runtime yet.
        ReflectionHelpers.setStaticField(FrontendRuntime.class, "instance", null);
        page = Page.open();
    }

    @After
    public void removeOffer() {
        // Deleting the offer keeps the next test's check from finding one.
        offer.delete();
    }

    private JSObject frontend(String method, JSObject options) {
        return page.call("StatifyFrontend", method, options);
    }

    @Test
    public void statusReportsTheBundledFrontend() {
        JSObject status = data(frontend("status", new JSObject()));
        assertTrue(status.getBool("supported"));
        assertEquals("builtin", status.getString("active"));
        assertEquals("current", status.getString("phase"));
        assertFalse(status.getBool("rolledBack"));
    }

    @Test
    public void checksFetchTheOfferAndRefuseAnUnsignedOne() throws Exception {
        // addListener is sent without waiting for an answer, so the status events it receives can
        // be read back later with page.all.
        String events = page.send("StatifyFrontend", "addListener", new JSObject().put("eventName", "status"));
        // With no offer file published, check and inspect both end in phase current, while the
        // first status event shows that check passed through checking.
        assertEquals("current", data(frontend("check", new JSObject())).getString("phase"));
        assertEquals("current", data(frontend("inspect", new JSObject())).getString("phase"));
        assertEquals("checking", page.all(events).get(0).getJSObject("data").getString("phase"));

        // prepare with a target that names no staged bundle is refused and leaves the phase at
        // current.
        assertEquals("RESOURCE_REJECTED", error(frontend("prepare", new JSObject().put("target", "ABC"))).getString("code"));
        assertEquals("current", data(frontend("status", new JSObject())).getString("phase"));

        String payload = "{\"protocol\":1,\"region\":\"cn\",\"packageName\":\"com.meldetia.app.cntest\",\"nativeCode\":338,"
            + "\"compatibility\":\"cn-native-1\",\"sequence\":9,\"action\":\"builtin\"}";
        // The payload is base64-encoded into an envelope with protocol 1 and a signature field;
        // check must refuse this offer, report phase failed, and leave no download.part behind.
        Files.write(offer.toPath(), ("{\"protocol\":1,\"payload\":\"" + Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
            + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(new byte[384]) + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals("RESOURCE_REJECTED", error(frontend("check", new JSObject())).getString("code"));
        assertEquals("failed", data(frontend("status", new JSObject())).getString("phase"));
        assertFalse(new File(page.activity.getNoBackupFilesDir(), "frontend-resources/download.part").exists());

        offer.delete();
        FrontendRuntime runtime = FrontendRuntime.get(page.activity);
        String first;
        // While this thread holds the runtime's monitor, the check sent here cannot finish, so an
        // inspect made meanwhile is refused with RESOURCE_BUSY; after release the check answers
        // phase current, since the offer is gone.
        synchronized (runtime) {
            first = page.send("StatifyFrontend", "check", new JSObject());
            assertEquals("RESOURCE_BUSY", error(frontend("inspect", new JSObject())).getString("code"));
        }
        assertEquals("current", data(page.answer(first)).getString("phase"));
    }

    /**
     * Stages a bundle at the store's level and puts it on trial, as apply does once the offer's
     * signature checks out, which only the release key can sign.
     */
    private String trialBundle(FrontendRuntime runtime) throws Exception {
        Map<String, String> files = FrontendUpdateStoreTest.files("app.js", "1");
        String sha = FrontendUpdateStoreTest.stage(runtime.store, new File(page.activity.getCacheDir(), "bundle.zip"),
            FrontendUpdateStoreTest.offer(1, files), files);
        // The build id b1 passed to apply is the one that ready must later repeat to confirm the
        // trial.
        page.activity.reloadFrontend(runtime.apply(sha, "b1"));
        return sha;
    }

    @Test
    public void applySwitchesToTheStagedSelectionAndReadyConfirmsTheTrial() throws Exception {
        assertEquals("RESOURCE_REJECTED", error(frontend("apply", new JSObject().put("target", "builtin"))).getString("code"));
        FrontendRuntime runtime = FrontendRuntime.get(page.activity);
        trialBundle(runtime);
        // ready ends the trial only when its build id matches the one given to apply: b0 fails
        // with RESOURCE_HEALTH, b1 succeeds, and after that a different compatibility is still
        // refused.
        assertEquals("RESOURCE_HEALTH", error(frontend("ready", new JSObject().put("compatibility", "cn-native-1").put("buildId", "b0"))).getString("code"));
        data(frontend("ready", new JSObject().put("compatibility", "cn-native-1").put("buildId", "b1")));
        assertFalse(runtime.trial());
        assertEquals("RESOURCE_HEALTH", error(frontend("ready", new JSObject().put("compatibility", "cn-native-0"))).getString("code"));

        FrontendUpdateStore.Offer builtin = FrontendUpdateStoreTest.offer(2, Map.of());
        builtin.action = "builtin";
        // Stages an offer with action builtin and no files, which gives apply to builtin a staged
        // selection to switch to.
        runtime.store.stage(null, builtin, true);
        String apply = page.send("StatifyFrontend", "apply", new JSObject().put("target", "builtin"));
        String ready = page.send("StatifyFrontend", "ready", new JSObject().put("compatibility", "cn-native-1"));
        // The main looper is held, so apply's UI step waits, and ready, queued behind it, waits too.
        Thread.sleep(500);
        assertTrue(page.answered(ready).isEmpty());
        data(page.answer(apply));
        data(page.answer(ready));
        assertEquals("public", page.activity.getBridge().getServerBasePath());
        assertEquals("builtin", data(frontend("status", new JSObject())).getString("active"));
    }

    @Test
    public void watchdogCountsForegroundTimeAndRollsATrialBack() throws Exception {
        FrontendRuntime runtime = FrontendRuntime.get(page.activity);
        FrontendUpdateStore store = runtime.store;
        String sha = trialBundle(runtime);
        assertEquals(new File(store.directory(sha), "www").getPath(), page.activity.getBridge().getServerBasePath());

        // Only foreground time counts. 30 s before the pause plus 14 s after the resume make 44 s,
        // and the trial is still running; the 60 s paused add nothing. One more second brings the
        // total to 45 s, and the trial is rolled back.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        page.controller.pause();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        page.controller.resume();
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(store.state().containsKey("trial"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(store.state().containsKey("trial"));
        assertEquals(sha, store.state().get("blocked"));
        assertEquals("public", page.activity.getBridge().getServerBasePath());
        assertEquals("https://localhost", shadowOf(page.activity.getBridge().getWebView()).getLastLoadedUrl());
        JSObject status = data(frontend("status", new JSObject()));
        assertEquals("rollback", status.getString("phase"));
        assertTrue(status.getBool("rolledBack"));
    }
}
