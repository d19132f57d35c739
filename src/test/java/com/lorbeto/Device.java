/*
 * Plays the system's part in Robolectric tests: it keeps one running instance per long-lived
 * service and registers its binder so the app's bindService calls reach it, works through the
 * queue of started services that Robolectric only records, and idles the main looper so local
 * broadcasts arrive. Tests call reset first. After that, service and runServices share the
 * liveServices map and the startId counter. The map is dropped whenever Robolectric's application
 * object changes, so instances never outlive their test.
 */
package com.lorbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the device's part in tests: Robolectric only records the services that the app starts, so
 * this runs them as Android would, and delivers what they broadcast on the main thread.
 */
final class Device {

    /**
     * The application that the cached services belong to; service() compares it with the current
     * one to detect a new test.
     */
    private static Application application;

    /**
     * One live instance per non-IntentService class: bindService connects to it, and run delivers
     * that class's start requests to it.
     */
    private static final Map<Class<?>, Service> liveServices = new HashMap<>();

    /**
     * Start ids for every service come from this one counter, incremented before each
     * onStartCommand, so the first id is 1 and reset does not restart it.
     */
    private static int startId;

    private Device() {
    }

    /**
     * Starts a test on a fresh device: no running services, no local broadcast receivers left by
     * an earlier test, and AsyncTasks run at once on the thread that executes them.
     */
    static void reset() {
        liveServices.clear();
        application = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps a process-wide instance; clearing it makes getInstance build
        // a new one for this test's application, so receivers registered in earlier tests are
        // gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // With a direct executor, an AsyncTask's background work runs synchronously inside execute
        // on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The running instance of a service that stays up between requests, created on first use.
     * From then on the app's bindService calls for it connect to this instance.
     */
    static <T extends Service> T service(Class<T> serviceClass) {
        // This check also covers tests that reach service() without calling reset, so an instance
        // built for an earlier application is never handed out.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            liveServices.clear();
        }
        Service service = liveServices.get(serviceClass);
        if (service == null) {
            // create() runs onCreate only; no start command is delivered here.
            service = Robolectric.buildService(serviceClass).create().get();
            liveServices.put(serviceClass, service);
            // The binder returned by onBind is registered under the service's component name, so
            // the shadow application hands it to any bindService call for that class.
            shadowOf(application).setComponentNameAndServiceForBindService(
                    new ComponentName(application, serviceClass),
                    service.onBind(new Intent(application, serviceClass)));
        }
        return serviceClass.cast(service);
    }

    /**
     * Runs every service started so far, and those that they start in turn, until none is left.
     * An IntentService gets a new instance for each round of requests, which it handles on its
     * worker thread before it is destroyed; any other service keeps one running instance.
     */
    static void runServices() {
        ShadowApplication shadowApplication = shadowOf(RuntimeEnvironment.getApplication());
        idle();
        // Each pass is one round; the loop repeats because the services run in a round may start
        // more services.
        while (shadowApplication.peekNextStartedService() != null) {
            // A LinkedHashMap keeps classes in the order of their first request, and each class
            // gets all of its requests for the round in one batch; for example, started intents
            // A1, B1, A2 run as A with [A1, A2], then B with [B1].
            Map<String, List<Intent>> round = new LinkedHashMap<>();
            for (Intent intent; (intent = shadowApplication.getNextStartedService()) != null; ) {
                String className = intent.getComponent().getClassName();
                if (!round.containsKey(className)) {
                    round.put(className, new ArrayList<Intent>());
                }
                round.get(className).add(intent);
            }
            for (Map.Entry<String, List<Intent>> requests : round.entrySet()) {
                run(classFor(requests.getKey()), requests.getValue());
            }
            // Delivers what the round posted before checking for newly started services.
            idle();
        }
    }

    /** Waits for the track-info readers to finish, then delivers what they posted. */
    static void awaitTrackDetails() throws InterruptedException {
        // Each loader thread is found by its name and joined for at most five seconds; a thread
        // still running after that is left alone and the method goes on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("TrackDetailsLoader".equals(thread.getName())) {
                thread.join(5000);
            }
        }
        idle();
    }

    /** Delivers what is queued for the main thread, such as local broadcasts. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void run(Class<? extends Service> serviceClass, List<Intent> intents) {
        if (!IntentService.class.isAssignableFrom(serviceClass)) {
            Service service = service(serviceClass);
            for (Intent intent : intents) {
                // Robolectric records bindService's plain intent among the started ones too.
                if (!intent.filterEquals(new Intent(service, serviceClass))) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            }
            return;
        }
        // The first intent becomes the controller's intent, but create() does not deliver it, so
        // the loop below delivers each intent exactly once.
        ServiceController<? extends Service> controller =
                Robolectric.buildService(serviceClass, intents.get(0)).create();
        for (Intent intent : intents) {
            controller.get().onStartCommand(intent, 0, ++startId);
        }
        // IntentService queues each start command on the looper kept in its mServiceLooper field;
        // idling that looper runs onHandleIntent for all of them before destroy ends the service.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> classFor(String className) {
        try {
            // A class name that cannot be loaded stops the run with an IllegalStateException
            // instead of silently dropping its requests.
            return (Class<? extends Service>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
