package com.cylenix.pecellele;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part under Robolectric, which only records the services that the app starts:
 * builds each service on its first start and hands bindService its binder, delivers every start
 * to onStartCommand, and idles the main looper until the work has settled.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents handed to IntentServices and not yet handled by their worker threads. */
    private final AtomicInteger pending = new AtomicInteger();
    /** Robolectric records each bindService among the started services; these are not starts. */
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    /** Each host is a new process: what the app and its libraries keep in static fields starts anew. */
    AndroidHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /**
     * The running service of that class, built (onCreate) on first use and then bindable. A
     * service that the app binds is built before the bind, as BIND_AUTO_CREATE does on a device.
     */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        S service = (S) services.get(serviceClass);
        if (service == null) {
            Intent intent = new Intent(app, serviceClass);
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                bindIntents.add(intent);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        intent, new ComponentName(app, serviceClass), binder);
            }
        }
        return service;
    }

    /** Delivers the intent to its service, as startService does on a device. */
    void start(Intent intent) throws ClassNotFoundException {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return;
            }
        }
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // runs on the worker thread once the intents queued before it have been handled
            pending.incrementAndGet();
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            new Handler(looper).post(pending::decrementAndGet);
        }
    }

    /** Starts what the app started, and idles the main looper, until the condition holds. */
    void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the app did not settle in 20 s");
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until no service has an intent left to handle and no start is left to deliver. */
    void settle() throws Exception {
        until(() -> pending.get() == 0 && shadowOf(app).peekNextStartedService() == null
                && shadowOf(Looper.getMainLooper()).isIdle());
    }
}
