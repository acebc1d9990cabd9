package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallerex.ervox.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.robolectric.Robolectric;

/** Test-only: starts the app as the launcher does and plays the Dart side of its channels. */
public final class App {
    public static final Runnable PUMP = App::idle;

    private App() {
    }

    public static MainActivity launch() {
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
