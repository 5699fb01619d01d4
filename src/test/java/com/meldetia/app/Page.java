/*
 * The web page's side of Capacitor's bridge for the tests: it starts MainActivity from the
 * launcher intent, posts each plugin call to androidBridge as the page's script does, and collects
 * the answers that would go back to window.Capacitor.fromNative.
 */
package com.meldetia.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.meldetia.host.StartApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Page extends MessageHandler {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final List<JSObject> answers = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();

    private Page(ActivityController<MainActivity> controller) {
        super(controller.get().getBridge(), controller.get().getBridge().getWebView(), null);
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the app as the launcher does: resumed and focused. */
    static Page open() {
        return new Page(StartApp.launch());
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
            PluginResult result = error == null ? success : error;
            JSObject answer = new JSObject().put("callbackId", call.getCallbackId()).put("success", error == null)
                .put(error == null ? "data" : "error", result == null ? new JSObject() : new JSObject(result.toString()));
            synchronized (answers) { answers.add(answer); }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        super.sendResponseMessage(call, success, error);
    }

    /** Posts a call the way the page's script does and returns its callback id. */
    String send(String plugin, String method, JSObject options) {
        String id = Integer.toString(ids.incrementAndGet());
        postMessage(new JSObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Runs the main looper until the call with this id is answered. */
    JSObject answer(String id) {
        for (long real = System.currentTimeMillis(); System.currentTimeMillis() - real < 20_000; ) {
            List<JSObject> found = answered(id);
            if (!found.isEmpty()) {
                synchronized (answers) { answers.remove(found.get(0)); }
                return found.get(0);
            }
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        fail("no answer to call " + id);
        return null;
    }

    JSObject call(String plugin, String method, JSObject options) {
        return answer(send(plugin, method, options));
    }

    /** The data of a resolved answer. */
    static JSObject data(JSObject answer) {
        assertTrue(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("data");
    }

    /** The error of a rejected answer: its message and code. */
    static JSObject error(JSObject answer) {
        assertFalse(answer.toString(), answer.getBool("success"));
        return answer.getJSObject("error");
    }

    /** Every answer the call with this id has had so far, such as the events of a listener. */
    List<JSObject> all(String id) {
        ShadowLooper.idleMainLooper();
        return answered(id);
    }

    /** The answers the call with this id has had so far, without running the main looper. */
    List<JSObject> answered(String id) {
        List<JSObject> out = new ArrayList<>();
        synchronized (answers) {
            for (JSObject answer : answers) if (id.equals(answer.getString("callbackId"))) out.add(answer);
        }
        return out;
    }
}
