/*
 * Puts the app into a known state before each Robolectric test and then acts as the host that runs
 * its services. The constructor clears static singletons, fixes how AsyncTasks run and how long
 * media lasts, creates the two long-lived services and registers them for binding. Tests then
 * drive the screen through open(), row() and chooseFromRowMenu(), and call settle() after every
 * action. settle() drains the main looper and passes each started intent to deliver(). deliver()
 * routes the intent to the audio or cache service, or to an intent service that is created on
 * first use and runs its work at once. Construct a Host before opening any activity, so that binds
 * made while the screen opens find the services.
 */
package com.Wellano.newsongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts and binds, and
 * tells the media player how long the songs are. Intent services handle each intent on the calling
 * thread, and background tasks run in line, so a test sees every result after settle().
 */
final class Host
{
    /**
     * Every media source reports this length in milliseconds. A track therefore shows as "0:03",
     * and PlaybackTest.complete() waits just past it.
     */
    static final int SONG_DURATION = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as controllers so that tests reach the live instance through get(). Both are created in
     * the constructor, and this class never destroys them.
     */
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /**
     * One instance per class for the life of this Host, created on the first intent by service().
     * Any state such a service keeps stays between the intents of a test.
     */
    private final Map<Class<?>, Service> intentServices = new HashMap<>();
    /**
     * One counter shared by every service this Host delivers to. It rises by one before each
     * delivery, so the first start id is 1.
     */
    private int startId;

    Host()
    {
        // Each test is a fresh start of the app's process.
        reset(AudioCacheService.class, "caches");
        reset(AudioService.class, "instance");
        reset(LocalBroadcastManager.class, "mInstance");
        // Also drops the manager's current playlist, so no list carries over from an earlier test.
        Audio541217_PlaylistManager.setCurrentPlaylist(null);
        // With Runnable::run as the executor, each task's background work runs on the calling
        // thread as soon as it is executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Storage is mounted by default. RingtoneTest unmounts it to test the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets the same duration and zero preparation delay, whatever its URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_DURATION, 0));

        // Only create() runs here. Start commands arrive later, one intent at a time, through
        // deliver().
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Both audio actions connect to the same AudioService instance. The cache service has its
        // own START action.
        bindable("com.Wellano.newsongs.audio.action.START", audio.get());
        bindable("com.Wellano.newsongs.audio.action.PLAY", audio.get());
        bindable("com.Wellano.newsongs.AudioCache.action.START", cache.get());
    }

    /**
     * Sets a static field to null. A missing or renamed field becomes an AssertionError, so setup
     * fails instead of letting state leak into the next test.
     */
    private static void reset(Class<?> type, String field)
    {
        try
        {
            java.lang.reflect.Field value = type.getDeclaredField(field);
            value.setAccessible(true);
            // The receiver is null because the field is static.
            value.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the screen as the launcher does and lets it settle.
     */
    Audio541217 open()
    {
        // setup() takes the activity through create, start and resume. settle() then delivers any
        // services started during that, so the list is final when this returns.
        Audio541217 activity = Robolectric.buildActivity(Audio541217.class).setup().get();
        settle();
        return activity;
    }

    static List<String> titles(Audio541217 activity)
    {
        // Reads the playlist straight from the adapter, in the order of its indices rather than
        // what is on screen.
        Playlist playlist = ((PlaylistAdapter) list(activity).getAdapter()).playlist;
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.getCount(); i++)
            titles.add(playlist.getItem(i).title);
        return titles;
    }

    static String text(Audio541217 activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Audio541217 activity)
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /**
     * The list row at a position, laid out on the screen.
     */
    static View row(Audio541217 activity, int position)
    {
        RecyclerView list = list(activity);
        // Without a measure and layout pass the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null. A row outside the 2000 px height would
        // also have no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens a row's context menu, as a long press does, and picks the entry of an action group.
     */
    static boolean chooseFromRowMenu(Audio541217 activity, int position, int group)
    {
        // Builds the menu that a long press would fill. It picks the first item in the given group
        // and returns the activity's own result for the selection.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
                return activity.onContextItemSelected(item);
        }
        throw new AssertionError("No entry of group " + group);
    }

    /**
     * Makes bindService with this action connect to the service.
     */
    private void bindable(String action, Service service)
    {
        ComponentName name = new ComponentName(app, service.getClass());
        // Every bind with this intent gets the binder that onBind returns for a null intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(action).setComponent(name), name, service.onBind(null));
    }

    /**
     * Starts the stubs/ media server on the port the sample list names, unless it runs already.
     */
    static void startMediaServer()
    {
        try
        {
            // A class in the unnamed package can't be imported from a named package, so it is
            // reached by reflection. It serves the assets folder on port 8000.
            Class.forName("MediaServer").getMethod("start", int.class, File.class)
                .invoke(null, 8000, new File("src/main/assets"));
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // A BindException means the port is already taken, which is read as the server already
            // running from an earlier test in this JVM. Any other failure fails the test.
            if (!(e.getCause() instanceof BindException))
                throw new AssertionError(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers every started intent to its service and runs the main looper until nothing is left.
     */
    void settle()
    {
        // The first idle runs work that the last action posted, which may start services. Each
        // delivery can post and start more work, so the loop idles again until no started intent
        // is left. getNextStartedService takes each intent off the queue.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void deliver(Intent intent)
    {
        String name = intent.getComponent().getClassName();
        startId++;

        // Matches on the component's class name. Intents without a component would throw here.
        if (name.equals(AudioService.class.getName()))
            audio.get().onStartCommand(intent, 0, startId);
        else if (name.equals(AudioCacheService.class.getName()))
            cache.get().onStartCommand(intent, 0, startId);
        else
        {
            Service service = service(name);
            String action = intent.getAction();
            // Intents whose action ends in ".CANCEL" go through onStartCommand, as a real start
            // would. Every other intent for an intent service is handled at once on this thread.
            if (action != null && action.endsWith(".CANCEL"))
                service.onStartCommand(intent, 0, startId);
            else
                handle(service, intent);
        }
    }

    /**
     * The running instance of an intent service, created on its first intent.
     */
    Service service(String className)
    {
        try
        {
            Class<?> type = Class.forName(className);
            Service service = intentServices.get(type);
            if (service == null)
            {
                // create() runs the service's onCreate before its first intent. asSubclass throws
                // if the class is not a Service.
                service = (Service) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                intentServices.put(type, service);
            }
            return service;
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static void handle(Service service, Intent intent)
    {
        try
        {
            // The method is looked up on IntentService, but invoke dispatches to the subclass's
            // override.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            // Unwraps the cause so that the failure shows the service's own exception.
            throw new AssertionError(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }
}
