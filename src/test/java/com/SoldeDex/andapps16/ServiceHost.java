/*
 * Plays the part of the Android system for the app's services under Robolectric. Each test calls
 * reset() first, then builds a host, usually through forScreens(), which creates the services and
 * has bindService hand out their binders. After any interaction, pump() alternates running the
 * main looper with delivering queued startService intents, creating each service at most once,
 * until ten quiet rounds pass. destroy() drops a service so the next get() creates a new one,
 * which is how a restart is simulated.
 */
package com.SoldeDex.andapps16;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What Android does for the app's services and Robolectric leaves to the test: a mounted external storage, one instance a
 * service class, bound services handed to bindService, and each started intent delivered to its
 * service's onStartCommand.
 */
public class ServiceHost {

    /**
     * One running service per class; get() fills it and destroy() removes entries.
     */
    private final Application app=RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running=new HashMap<>();
    /**
     * Raised on every delivered command, so each onStartCommand gets a distinct start id, the
     * first being 1.
     */
    private int startId;

    /**
     * Starts a new device for the next test, with the podcast host's stand-in served and a
     * minute-long MediaInfo for every data source of Robolectric's MediaPlayer.
     * LocalBroadcastManager is a static singleton that would otherwise keep the receivers of
     * earlier tests' services.
     */
    public static void reset() throws Exception {
        // Reflection on the private field is the only way to drop the singleton; the next
        // getInstance() builds a fresh one.
        final Field instance=LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PodcastHost.start();
        // Every source reports a 60000 ms duration and no preparation delay, so preparing
        // completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Records the local broadcasts with these actions, in the order they are sent. */
    public static List<Intent> record(String... actions) {
        // The list fills as broadcasts arrive; LocalBroadcastManager's sendBroadcast delivers
        // through the main looper, so read it after pump().
        final List<Intent> broadcasts=new ArrayList<>();
        final IntentFilter filter=new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent only matches if the filter holds all its categories, so the default category
        // lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; reset() discards it together with the singleton.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    public ServiceHost() {
        // The device's external storage, which holds the audio cache, is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        // Creates the service, running onCreate, only on the first call for its class; later calls
        // return the same instance.
        return (T) running.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /** Makes bindService with each of these actions hand out the running instance of the service. */
    public ServiceHost bind(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            // Robolectric answers bindService with this binder for a matching intent, so the
            // screens must bind with the same action and class.
            final Intent intent=new Intent(action, null, app, type);
            // onBind runs once here, and the same binder is handed to every later bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), get(type).onBind(intent));
        }
        return this;
    }

    /** A host whose bindService hands the screens the audio cache and the player. */
    public static ServiceHost forScreens() {
        // Both services are created at this point, since bind() calls get().
        return new ServiceHost()
                .bind(AudioCacheService.class, "com.SoldeDex.andapps16.AudioCache.action.START")
                .bind(AudioService.class, "com.SoldeDex.andapps16.audio.action.START", "com.SoldeDex.andapps16.audio.action.PLAY");
    }

    /** Stops the service, as Android does when nothing binds or runs it any more. */
    public void destroy(Class<? extends Service> type) {
        // The next get() builds a new instance; a class never created makes remove return null and
        // this call throw.
        running.remove(type).destroy();
    }

    /**
     * Delivers started intents and runs the main looper until nothing has happened for a while,
     * so the services' worker threads can finish.
     */
    public void pump() throws Exception {
        // quiet counts consecutive rounds with no started intent and resets on each delivery, so
        // the loop ends only after ten empty rounds, at least 500 ms of sleep.
        for (int quiet=0; quiet<10; ) {
            // Idling first runs posted work, which may itself start services, before the queue is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent=shadowOf(app).getNextStartedService();
            if (intent==null) {
                quiet++;
                // The sleep gives the services' own threads time to post their results back to the
                // main looper.
                Thread.sleep(50);
                continue;
            }
            quiet=0;
            final Class<? extends Service> type=Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            get(type);
            // Flags are 0; the pre-increment gives start ids 1, 2, 3 and on across the host's
            // lifetime.
            running.get(type).withIntent(intent).startCommand(0, ++startId);
        }
    }
}
