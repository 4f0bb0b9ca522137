/*
 * Keeps one ServiceController per service class in running, keyed by class name and in start
 * order. startService creates the controller on the first start and posts creation and a start
 * command to the main looper, so tests must idle before the service has run. stopService removes
 * the entry and posts destroy. Each change rebuilds the list that ActivityManager reports, and
 * get() lets tests reach the live service object.
 */
package ru.evsanor.lilya;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's part that Robolectric leaves out: runs the services the app starts (on the main
 * thread, after the current message, as Android does), destroys them when the app stops them, and
 * lists the running ones in ActivityManager.getRunningServices.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

    /**
     * Static, so the entries belong to the whole test process rather than to one context; access
     * is synchronized on the map itself.
     */
    static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    static <T extends Service> T get(Class<T> service) {
        synchronized (running) {
            ServiceController<? extends Service> controller = running.get(service.getName());
            // Returns null while the class has no entry, which tests use to check that a service
            // has stopped.
            return controller == null ? null : service.cast(controller.get());
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        // The shadow's own startService still records the intent, and the ComponentName it returns
        // gives the class to run.
        ComponentName name = super.startService(service);
        synchronized (running) {
            ServiceController<? extends Service> controller = running.get(name.getClassName());
            boolean create = controller == null;
            if (create) {
                // A second start of a running class reuses its controller, so onCreate runs once
                // and each start only adds onStartCommand.
                controller = Robolectric.buildService(load(name.getClassName()), service);
                running.put(name.getClassName(), controller);
                list();
            }
            ServiceController<? extends Service> started = controller;
            // Posting runs the service after the current message, as the system would, rather than
            // inside the caller's call.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (create) {
                    started.create();
                }
                // Each start passes its own intent with flags 0 and start id 1.
                started.withIntent(service).startCommand(0, 1);
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        boolean stopped = super.stopService(service);
        synchronized (running) {
            // The intent must name a component, because the entry is looked up by that class name.
            ServiceController<? extends Service> controller = running.remove(service.getComponent().getClassName());
            list();
            if (controller != null) {
                // Destroy is posted to the main looper as well, so the service's onDestroy runs
                // only once the looper is idled.
                new Handler(Looper.getMainLooper()).post(controller::destroy);
            }
        }
        return stopped;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> load(String className) {
        try {
            return (Class<? extends Service>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A service class that cannot be loaded fails the test at once.
            throw new AssertionError(e);
        }
    }

    private static void list() {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        // The insertion order of the map decides the order of the reported running services.
        for (String className : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), className);
            services.add(info);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(services);
    }
}
