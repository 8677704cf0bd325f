/*
 * get() keeps one live instance per service class, and bindable() and run() both go through it, so
 * a service the screen binds to is the same object that later receives its started intents. A test
 * calls bindable() for each service before the code under test calls bindService. It calls run()
 * after the screen has started work. run() then drains the started-service queue and idles the
 * loopers between intents.
 */
package com.mivorio.dev628627.app685498;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the app's services under Robolectric as the system would for a screen: bindService
 * connects to a live service, each started intent reaches its service (an IntentService's
 * worker finishes it), AsyncTasks run their background step at once and every media source plays.
 */
public class ServiceRunner {
    /**
     * Each action is registered with the bound service's component, so a bind intent that carries
     * one of these actions and names that component gets this service's binder.
     */
    private static final String[] BIND_ACTIONS = {"com.mivorio.dev628627.app685498.audio.action.START",
            "com.mivorio.dev628627.app685498.audio.action.PLAY", "com.mivorio.dev628627.app685498.AudioCache.action.START"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    /**
     * One counter for all services, so each onStartCommand gets a fresh id: 1, then 2, and so on.
     */
    private int startId;

    public ServiceRunner() {
        // Runnable::run runs an AsyncTask's background step on the thread that calls execute, so
        // its work has finished by the time execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source decodes as one second of audio, as a device with the codecs would.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Creates the service and lets bindService connect to it. Robolectric's default binding answers
     * for one service only, so a bind with one of the app's bind actions reaches the service it names.
     */
    public <T extends Service> T bindable(Class<T> type) {
        T service = get(type);
        ComponentName name = new ComponentName(app, type);
        // onBind is called once, with an empty intent, and that one binder answers every later
        // bind.
        IBinder binder = service.onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        for (String action : BIND_ACTIONS) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
        }
        return service;
    }

    /** The live instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        // Instances are keyed by class name; buildService(...).create() runs onCreate only the
        // first time a class is asked for.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    /** Hands every started intent to its service and runs the main looper, until nothing is left to do. */
    @SuppressWarnings("unchecked")
    public void run() {
        // Idling first lets work already posted to the main looper start its services before the
        // queue is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                // The class comes from the intent's explicit component, so every started intent
                // has to name its service class.
                Service service = get((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    // An IntentService passes each intent to its own worker looper, held in the
                    // framework field mServiceLooper; idling that looper runs onHandleIntent
                    // before the next intent is taken.
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            } catch (ClassNotFoundException e) {
                // An unknown service class fails the test instead of being skipped.
                throw new AssertionError(e);
            }
            // Broadcasts or further starts the service posted are handled here; the loop ends only
            // when a pass leaves no started intent.
            ShadowLooper.idleMainLooper();
        }
    }
}
