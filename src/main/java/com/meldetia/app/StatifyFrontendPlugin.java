/*
 * Exposes a Capacitor plugin named StatifyFrontend that routes web calls to the FrontendRuntime
 * obtained from the plugin context. `status` answers on the calling thread. `ready`, `inspect`,
 * `prepare`, `check` and `apply` run on one single-thread worker, so their runtime calls never
 * overlap. The `busy` flag admits one update or apply at a time and is cleared once that work
 * ends. `apply` verifies on the worker, then hops to the UI thread so the activity can reload with
 * what the runtime returns; the worker waits for that step before it takes the next task.
 */
package com.meldetia.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "StatifyFrontend")
public class StatifyFrontendPlugin extends Plugin {
    /**
     * Single thread, so queued tasks run one after another in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Held from acceptance of an update or apply until its work finishes; `ready` does not take it
     * but still queues on the same worker.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile because it is written by the destroy callback and read from the worker and UI
     * threads.
     */
    private volatile boolean destroyed;

    @PluginMethod
    public void status(PluginCall call) {
        try {
            call.resolve(FrontendRuntime.get(getContext()).status());
        } catch (Exception e) {
            call.reject("Resource update unavailable", "RESOURCE_UNAVAILABLE");
        }
    }

    @PluginMethod
    public void ready(PluginCall call) {
        worker.execute(() -> {
            try {
                FrontendRuntime.get(getContext()).ready(call.getString("compatibility", ""), call.getString("buildId"));
                call.resolve();
            } catch (Exception e) {
                call.reject("Resource health check failed", "RESOURCE_HEALTH");
            }
        });
    }

    @PluginMethod
    public void inspect(PluginCall call) {
        update(call, "inspect");
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        update(call, "prepare");
    }

    @PluginMethod
    public void check(PluginCall call) {
        update(call, "legacy");
    }

    private void update(PluginCall call, String mode) {
        // A second request while one is in flight is rejected at once instead of queued behind it.
        if (!busy.compareAndSet(false, true)) {
            call.reject("Resource check busy", "RESOURCE_BUSY");
            return;
        }
        worker.execute(() -> {
            try {
                FrontendRuntime runtime = FrontendRuntime.get(getContext());
                // Handed to the runtime so each progress step can push a "status" event carrying
                // the current status; nothing is sent after destroy.
                Runnable emit = () -> {
                    if (!destroyed) {
                        notifyListeners("status", runtime.status());
                    }
                };
                // Any mode other than "inspect" or "prepare", including the "legacy" passed by
                // `check`, runs `runtime.check`.
                if (mode.equals("inspect")) {
                    runtime.inspect(emit);
                } else if (mode.equals("prepare")) {
                    runtime.prepare(call.getString("target"), emit);
                } else {
                    runtime.check(emit);
                }
                call.resolve(runtime.status());
            } catch (Exception e) {
                call.reject("Resource update rejected; current resource kept", "RESOURCE_REJECTED");
            } finally {
                // Cleared on success and on failure alike, so a failed update never blocks the
                // next one.
                busy.set(false);
            }
        });
    }

    @PluginMethod
    public void apply(PluginCall call) {
        if (!busy.compareAndSet(false, true)) {
            call.reject("Resource check busy", "RESOURCE_BUSY");
            return;
        }
        worker.execute(() -> {
            try {
                FrontendRuntime runtime = FrontendRuntime.get(getContext());
                String target = call.getString("target");
                String root = runtime.verifySelectedForApply(target);
                MainActivity activity = (MainActivity) getActivity();
                CountDownLatch applied = new CountDownLatch(1);
                activity.runOnUiThread(() -> {
                    try {
                        // Applying is refused unless the plugin is alive and the activity is
                        // unfinished and focused; the thrown exception reaches the same rejection
                        // as any other failure.
                        if (destroyed || activity.isFinishing() || !activity.hasWindowFocus()) {
                            throw new IOException("RESOURCE_NOT_FOREGROUND");
                        }
                        activity.reloadFrontend(runtime.apply(target, root));
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("Resource update not applied", "RESOURCE_REJECTED");
                    } finally {
                        // Exactly one path clears `busy`: this finally once the UI task runs, or
                        // the outer catch when verification fails before anything is posted.
                        busy.set(false);
                        applied.countDown();
                    }
                });
                applied.await();
            } catch (Exception e) {
                busy.set(false);
                call.reject("Resource update not applied", "RESOURCE_REJECTED");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        worker.shutdown();
    }
}
