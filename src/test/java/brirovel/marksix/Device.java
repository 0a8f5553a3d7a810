/*
 * Helpers shared by the Robolectric tests. startProviders resets library singletons and recreates
 * the manifest's providers, and runs in each @Before before an activity is built. runUntil
 * advances the paused main looper while real threads run. prefs opens the same file the app uses.
 */
package brirovel.marksix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

/** Does the device's part that Robolectric leaves out, and lets background work finish. */
public final class Device {
    /**
     * Creates the manifest's content providers, highest initOrder first, as a device does at
     * process start. Robolectric keeps the libraries' singletons from one test to the next, where a
     * device starts a new process: androidx.startup and WorkManager, with its constraint trackers
     * (which would keep an earlier test's network state), are cleared first.
     */
    public static void startProviders() throws Exception {
        for (String field : new String[]{"androidx.startup.AppInitializer.sInstance",
                "androidx.work.impl.WorkManagerImpl.sDelegatedInstance", "androidx.work.impl.WorkManagerImpl.sDefaultInstance",
                "androidx.work.impl.constraints.trackers.Trackers.sInstance"}) {
            // Each entry is a class name and a field name joined at the last dot, for example
            // androidx.startup.AppInitializer and sInstance.
            Field singleton = Class.forName(field.substring(0, field.lastIndexOf('.')))
                    .getDeclaredField(field.substring(field.lastIndexOf('.') + 1));
            singleton.setAccessible(true);
            // Setting a static field needs no instance, hence the null target.
            singleton.set(null, null);
        }
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Negating initOrder sorts the highest first, and Arrays.sort on objects is stable, so
        // providers with equal order keep their manifest order.
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> -p.initOrder));
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
    }

    /** Runs the main looper, while background threads work, until done holds (10 s at most). */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At least three rounds run even when done already holds, giving posted work a chance to
        // run. Example: if done is true at once, the loop costs 300 ms of sleep and 300 ms of
        // looper time before the final second.
        for (int i = 0; i < 100 && (i < 3 || !done.getAsBoolean()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The closing second lets main-thread work that falls due just after done turns true run
        // as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MARKSIXWIDGET_Prefs", Context.MODE_PRIVATE);
    }
}
