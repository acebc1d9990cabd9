/*
 * Tests that CrashWatchdog reports to the backend in two cases. An uncaught exception becomes a
 * "fechou" report that is sent before the previous default handler runs, and a stalled main looper
 * becomes a single "travou" report. Reports are found among Backend's recorded requests as those
 * whose decoded query starts with src=falha and contains a given word.
 */
package alerts;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import support.App;
import support.Backend;

/** CrashWatchdog as ErvoxApplication installs it at start. */
@RunWith(RobolectricTestRunner.class)
public class CrashWatchdogTest {
    private static List<String> reports(Backend b, String word) {
        List<String> out = new ArrayList<>();
        // Locked on the list itself because requests can be added while it is being read.
        synchronized (b.requests) {
            for (Backend.Request r : b.requests) {
                // String.valueOf turns a request without a query into "null", which fails the
                // prefix check instead of throwing.
                String q = URLDecoder.decode(String.valueOf(r.query), java.nio.charset.StandardCharsets.UTF_8);
                if (q.startsWith("src=falha") && q.contains(word)) out.add(q);
            }
        }
        return out;
    }

    @Test
    public void crashIsReportedThenPassedToThePreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Integer> reportsWhenPassed = new ArrayList<>();
        try (Backend b = new Backend()) {
            // The previous handler records how many reports already exist when it is called. A
            // single 1 therefore shows the report was sent before the exception was passed on.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> reportsWhenPassed.add(reports(b, "fechou").size()));
            // The app installed it once per sandbox already; install again over this "previous" handler.
            Field installed = CrashWatchdog.class.getDeclaredField("installed");
            installed.setAccessible(true);
            // Clearing the static flag lets install() run again and chain over the lambda set just
            // above.
            installed.setBoolean(null, false);
            CrashWatchdog.INSTANCE.install();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("boom"));
            assertEquals(List.of(1), reportsWhenPassed);
            assertEquals(1, reports(b, "fechou IllegalStateException: boom em ").size());
        } finally {
            // Restores the real default handler so later tests do not run with these handlers.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void mainThreadStallIsReportedOnce() throws Exception {
        try (Backend b = new Backend()) {
            // Let the watchdog's heartbeat run on the main looper for one full round.
            for (int i = 0; i < 60; i++) { App.idle(); Thread.sleep(100); }
            // Then the main looper stops running while time goes on (5 s per 5 s round, not a sleep).
            int waited = 0;
            // Up to 30 one-second steps of both fake and real time, stopping at the first stall
            // report.
            while (reports(b, "travou").isEmpty() && waited++ < 30) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                Thread.sleep(1000);
            }
            // Six more seconds pass with the looper still stopped, showing the stall is not
            // reported a second time.
            for (int i = 0; i < 6; i++, Thread.sleep(1000)) ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            assertEquals(reports(b, "travou").toString(), 1, reports(b, "travou").size());
        }
    }
}
