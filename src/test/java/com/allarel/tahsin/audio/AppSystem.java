/*
 * Runs the service lifecycle that Robolectric only records. step idles the main looper, takes each
 * intent recorded as a started service, skips those BindingContext logged as binds and delivers
 * the rest to onStartCommand. Each intent goes to the instance that service returns, and the
 * looper is idled after each one so follow-up work runs. service binds each component once per
 * application with a no-op connection and reads the real instance from Robolectric's bound-service
 * records by reflection. All state is static and is reset whenever a new Application appears,
 * which marks a new test.
 */
package com.allarel.tahsin.audio;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part that Robolectric leaves out: a started service is only recorded there, so this
 * hands each one to the running instance (the bound one, from -Drobolectric.bindRealServices, or one it
 * made before), and lets the main looper and the background threads run.
 */
final class AppSystem {
    private static Application application;
    /**
     * Components already bound through KEEP in the current application; newTest clears it.
     */
    private static final Set<ComponentName> kept = new HashSet<>();
    /**
     * Does nothing: the bind exists only to keep the service alive, and the binder is never read.
     */
    private static final ServiceConnection KEEP = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Grows across all tests and services, so each onStartCommand gets a distinct start id.
     */
    private static int startId;
    /**
     * Intents passed to bindService. Intent does not override equals, so step's remove matches
     * only the very object recorded.
     */
    private static final List<Intent> binds = new ArrayList<>();

    /** Tells a bind from a start: Robolectric records both as started services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class BindingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Recorded before delegating, so the intent is already in binds when step reads the
            // queue of started services.
            binds.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /**
     * Each round runs step, checks done, then checks the deadline and sleeps 10 ms so background
     * threads get time. Because done is tested before the deadline, a job that finishes in the
     * last round still returns true; with 5000 ms there are at most about 500 rounds.
     */
    static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Runs for the given time, for jobs whose end shows no sign. */
    static void run(long millis) throws Exception {
        // The supplier is never true, so this always runs for the full time.
        runUntil(() -> false, millis);
    }

    static void step() throws Exception {
        // Calling newTest first resets kept when a new test has begun.
        Application app = newTest();
        // Idling first lets work queued before this call, such as a startService posted to a
        // handler, be recorded before the queue is drained.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Each call pops one intent, so starts issued from inside onStartCommand are drained in
        // the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (binds.remove(intent)) {
                continue; // Robolectric lists a bind among the starts
            }
            // Flags 0 marks a first delivery, neither a redelivery nor a retry; the return value
            // of onStartCommand is ignored.
            service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            // Idling after each start lets the work the service posted run before the next intent
            // arrives.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Each test's application starts with no local receivers, as a new process does. */
    public static class FreshApplication extends Application {
        @Override
        public void onCreate() {
            // mInstance is LocalBroadcastManager's private singleton field. Reading it reaches the
            // manager the previous test left, which still holds that test's receivers.
            LocalBroadcastManager last = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
            if (last != null) { // the last test's receivers hear nothing that its threads still send
                ReflectionHelpers.<Map<?, ?>>getField(last, "mReceivers").clear();
                ReflectionHelpers.<Map<?, ?>>getField(last, "mActions").clear();
            }
            // With the singleton cleared, the next getInstance builds a new manager for this
            // application.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            super.onCreate();
        }
    }

    /** A new test has a new application: what the last one started is gone, as after a restart. */
    private static Application newTest() {
        Application app = RuntimeEnvironment.getApplication();
        // Compared by reference, because Robolectric creates a new Application for each test, so a
        // change marks a test boundary.
        if (app != application) {
            application = app;
            kept.clear();
        }
        return app;
    }

    /**
     * The running instance; a started service is bound from the application too, so that it keeps
     * running after its last client unbinds, as Android keeps it.
     */
    static Service service(ComponentName component) throws Exception {
        Application app = newTest();
        // Set.add is true only for the first request in an application, so each component is bound
        // once.
        if (kept.add(component)) {
            app.bindService(new Intent().setComponent(component), KEEP, Context.BIND_AUTO_CREATE);
            // Idling lets Robolectric connect the bind and record the service before it is looked
            // up.
            ShadowLooper.idleMainLooper();
        }
        // Null when Robolectric holds no record for the component.
        return boundService(component);
    }

    /** Android's managed dialogs (prepared at each show, kept over a rotation), which Robolectric replaces. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // The reflector call runs Activity's own showDialog rather than the shadow's, so the
            // activity's dialog callbacks run as they would on a device.
            return reflector(DirectActivity.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(DirectActivity.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(DirectActivity.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private static Service boundService(ComponentName component) throws Exception {
        // Reads Robolectric's private records by field name: the instrumentation shadow's
        // realBoundServices, its records map keyed by ComponentName, then the record's service. If
        // a field does not exist under that name, field throws NoSuchFieldException.
        Object instrumentation = shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        Object records = field(field(instrumentation, "realBoundServices"), "records");
        Object record = ((Map<?, ?>) records).get(component);
        return record == null ? null : (Service) field(record, "service");
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up the class chain because the field may be declared on a superclass of the
        // runtime type; setAccessible opens private fields.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            }
            catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
