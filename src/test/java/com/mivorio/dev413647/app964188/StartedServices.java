package com.mivorio.dev413647.app964188;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the services the app starts as Android does. Each started intent goes to the one living
 * instance of its service class, created on demand. A service that is not bound and has stopped
 * itself, by stopSelf() or by stopSelf(id) or stopSelfResult(id) with the id of its latest start,
 * is destroyed (an IntentService drops the intents still queued) and the next start creates a new
 * one. The services the screens bind are those given to bindable(): a screen keeps them bound, so
 * they stay alive. Robolectric lists the binds among the started intents; they start nothing. The
 * intents to the classes given to record() are kept in requests for the test to look at, not run.
 * Waits poll with a deadline of 20 s.
 */
public class StartedServices {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> living = new HashMap<String, ServiceController<? extends Service>>();
    private final Set<String> bound = new HashSet<String>();
    private final List<Intent> binds = new ArrayList<Intent>();
    private final Set<String> recorded = new HashSet<String>();
    /** The intents to the recorded classes, in the order they were started. */
    public final List<Intent> requests = new ArrayList<Intent>();
    /** The intents handed to the services, in order. */
    public final List<Intent> started = new ArrayList<Intent>();
    private int startId;

    /** Creates the instance of the class that answers the screens' binds with these intents. */
    public <T extends Service> T bindable(Class<T> type, Intent... bindIntents) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        living.put(type.getName(), controller);
        bound.add(type.getName());
        for (Intent bind : bindIntents) {
            binds.add(bind);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, type), controller.get().onBind(bind));
        }
        return controller.get();
    }

    /** The living instance of the class, or null. */
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = living.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    /** Keeps the intents to these classes in requests instead of running them. */
    public void record(Class<?>... types) {
        recorded.clear();
        for (Class<?> type : types) {
            recorded.add(type.getName());
        }
    }

    public void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = living.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    public void destroyAll() {
        for (ServiceController<? extends Service> controller : living.values()) {
            controller.destroy();
        }
        living.clear();
    }

    /** Hands each started intent to its service's instance. */
    public void run() {
        destroyStopped();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (isBind(intent)) {
                continue;
            } else if (recorded.contains(name)) {
                requests.add(intent);
                continue;
            }
            started.add(intent);
            ServiceController<? extends Service> controller = living.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                living.put(name, controller);
            }
            int id = ++startId;
            stops(controller.get()).started(id);
            controller.get().onStartCommand(intent, 0, id);
            destroyStopped();
        }
    }

    /** Runs the main looper and the services until no start is left and no IntentService works. */
    public void pump() {
        try {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(app).peekNextStartedService() == null && !working();
                }
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and the services until the condition holds. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            run();
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the AsyncTasks started so far, which run one after another, are done, then runs the main looper. */
    public static void waitForBackgroundTasks() {
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            assertTrue("timed out", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private boolean working() {
        for (Map.Entry<String, ServiceController<? extends Service>> entry : living.entrySet()) {
            if (!bound.contains(entry.getKey()) && entry.getValue().get() instanceof IntentService) {
                return true;
            }
        }
        return false;
    }

    private void destroyStopped() {
        Iterator<Map.Entry<String, ServiceController<? extends Service>>> entries = living.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, ServiceController<? extends Service>> entry = entries.next();
            if (!bound.contains(entry.getKey()) && stops(entry.getValue().get()).stopped()) {
                entries.remove();
                entry.getValue().destroy();
            }
        }
    }

    private static ServiceShadow stops(Service service) {
        return (ServiceShadow) Shadow.extract(service);
    }

    /**
     * The tests' shadow of Service (robolectric.properties): besides what ShadowService records, it
     * tells whether the service stopped itself for its latest start, as the system decides it. An
     * IntentService's worker calls stopSelf(id) after each intent, so this is read and written
     * under the lock.
     */
    @Implements(Service.class)
    public static class ServiceShadow extends ShadowService {
        private int latestStart;
        private boolean stopped;

        synchronized void started(int startId) {
            latestStart = startId;
            stopped = false;
        }

        synchronized boolean stopped() {
            return stopped;
        }

        /** stopSelf() stops the service whatever start came last; an id, only its latest start. */
        private synchronized boolean stop(int startId) {
            boolean latest = startId < 0 || startId == latestStart;
            stopped |= latest;
            return latest;
        }

        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            stop(-1);
        }

        @Implementation
        protected void stopSelf(int startId) {
            super.stopSelf(startId);
            stop(startId);
        }

        @Implementation
        protected boolean stopSelfResult(int startId) {
            super.stopSelfResult(startId);
            return stop(startId);
        }
    }

    /** IntentService's shadow, so that its instances carry ServiceShadow too. */
    @Implements(IntentService.class)
    public static class IntentServiceShadow extends ServiceShadow {
    }
}
