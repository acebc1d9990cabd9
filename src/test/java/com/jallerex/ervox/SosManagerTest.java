/*
 * Follows SosManager through pushes and ervox/sos channel calls. It covers alerts that ring and
 * are answered or ended, the windows that drop repeated alerts, position tracking through
 * SosChamadaService, and the audio-state heartbeat. Pushes go through a new ErvoxFcmService and
 * then idle the main looper. Windows are crossed by moving the main looper's clock with later
 * instead of sleeping.
 */
package com.jallerex.ervox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugin.common.MethodCall;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class SosManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Unlike the push in ErvoxFcmServiceTest, this one builds the message with
     * RemoteMessage.Builder and idles the main looper afterwards, so posted work has run when it
     * returns; an odd count of strings throws.
     */
    static void push(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        Robolectric.buildService(ErvoxFcmService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(m).build());
        App.idle();
    }

    /**
     * Returns null while no notification with SosManager's id for this alert is active.
     */
    private Notification alert(String id) {
        return shadowOf(nm).getNotification(SosManager.INSTANCE.notificationId(id));
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /**
     * Moves the main looper's clock forward by d and runs what falls due, so minute-long windows
     * pass at once.
     */
    private static void later(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    @Test
    public void alertPushRingsTapHandsDataToFlutterAndEndClosesIt() throws Exception {
        try (Backend b = new Backend()) {
            // Built through the controller rather than App.launch, so that newIntent can deliver
            // the answer intent later.
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity a = c.get();
            push("type", "sos_alerta", "alerta_id", "a1", "nome", "Ana", "lat", "-23.5");
            Notification n = alert("a1");
            assertNotNull(n);
            assertEquals("ervox_sos_alerta_v2", n.getChannelId());
            // The alert must repeat its sound, carry a full-screen intent and vibrate.
            assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
            assertNotNull(n.fullScreenIntent);
            assertTrue(vibrating());

            // The answer button, delivered to the activity on top.
            c.newIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
            // The first call the Dart side receives on ervox/sos after the tap is pendente, and
            // answering also stops the vibration.
            assertEquals("pendente", App.dart(a).awaitReceived("ervox/sos", 1, 2000, App.PUMP).get(0).method);
            assertFalse(vibrating());
            // pendente hands the stored data over once; asked again, it returns null.
            Map<?, ?> data = (Map<?, ?>) App.call(a, "ervox/sos", "pendente", null).value;
            assertEquals("entrar", data.get("acao"));
            assertEquals("a1", data.get("alerta_id"));
            assertEquals("Ana", data.get("nome"));
            assertEquals("-23.5", data.get("lat"));
            assertNull(App.call(a, "ervox/sos", "pendente", null).value);

            push("type", "sos_alerta_fim", "alerta_id", "a1");
            assertNull(alert("a1"));
            // The end push reaches the Dart side as a second call, fim, carrying the alert id.
            MethodCall fim = App.dart(a).awaitReceived("ervox/sos", 2, 2000, App.PUMP).get(1);
            assertEquals("fim", fim.method);
            assertEquals("a1", ((Map<?, ?>) fim.arguments).get("alerta_id"));
        }
    }

    @Test
    public void duplicateAndResolvedWindows() throws Exception {
        try (Backend b = new Backend()) {
            MainActivity a = App.launch();
            Map<String, String> args = new HashMap<>();
            args.put("alerta_id", "w1");
            App.call(a, "ervox/sos", "mostrar", args);
            // Polls up to 100 times 20 ms, two seconds in all, because the notification need not
            // be posted by the time the call returns.
            for (int i = 0; i < 100 && alert("w1") == null; i++) Thread.sleep(20);
            assertNotNull(alert("w1"));

            // Removes the notification but not what SosManager keeps about w1, so the next pushes
            // test its window alone.
            nm.cancelAll();
            later(Duration.ofSeconds(119));
            push("type", "sos_alerta", "alerta_id", "w1");
            assertNull(alert("w1")); // same alert within 2 min: dropped
            // 119 s plus 2 s is 121 s since w1 was accepted, past the 120 s window, so it rings.
            later(Duration.ofSeconds(2));
            push("type", "sos_alerta", "alerta_id", "w1");
            assertNotNull(alert("w1")); // 2 min after the accepted one: rings again

            // cancelar resolves w1, and the 30-minute window counts from here: after 29 min the
            // alert is dropped, and after 29 + 2 = 31 min it rings.
            App.call(a, "ervox/sos", "cancelar", args);
            App.idle();
            assertNull(alert("w1"));
            assertFalse(vibrating());
            later(Duration.ofMinutes(29));
            push("type", "sos_alerta", "alerta_id", "w1");
            assertNull(alert("w1")); // resolved within 30 min: dropped
            later(Duration.ofMinutes(2));
            push("type", "sos_alerta", "alerta_id", "w1");
            assertNotNull(alert("w1"));
        }
    }

    @Test
    public void trackingStartsServicePostsPositionsAndStopsOn404() throws Exception {
        try (Backend b = new Backend()) {
            // Only paths starting with t1's position path get 404; every other path gets the
            // default 200 with an empty body.
            b.reply("/api/v1/sos/alerta/t1/posicao", 404, "");
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                    .putString("flutter.auth_token", "tok").commit();
            MainActivity a = App.launch();
            Map<String, String> args = new HashMap<>();
            assertEquals(false, App.call(a, "ervox/sos", "iniciar", args).value);

            args.put("alerta_id", "t0");
            assertEquals(true, App.call(a, "ervox/sos", "iniciar", args).value);
            // Robolectric only queues the start, so the service is built here from the queued
            // intent to check that it goes foreground.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(SosChamadaService.class.getName(), started.getComponent().getClassName());
            SosChamadaService s = Robolectric.buildService(SosChamadaService.class, started).create().startCommand(0, 1).get();
            assertNotNull(shadowOf(s).getLastForegroundNotification());
            // parar ends tracking and queues a stop for SosChamadaService.
            App.call(a, "ervox/sos", "parar", null);
            assertEquals(false, App.call(a, "ervox/sos", "rastreando", null).value);
            assertEquals(SosChamadaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

            args.put("alerta_id", "t1");
            App.call(a, "ervox/sos", "iniciar", args);
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(-23.5);
            loc.setLongitude(-46.6);
            loc.setAccuracy(12f);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
            // After the simulated fix, 15 s of main-looper time pass before a position POST must
            // reach the recorder.
            later(Duration.ofSeconds(15));
            Backend.Request r = b.await("/api/v1/sos/alerta/t1/posicao");
            assertEquals("POST", r.method);
            // host is the original https host, which Backend's handler passes on in X-Test-Host.
            assertEquals("sos-api.example", r.host);
            assertTrue(r.body, r.body.contains("\"lat\":-23.5") && r.body.contains("\"lng\":-46.6"));
            // The 404 answer ends tracking; this polls up to 100 rounds, idling each time, since
            // the answer comes back over a real socket.
            for (int i = 0; i < 100 && SosManager.INSTANCE.isTracking(); i++) { Thread.sleep(20); App.idle(); }
            assertEquals(false, App.call(a, "ervox/sos", "rastreando", null).value);
            assertEquals(SosChamadaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

            // A 404 for an alert already replaced leaves the new alert tracked.
            b.requests.clear();
            App.call(a, "ervox/sos", "iniciar", args);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
            later(Duration.ofSeconds(15));
            b.await("/api/v1/sos/alerta/t1/posicao");
            // t2 replaces t1 while t1's 404 is still to be handled; about 400 ms of sleeping and
            // idling lets that answer arrive.
            SosManager.INSTANCE.startTracking(app, "t2");
            for (int i = 0; i < 20; i++) { Thread.sleep(20); App.idle(); }
            assertEquals(true, App.call(a, "ervox/sos", "rastreando", null).value);
            App.call(a, "ervox/sos", "parar", null);
        }
    }

    @Test
    public void audioStateIsReportedAndSdkAnswered() throws Exception {
        try (Backend b = new Backend()) {
            MainActivity a = App.launch();
            Map<String, String> args = new HashMap<>();
            args.put("onde", "teste");
            App.call(a, "ervox/sos", "estado_audio", args);
            String found = null;
            for (int i = 0; i < 100 && found == null; i++) {
                Thread.sleep(20);
                // Iterating a synchronized list needs its lock, because the server thread adds to
                // it.
                synchronized (b.requests) {
                    for (Backend.Request r : b.requests) {
                        // The query is URL-decoded so that the space and = in the message can be
                        // matched as plain text.
                        String q = r.query == null ? "" : URLDecoder.decode(r.query, "UTF-8");
                        if (q.contains("msg=audio_estado onde=teste")) found = r.path + "?" + q;
                    }
                }
            }
            assertNotNull(found);
            // The report goes to the heartbeat path with src=sos first and carries sdk=35, the
            // same value the sdk method returns below.
            assertTrue(found, found.startsWith("/api/v1/debug/heartbeat?src=sos&") && found.contains("sdk=35"));
            assertEquals(35, App.call(a, "ervox/sos", "sdk", null).value);
        }
    }
}
