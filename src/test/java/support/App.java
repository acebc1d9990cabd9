package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.jallerex.ervox.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;

/** Test-only: starts the app as the launcher does and plays the Dart side of its channels. */
public final class App {
    public static final Runnable PUMP = App::idle;

    private App() {
    }

    /** Like a new process: FileProvider's per-JVM roots are dropped, as each test has new app folders. */
    public static MainActivity launch() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static DartExecutor dart(MainActivity activity) {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Calls a channel method from the Dart side and waits (up to 5 s) for its reply. */
    public static DartExecutor.Reply call(MainActivity activity, String channel, String method, Object args)
            throws InterruptedException {
        return dart(activity).callMethod(channel, method, args).await(5000, PUMP);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
