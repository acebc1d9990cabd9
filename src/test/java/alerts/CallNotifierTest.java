/*
 * Tests CallNotifier's ringing notifications, which come from two sources: the ervox/direct_call
 * channel and FCM data pushes through ErvoxFcmService. A Backend records HTTP requests, so the
 * tests can check that ringing and reject reach the server with the call id. Notifications are
 * looked up by the id CallNotifier derives from each call id.
 */
package alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.provider.Settings;
import com.google.firebase.messaging.RemoteMessage;
import com.jallerex.ervox.ErvoxFcmService;
import com.jallerex.ervox.MainActivity;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class CallNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private Notification shown(String callId) {
        // Uses CallNotifier's own id mapping, so the lookup finds exactly what it posted for that
        // call id.
        return shadowOf(nm).getNotification(CallNotifier.INSTANCE.notificationIdFor(callId));
    }

    private void push(String type, String callId) {
        // A new service for each push, carrying only "type" and "call_id". App.idle() then runs
        // the work it queued on the main looper.
        Robolectric.buildService(ErvoxFcmService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("x").setData(Map.of("type", type, "call_id", callId)).build());
        App.idle();
    }

    /** Dart `show` rings with decline/accept; accept hands the id once; decline posts reject. */
    @Test
    public void directCall() throws Exception {
        try (Backend b = new Backend()) {
            MainActivity a = App.launch();
            ShadowSettings.setCanDrawOverlays(true);
            App.call(a, "ervox/direct_call", "show", Map.of("call_id", "j11-a", "caller_name", "Ana", "video", "true"));
            // show posts asynchronously, so this polls up to 100 times at 50 ms, about 5 s, before
            // reading the notification.
            for (int i = 0; i < 100 && shown("j11-a") == null; i++) { Thread.sleep(50); App.idle(); }
            Notification n = shown("j11-a");
            assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Recusar Atender", n.actions[0].title + " " + n.actions[1].title);
            // FLAG_INSISTENT makes the notification sound repeat until it is answered or
            // cancelled.
            assertNotEquals(0, n.flags & Notification.FLAG_INSISTENT);
            // Waits until the backend has received the ringing report for this call.
            assertEquals("{\"call_id\":\"j11-a\"}", b.await("/api/v1/voip/tocando").body);
            // full-screen intents refused here; with overlay allowed it opens directly
            assertEquals(false, App.call(a, "ervox/direct_call", "telaCheiaPermitida", null).value);
            // With overlays allowed, show also starts an activity with the open action and the
            // call id.
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(CallNotifier.INSTANCE.openAction(), open.getAction());
            assertEquals("j11-a", open.getStringExtra("call_id"));

            ActivityController<MainActivity> accepted =
                    Robolectric.buildActivity(MainActivity.class, shadowOf(n.actions[1].actionIntent).getSavedIntent()).setup();
            assertNull(shown("j11-a"));
            // The first takeAccepted hands the id over; the next one after recreation returns
            // null.
            assertEquals("j11-a", App.call(a, "ervox/direct_call", "takeAccepted", null).value);
            accepted.recreate(); // a rotation does not hand the launch intent on again
            assertNull(App.call(a, "ervox/direct_call", "takeAccepted", null).value);

            push("call", "j11-b");
            // actions[0] is decline; firing it cancels the notification and posts the reject
            // request.
            shown("j11-b").actions[0].actionIntent.send();
            App.idle();
            assertEquals("{\"call_id\":\"j11-b\"}", b.await("/api/v1/voip/reject").body);
            assertNull(shown("j11-b"));

            App.call(a, "ervox/direct_call", "abrirAjusteTelaCheia", null);
            // abrirAjusteTelaCheia opens the system screen for full-screen intent permission.
            assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).getNextStartedActivity().getAction());
        }
    }

    /** Repeats within 45 s of the kept first notice dropped; cancel resets; ids in 20480..24575. */
    @Test
    public void repeatWindowAndIds() throws Exception {
        try (Backend b = new Backend()) {
            push("call", "j11-r");
            assertTrue(CallNotifier.INSTANCE.hasActiveCallNotification(app));
            // Cancelling the notification does not reset the repeat window; only call_cancel does.
            nm.cancelAll();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            push("call", "j11-r");
            // 30 s after the first notice falls inside the 45 s window, so nothing is shown. After
            // 16 s more, 46 s in total, it shows again.
            assertNull(shown("j11-r"));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
            push("call", "j11-r");
            assertNotNull(shown("j11-r"));

            push("call_cancel", "j11-r");
            assertFalse(CallNotifier.INSTANCE.hasActiveCallNotification(app));
            push("call", "j11-r");
            assertNotNull(shown("j11-r"));
            push("call", "pabx-9");
            // A call id starting with "pabx-" posts nothing.
            assertNull(shown("pabx-9"));
            // "polygenelubricants" hashes to Integer.MIN_VALUE
            assertEquals(20480, CallNotifier.INSTANCE.notificationIdFor("polygenelubricants"));
        }
    }
}
