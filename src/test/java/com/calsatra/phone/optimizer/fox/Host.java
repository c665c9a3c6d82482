/*
 * Gives Robolectric tests a running app host: the constructor binds the cleaner and counter
 * services before any activity exists, launch opens the manifest's launcher activity, and run
 * steps the main looper in slices of at most 100 ms, firing due alarms and then starting requested
 * services after each slice. Every service the host creates is kept in services under its class,
 * so a later start reaches the same instance and service(type) can return it. await polls a
 * condition with real sleeps, and install and battery seed the package manager and the sticky
 * battery broadcast.
 */
package com.calsatra.phone.optimizer.fox;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.phone.optimizer.fox.AppPowerUsage.service.CounterService;
import com.calsatra.phone.optimizer.fox.CacheCleaner.model.CleanerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: it creates the bound services and hands them to
 * the app's connections, creates and starts the services the app starts, and fires due alarms.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, filled by bindable, the constructor and startServices;
     * startServices reuses an entry, so a started service is the same object as the bound one.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Set by launch; tests drive the activity's lifecycle through it, as with pause().resume().
     */
    public ActivityController<? extends Activity> launched;
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Uptime at construction; fireAlarms adds the uptime since then to the wall clock, so looper
     * time that run moves on also counts toward alarm times.
     */
    private final long uptimeStart = SystemClock.uptimeMillis();

    public Host() {
        // Registered before anything binds it, so a later bindService with an explicit Intent for
        // the cleaner connects to this instance.
        bindable(CleanerService.class);
        // OBS bound the counter while the application was made; Robolectric answered with no service.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<CounterService> counter = Robolectric.buildService(CounterService.class).create();
        services.put(CounterService.class, counter);
        // Every connection recorded so far gets the counter's binder; the loop does not check
        // which service each one asked for.
        for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(app, CounterService.class), counter.get().onBind(null));
        }
    }

    /**
     * Creates the service at once and registers its binder; only a bind Intent matching this
     * explicit one is answered with it.
     */
    private void bindable(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), controller.get().onBind(null));
    }

    /** Starts the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch() throws ClassNotFoundException {
        // With no launcher activity in the manifest this is null, and getComponent on the next
        // line throws.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible; run(0) then handles what those
        // callbacks queued, including alarms and started services.
        launched = Robolectric.buildActivity(type, intent).setup();
        run(0);
        return (T) launched.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // The class must already have been bound or started through this host, or get is called on
        // null and throws.
        return (T) services.get(type).get();
    }

    /**
     * Runs the main looper for the given time, in steps, firing the alarms due on the way and
     * starting the services asked for.
     */
    public void run(double seconds) {
        // Example: run(0.25) puts end 250 ms ahead and idles slices of 100, 100 and 50 ms; run(0)
        // gives a 0 ms slice, running only what is already due, and the do-while still makes that
        // one pass.
        long end = SystemClock.uptimeMillis() + (long) (seconds * 1000);
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - SystemClock.uptimeMillis())));
            // Alarms go first, so a service that an alarm's PendingIntent starts is created in the
            // same pass.
            fireAlarms();
            startServices();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Runs the main looper until done holds, giving background threads the time they need. */
    public void await(BooleanSupplier done) {
        // At most 1000 rounds of a 10 ms real sleep plus run(0), about ten seconds before the
        // assert fails; run(0) does not move looper time on.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            run(0);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource an ImageView shows. */
    public static int image(Activity activity, int id) {
        // Only drawables loaded from a resource carry this id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Installs an app of the given label under the given uid. */
    public void install(String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        // nonLocalizedLabel is what loadLabel returns, since no label resource is set;
        // setPackagesForUid lets lookups by the uid resolve to this package.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /** The device's sticky battery broadcast. */
    public void battery(int level, boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        // With a scale of 100 the level is the percentage itself, so battery(50, true) means 50%;
        // plugged true reports AC, false reports 0.
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0);
        // Being sticky, it is also returned to receivers registered later; run(0) delivers it to
        // those already registered.
        app.sendStickyBroadcast(intent);
        run(0);
    }

    /** Alarms are set in wall-clock time: the real clock, moved on by the looper time run. */
    private void fireAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Example: after 3 s of looper time since construction, now is the wall clock plus 3000
        // ms, and every alarm whose triggerAtTime is at or before that fires.
        long now = System.currentTimeMillis() + SystemClock.uptimeMillis() - uptimeStart;
        // getNextScheduledAlarm removes the alarm it returns, so each fires once, in trigger
        // order, until the next one lies in the future.
        while (alarms.peekNextScheduledAlarm() != null && alarms.peekNextScheduledAlarm().triggerAtTime <= now) {
            try {
                alarms.getNextScheduledAlarm().operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void startServices() {
        Intent intent;
        // getNextStartedService removes the Intent it returns, so each start request is handled
        // once.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                // Only explicit Intents can be handled, since the class to load comes from
                // getComponent.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> controller = services.get(type);
                // A service already bound or started keeps its controller, so onStartCommand
                // reaches that same instance; otherwise it is created now with this Intent.
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                // Every start gets flags 0 and start id 1, whatever number of starts came before.
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

}
