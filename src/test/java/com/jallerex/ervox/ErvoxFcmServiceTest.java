/*
 * Drives ErvoxFcmService with synthetic pushes and checks what each one leaves behind:
 * notifications in the shadow NotificationManager, intents in the started-service queue, shared
 * preferences and the Linphone account. Each push goes through a newly created service instance,
 * but all of them share the test's application. Notifications and queued starts from earlier
 * pushes in the same test therefore stay visible, and getNextStartedService consumes that queue in
 * order.
 */
package com.jallerex.ervox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alerts.*;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import com.google.firebase.messaging.RemoteMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.Factory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class ErvoxFcmServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final ShadowApplication sa = shadowOf(app);

    /**
     * The general path starts the keep-alive service (urgent for calls); read receipts, app_update
     * without a notification block and antifurto return early; all but the first two send a heartbeat.
     */
    @Test
    public void generalPathStartsServiceAndEarlyReturnsDoNot() throws Exception {
        // The recorder stays open for the whole test, so heartbeats and the version check sent to
        // .example hosts land in b.requests; it stops when the try ends.
        try (Backend b = new Backend()) {
            push(null, "type", "call", "call_id", "k1");
            assertNotNull(shadowOf(nm).getNotification(CallNotifier.INSTANCE.notificationIdFor("k1")));
            Intent svc = sa.getNextStartedService();
            assertEquals(ErvoxForegroundService.class.getName(), svc.getComponent().getClassName());
            assertEquals("START", svc.getAction());
            assertTrue(svc.getBooleanExtra("urgent_reregister", false));
            // A gcm.notification.e key makes the data look like a message with a notification
            // block, which sends app_update down the general path.
            Bundle block = new Bundle();
            block.putString("gcm.notification.e", "1");
            push(block, "type", "app_update");
            // Non-urgent starts must lack the extra altogether, not carry it as false.
            assertFalse(sa.getNextStartedService().hasExtra("urgent_reregister"));

            push(null, "type", "mensagens_lidas", "conv_id", "5");
            push(null, "type", "app_update");
            push(null, "type", "antifurto", "comando", "?");
            // The two earlier starts were already taken from the queue, so null here means none of
            // these three pushes queued a start.
            assertNull(sa.getNextStartedService());
            b.await("/api/v1/app/versao");
            Thread.sleep(1500);
            StringBuilder beats = new StringBuilder();
            // toArray copies the synchronized list in one locked step, so the server thread can
            // keep adding requests while this loop runs.
            for (Backend.Request r : b.requests.toArray(new Backend.Request[0])) {
                // String.valueOf turns a null query into "null", which never matches; the greedy
                // regex keeps only what follows the last _type_, so a query ending in
                // _type_antifurto adds "antifurto ".
                if (String.valueOf(r.query).startsWith("src=fcm_native")) beats.append(r.query.replaceAll(".*_type_", "")).append(' ');
            }
            // The three beats are call, app_update with a block, and antifurto; the trailing space
            // leaves no empty last token after split.
            assertEquals(3, beats.toString().split(" ").length);
            for (String t : new String[] {"call ", "app_update ", "antifurto "}) assertTrue(beats.toString().contains(t));
        }
    }

    /** login_approval shows a notification tagged login_<id> that opens the app; the closing push removes it. */
    @Test
    public void loginApprovalShownThenRemoved() {
        push(null, "type", "login_approval", "approval_id", "77");
        StatusBarNotification sbn = login("77");
        assertEquals("ervox_login_v3", sbn.getNotification().getChannelId());
        Intent open = shadowOf(sbn.getNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("77", open.getStringExtra("approval_id"));
        Bundle withBlock = new Bundle();
        withBlock.putString("gcm.notification.e", "1");
        push(withBlock, "type", "login_approval", "approval_id", "78");
        // With a notification block in the data, the service posts no login_78 notification of its
        // own.
        assertNull(login("78"));
        push(null, "type", "login_approval_closed", "approval_id", "77");
        assertNull(login("77"));
    }

    /** sessao_encerrada removes the login keys, turns registration off and stops the service. */
    @Test
    public void sessionEndLogsOut() {
        SharedPreferences p = app.getSharedPreferences("FlutterSharedPreferences", 0);
        // flutter.tema is not a login key, so it must still be present after the logout.
        p.edit().putString("flutter.auth_token", "t").putString("flutter.sip_pwd", "pw")
                .putString("flutter.tema", "escuro").commit();
        assertTrue(SessionManager.INSTANCE.isLoggedIn(app));
        LinphoneEngine.INSTANCE.register("pbx.acme.example", "4200", "pw", "", 5060, true);
        Account acc = Factory.instance().getLastCore().getDefaultAccount();
        assertTrue(acc.getParams().isRegisterEnabled());
        // Empties the queue so that the first started service read below is the one
        // sessao_encerrada queues.
        sa.clearStartedServices();

        push(null, "type", "sessao_encerrada");
        // Runs the main-looper work the push posted before the logout effects are checked.
        App.idle();
        assertFalse(SessionManager.INSTANCE.isLoggedIn(app));
        assertNull(p.getString("flutter.sip_pwd", null));
        assertEquals("escuro", p.getString("flutter.tema", null));
        assertFalse(acc.getParams().isRegisterEnabled());
        Intent stop = sa.getNextStartedService();
        assertEquals(ErvoxForegroundService.class.getName(), stop.getComponent().getClassName());
        assertEquals("STOP", stop.getAction());
    }

    /**
     * Adds the key/value pairs to the given bundle, which is changed, or to a new one; an odd
     * count of strings throws at kv[i + 1]. onMessageReceived runs on the test thread, and nothing
     * on the main looper is idled.
     */
    private void push(Bundle bundle, String... kv) {
        Bundle data = bundle != null ? bundle : new Bundle();
        for (int i = 0; i < kv.length; i += 2) data.putString(kv[i], kv[i + 1]);
        Robolectric.buildService(ErvoxFcmService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Matches an active notification by its tag login_<id> alone, ignoring the notification id,
     * and returns null when none matches.
     */
    private StatusBarNotification login(String id) {
        for (StatusBarNotification s : nm.getActiveNotifications()) {
            if (("login_" + id).equals(s.getTag())) return s;
        }
        return null;
    }
}
