package com.velrotor.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloaderService;
import com.velrotor.reader.stubs.PublisherServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does on a device, for the start program and the tests: it starts the
 * publisher's server stand-in, runs the activities and services the app asks Android to start (with a
 * plain back stack), answers bindService for DownloaderService with the service's binder and idles the
 * main looper as real time passes, so the app's background threads and posted work both progress.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /** The back stack: the last one is on top and resumed, the others are stopped. */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId = 0;
    private long last = System.currentTimeMillis();

    public Host(boolean wifi) throws Exception {
        PublisherServer.start();
        if (wifi) {
            // Robolectric's default network is a mobile one
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                            NetworkInfo.State.CONNECTED));
        }
        // each test is a new app process: no download of an earlier one is still registered, no database is open,
        // and the external files are this test's even when an earlier test's thread asked for them after its end
        ShadowEnvironment.reset();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloaderService.class, "tasks")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DownloaderService.class, "catalogs")).clear();
        DatabaseHelper database = ReflectionHelpers.getStaticField(DatabaseHelper.class, "databaseHelper");
        if (database != null) {
            database.close();
            ReflectionHelpers.setStaticField(DatabaseHelper.class, "databaseHelper", null);
        }
        Intent bind = new Intent(app, DownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloaderService.class),
                service(bind).get().onBind(bind));
    }

    /** The activity on top of the back stack, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    /** Runs the host until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            round();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    public void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    /** One round: time passes on the main looper, then started activities, services and finished activities. */
    public void round() throws Exception {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - last)));
        last = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = service(intent);
            if (service != null) {
                service.get().onStartCommand(intent, 0, ++startId);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i);
                if (top) {
                    controller.pause().stop();
                }
                controller.destroy();
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity of the app as Android would for this intent; other apps' intents are left alone. */
    public void startActivity(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            return;
        }
        Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        int target = -1;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls) {
                    target = i;
                }
            }
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (target >= 0) {
            // FLAG_ACTIVITY_CLEAR_TOP: the activities above the target go
            top.pause();
            if (target < stack.size() - 1) {
                top.stop();
                while (stack.size() > target + 1) {
                    stack.remove(stack.size() - 1).destroy();
                }
                stack.get(target).restart();
            }
            ActivityController<? extends Activity> found = stack.get(target);
            if (singleTop) {
                found.newIntent(intent).resume();
                return;
            }
            stack.remove(target);
            found.stop().destroy();
        } else if (top != null && top.get().getClass() == cls && singleTop) {
            top.pause().newIntent(intent).resume();
            return;
        } else if (top != null) {
            top.pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (top != null && target < 0) {
            top.stop();
        }
    }

    /** The app's service for the intent, created on its first use (as Android does), or null. */
    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        ServiceController<? extends Service> service = services.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
            services.put(component.getClassName(), service);
        }
        return service;
    }
}
