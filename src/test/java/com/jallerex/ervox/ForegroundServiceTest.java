/*
 * Follows ErvoxForegroundService from boot to stop. The START intent queued by the boot broadcast
 * is reused to build a ServiceController. That controller then runs onStartCommand with changed
 * copies of the intent and rising start ids, checking the foreground notification, the account's
 * registration state and whether the service stopped itself.
 */
package com.jallerex.ervox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alerts.LinphoneEngine;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.*;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import support.App;

@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Boot starts the service; START goes foreground on ervox_keepalive, urgent re-registers; STOP ends it. */
    @Test
    public void bootStartsKeepAliveThatReRegistersAndStops() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idles so that the boot broadcast's receiver has run before the started-service queue is
        // read.
        App.idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ErvoxForegroundService.class.getName(), start.getComponent().getClassName());
        assertEquals("START", start.getAction());

        // A saved auth token keeps START from stopping the service, unlike in stopsWhenLoggedOut.
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.auth_token", "t").commit();
        Core core = Factory.instance().getLastCore();
        core.iterate(); // events an earlier test left queued when its looper was reset
        LinphoneEngine.INSTANCE.register("pbx.acme.example", "4300", "pw", "", 5060, true);
        Account acc = core.getDefaultAccount();
        App.idle();
        // Settles the registration as successful, so the account starts from Ok before the urgent
        // start is sent.
        core.remoteSettleRegistration(acc, true, "ok");
        ServiceController<ErvoxForegroundService> c =
                Robolectric.buildService(ErvoxForegroundService.class, start).create().startCommand(0, 1);
        ShadowService s = shadowOf(c.get());
        Notification n = s.getLastForegroundNotification();
        assertEquals("ervox_keepalive", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        App.idle();
        assertEquals(RegistrationState.Ok, acc.getState());
        // The same START with urgent_reregister moves an Ok account back to Progress, which means
        // a fresh registration.
        c.withIntent(new Intent(start).putExtra("urgent_reregister", true)).startCommand(0, 2);
        App.idle();
        assertEquals(RegistrationState.Progress, acc.getState());

        // Checked first, so the self-stop seen later comes from STOP alone.
        assertFalse(s.isStoppedBySelf());
        c.withIntent(new Intent(start).setAction("STOP")).startCommand(0, 3);
        assertTrue(s.isForegroundStopped());
        assertTrue(s.isStoppedBySelf());
    }

    /** With no login saved, START leaves the foreground and stops. */
    @Test
    public void stopsWhenLoggedOut() {
        // No auth token is written in this test, so the sandbox's preferences hold no login.
        Intent start = new Intent(app, ErvoxForegroundService.class).setAction("START");
        ShadowService s = shadowOf(Robolectric.buildService(ErvoxForegroundService.class, start)
                .create().startCommand(0, 1).get());
        assertTrue(s.isForegroundStopped());
        assertTrue(s.isStoppedBySelf());
    }
}
