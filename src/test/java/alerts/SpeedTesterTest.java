/*
 * Exercises the speed-test channel of a launched MainActivity against a Backend that serves a
 * 100,000-byte body. The tests poll the byte counter through the progresso method and count live
 * transfer threads by scanning stack traces for runTransfer frames.
 */
package alerts;

import static org.junit.Assert.*;

import com.jallerex.ervox.MainActivity;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class SpeedTesterTest {
    private static final String CH = "ervox/velocidade";

    private static long bytes(MainActivity a, long atLeast) throws InterruptedException {
        for (int i = 0; ; i++) {
            // Polls up to 101 times with 50 ms sleeps in between, about 5 s in all, and returns
            // the last count even when it is still short, so the caller's assertion reports the
            // shortfall.
            long n = (Long) ((Map<?, ?>) App.call(a, CH, "progresso", null).value).get("bytes");
            if (n >= atLeast || i == 100) return n;
            Thread.sleep(50);
        }
    }

    private static long workers() {
        // A thread counts once if any frame of its stack is a method named runTransfer, whatever
        // its class.
        return Thread.getAllStackTraces().values().stream().filter(st -> Arrays.stream(st)
                .anyMatch(f -> f.getMethodName().equals("runTransfer"))).count();
    }

    /** Bytes from an https base are counted, download and upload; non-https refused; stop stops. */
    @Test
    public void bytesCounted() throws Exception {
        try (Backend b = new Backend()) {
            b.reply("/garbage.php", 200, new byte[100_000]);
            MainActivity a = App.launch();
            assertEquals(false, App.call(a, CH, "iniciar", Map.of("base", "http://speed.example")).value);
            assertEquals(true, App.call(a, CH, "iniciar", Map.of("base", "https://speed.example", "conexoes", 2)).value);
            // 300,000 bytes means at least three full 100,000-byte replies across the two
            // connections.
            assertTrue(bytes(a, 300_000) >= 300_000);
            assertTrue(b.await("/garbage.php").query.endsWith("&ckSize=100"));
            // Starting again while threads transfer leaves only the new test's threads.
            App.call(a, CH, "iniciar", Map.of("base", "https://speed.example", "conexoes", 2));
            // Waits up to 40 × 50 ms = 2 s for the earlier test's threads to leave runTransfer.
            for (int i = 0; i < 40 && workers() > 2; i++) Thread.sleep(50);
            assertEquals(2, workers());
            assertEquals(true, App.call(a, CH, "parar", null).value);
            Thread.sleep(300);
            // Two reads 300 ms apart, after a 300 ms settle, must match, showing the counter
            // stopped growing.
            long stopped = bytes(a, 0);
            Thread.sleep(300);
            assertEquals(stopped, bytes(a, 0));

            App.call(a, CH, "iniciar", Map.of("base", "https://speed.example", "tipo", "upload", "conexoes", 1));
            assertEquals("POST", b.await("/empty.php").method);
            assertTrue(bytes(a, 1 << 20) >= 1 << 20);
            App.call(a, CH, "parar", null);
        }
    }
}
