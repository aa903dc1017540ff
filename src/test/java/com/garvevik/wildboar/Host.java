package com.garvevik.wildboar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part that Robolectric leaves undone: it binds no real service and runs no started
 * service by itself. Here each service class has one live instance, as on a device; the screen's
 * bind intents get their real binders, and recorded starts are handed to the real services.
 */
final class Host {
    /** How long each clip plays on the host's MediaPlayer. */
    static final int CLIP_MS = 1000;
    /**
     * One instance per service class, emptied by each startScreen so a test never sees an earlier
     * test's service.
     */
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Never reset, so start ids stay distinct across runs within a process.
     */
    private static int startId;
    /** Robolectric records each bind as a start too; these are not handed on as starts. */
    private static final List<Intent> binds = new ArrayList<Intent>();

    private Host() {
    }

    /** The live instance of a (non-IntentService) service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.setupService(serviceClass);
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    static ActivityController<Audio73171> startScreen() {
        // Fresh services for each test, created on first use after this.
        services.clear();
        // A new process each test: a LocalBroadcastManager kept from an earlier test would hand its
        // broadcasts to that test's screens and services too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        addMediaInfo();
        Application app = RuntimeEnvironment.getApplication();
        // These intents must equal the screen's bind intents, or its binds get no binder.
        register(new Intent("com.garvevik.wildboar.soundboard.action.START", null, app, SoundboardService.class),
                SoundboardService.class);
        register(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        ActivityController<Audio73171> controller = Robolectric.buildActivity(Audio73171.class).setup();
        idle();
        return controller;
    }

    /** Robolectric's MediaPlayer plays only sources it has media info for: each clip gets it. */
    static void addMediaInfo() {
        for (String file : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio73171_track_files)) {
            ShadowMediaPlayer.addMediaInfo(clip(file), new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        }
    }

    /** The host's MediaPlayer name of a clip of the assets. */
    static DataSource clip(String file) {
        try (AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(file)) {
            return DataSource.toDataSource(descriptor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void register(Intent bind, Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        binds.add(bind);
        // Calling service() here creates the live instance now, so the binder the screen gets
        // belongs to that same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(bind));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands every recorded start to its service until none is left: an IntentService handles it
     * in a new instance (onHandleIntent, here on the test's thread), any other service in its live
     * instance (onStartCommand).
     */
    static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Idles first so starts posted on the main looper are recorded before the queue is read.
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // filterEquals ignores extras, so any start equal to a bind in action, data, type,
            // class and categories is skipped.
            if (binds.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                IntentService service = (IntentService) Robolectric
                        .buildIntentService(serviceClass.asSubclass(IntentService.class), intent).create().get();
                // getDeclaredMethod looks only at the class itself: each IntentService handled
                // here must declare onHandleIntent, or NoSuchMethodException is thrown. The method
                // is protected, so access is opened below.
                Method handler = serviceClass.getDeclaredMethod("onHandleIntent", Intent.class);
                handler.setAccessible(true);
                handler.invoke(service, intent);
                // Destroyed after its one intent, as an IntentService ends when its work is done.
                service.onDestroy();
            } else {
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
            // Idles after each start, so its posts land and any starts they make are handled in
            // this same loop.
            idle();
        }
    }

    /** The text of each row that the list shows. */
    static List<String> rows(Audio73171 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<String>();
        // Counts only rows that have views: rows scrolled out of the list are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }
}
