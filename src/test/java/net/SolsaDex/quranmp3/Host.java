/*
 * Does for tests what the Android system does for the app: services that screens bind or start
 * reach real instances. The constructor empties the static LocalBroadcastManager and registers a
 * real service's binder for each bind intent. run and runUntil alternate idling the main looper
 * with delivering each started-service intent to onStartCommand. Each service class is built once
 * per Host and reused, so a service that was bound and one that was started are the same object. A
 * Host must exist before the activities are built, so their bindService calls find the binders.
 */
package net.SolsaDex.quranmp3;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a device does and Robolectric only records: the services that the screens
 * bind are built for real and handed over, and each intent started with startService or
 * startForegroundService is delivered to its real service.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so bind and start reach the same created instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts deliveries; each onStartCommand gets the next id, starting at 1.
     */
    private int startId;

    /**
     * Builds the services that the screens bind and hands their binders to bindService. Like a new
     * process, it starts with an empty LocalBroadcastManager: Robolectric keeps the static one
     * between tests, with the receivers of earlier tests' screens and services, which would act
     * on this test's broadcasts.
     */
    public Host() {
        try {
            // mInstance is the support library's private static singleton; once it is null, the
            // next getInstance makes a fresh manager with no receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // The test fails rather than run with receivers left over from earlier tests.
            throw new AssertionError(e);
        }
        // The cache first: AudioService binds it when created
        bindable(AudioCacheService.class, "net.SolsaDex.quranmp3.AudioCache.action.START");
        // AudioService is registered for both START and PLAY, and both resolve to the same
        // instance's binder.
        bindable(AudioService.class, "net.SolsaDex.quranmp3.audio.action.START");
        bindable(AudioService.class, "net.SolsaDex.quranmp3.audio.action.PLAY");
    }

    private void bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        // Matching is per intent, so only a bindService with this action and component gets this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls).onBind(intent));
    }

    /** The real service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    public <S extends Service> S service(Class<S> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        // create runs onCreate on first use; later calls return that same instance.
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (S) controller.get();
    }

    /** Collects, in order, the local broadcasts whose action is the prefix and one of the names. */
    public static List<Intent> record(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // Adding CATEGORY_DEFAULT lets broadcasts carrying that category match; broadcasts with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The list is returned live; the receiver keeps appending to it after record returns.
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        received.add(intent);
                    }
                }, filter);
        return received;
    }

    /** Runs the main looper and delivers started services until nothing is left to do. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A delivered start may post more work or start further services, so the looper is idled
        // after each one until no started intent is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the host until the condition holds, for at most ten seconds. */
    public void runUntil(Callable<Boolean> condition) throws Exception {
        // Wall-clock deadline. The 20 ms sleeps between runs let work on other threads, such as
        // network reads, move on.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(20);
            run();
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
