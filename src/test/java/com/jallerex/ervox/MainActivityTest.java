/*
 * Checks MainActivity as its Dart side would see it. App.call sends one method call per channel
 * through the FlutterEngine made at create and waits for the Reply. The lifecycle test reads
 * private static flags of other classes through reflection to see what resume and pause set.
 */
package com.jallerex.ervox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alerts.*;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationCompat;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;
import java.lang.reflect.Field;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import support.App;
import support.Backend;

/** The accept and SOS intents and CallBlocker's results through this activity are in their jobs' tests. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Launched as the launcher does, every channel answers the Dart side. */
    @Test
    public void everyChannelAnswers() throws Exception {
        MainActivity a = App.launch();
        // Each entry is a channel suffix and a method name separated by one space.
        String[] calls = {"linphone isRegistered", "sos sdk", "direct_call telaCheiaPermitida", "sms parar",
                "velocidade progresso", "location status", "bloqueio status", "pasta_musicas precisaPermissao",
                "sons defaultSoundSettings", "atualizacao getDownloadStatus", "xiaomi isMiui",
                "despertar cancelWakeNotification"};
        for (String c : calls) {
            String[] cm = c.split(" ");
            // Every call gets the same immutable args map, whatever the method expects.
            Reply r = App.call(a, "ervox/" + cm[0], cm[1], Map.of("versionCode", 1));
            assertFalse(c, r.notImplemented);
            // errorCode must be null; errorMessage only serves as the failure message.
            assertNull(r.errorMessage, r.errorCode);
        }
        // There is no result to check here: listening on the event channel must simply not throw.
        App.dart(a).listen("ervox/linphone_events", null);
        // An unknown method reports notImplemented, so the checks above do tell answered calls
        // from unanswered ones.
        assertTrue(App.call(a, "ervox/sons", "nada", null).notImplemented);
    }

    /** Resume sets the foreground flags and clears stale notifications; pause clears the flags. */
    @Test
    public void resumePauseAndLocationResult() throws Exception {
        try (Backend b = new Backend()) {
            Context ctx = RuntimeEnvironment.getApplication();
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // A leftover notification tagged conv_3 that setup must remove.
            nm.notify("conv_3", 5, new NotificationCompat.Builder(ctx, "x").setSmallIcon(ResourceIds.notificationIcon).build());
            // setup runs create, start and resume, so the resume effects must already hold on the
            // next lines.
            ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(shadowOf(nm).getNotification("conv_3", 5));
            assertFlags(true);
            // The location settings dialog's result answers the waiting `ativar`.
            Reply loc = new Reply();
            field(LocationChannel.class, "pendingResult").set(null, loc);
            ctl.get().onActivityResult(7301, Activity.RESULT_OK, null);
            assertTrue(loc.isDone());
            ctl.pause();
            assertFlags(false);
        }
    }

    /**
     * All three flags must equal resumed: true after resume and false after pause.
     */
    private static void assertFlags(boolean resumed) throws Exception {
        assertEquals(resumed, LoginApprovalHandler.INSTANCE.isUiReady());
        assertEquals(resumed, field(SosOverlay.class, "suppressed").get(null));
        assertEquals(resumed, field(UpdateInstaller.class, "inForeground").get(null));
    }

    /**
     * getDeclaredField finds only fields declared on c itself; private ones become readable once
     * made accessible.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
