/*
 * Drives an incoming SOS push through the FCM service while MainActivity sits stopped in the
 * background, then inspects the windows added through the shadowed WindowManager. Each test opens
 * a Backend, sends an alert with a given id, finds overlay views by tag and checks what the
 * overlay starts or removes. Answering launches MainActivity with the join action. An untouched
 * overlay asks for the app with the open action after a delay, and its close button resolves the
 * alert so that a repeated push for that id shows nothing.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jallerex.ervox.ErvoxFcmService;
import com.jallerex.ervox.MainActivity;
import com.jallerex.ervox.SosManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class SosOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void appInBackground() {
        // Creating, pausing and stopping MainActivity puts the app in the background before each
        // test; overlay drawing is allowed so the alert can add windows.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void alert(String id) {
        Map<String, String> m = new HashMap<>();
        m.put("type", "sos_alerta");
        m.put("alerta_id", id);
        m.put("nome", "Bia");
        // A fresh service instance handles each push, and App.idle is called afterwards, before
        // callers inspect the windows.
        Robolectric.buildService(ErvoxFcmService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(m).build());
        App.idle();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private View overlay(String tag) {
        // Searches every added window root for the tag and returns the first match; null means no
        // window carries it, which the tests read as the overlay being gone.
        for (View w : windows()) if (w.findViewWithTag(tag) != null) return w.findViewWithTag(tag);
        return null;
    }

    @Test
    public void answerOpensAppWithJoinAction() throws Exception {
        try (Backend b = new Backend()) {
            alert("o1");
            assertEquals("Bia", ((TextView) overlay("sos_tela_nome")).getText().toString());
            overlay("sos_tela_atender").performClick();
            assertNull(overlay("sos_tela_nome"));
            assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(SosManager.INSTANCE.getJoinAction(), open.getAction());
            assertEquals("o1", open.getStringExtra("sos_alerta_id"));
            assertEquals("Bia", open.getStringExtra("sos_nome"));
        }
    }

    @Test
    public void overlayAsksForTheAppAndCloseResolvesTheAlert() throws Exception {
        try (Backend b = new Backend()) {
            alert("o2");
            assertNotNull(overlay("sos_tela_nome"));
            // 700 ms of main-looper time pass with no touch, after which the overlay has started
            // MainActivity with the open action.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(SosManager.INSTANCE.getOpenAction(), open.getAction());
            assertEquals("o2", open.getStringExtra("sos_alerta_id"));

            View root = overlay("sos_tela_nome").getRootView();
            View close = null;
            // Keeps the last touchable TextView labelled Fechar; if none matches, close stays null
            // and the click below throws, failing the test.
            for (View v : root.getTouchables()) if (v instanceof TextView && "Fechar".equals(((TextView) v).getText().toString())) close = v;
            close.performClick();
            App.idle();
            assertNull(overlay("sos_tela_nome"));
            assertNull(shadowOf(app.getSystemService(NotificationManager.class))
                    .getNotification(SosManager.INSTANCE.notificationId("o2")));
            alert("o2");
            assertNull(overlay("sos_tela_nome")); // resolved: no new overlay
        }
    }
}
