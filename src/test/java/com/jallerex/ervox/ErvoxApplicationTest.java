/*
 * Checks the start-up work of the Robolectric-created ErvoxApplication: the notification channels
 * it creates and the migration of settings from older channel ids. It also checks SIP account
 * registration from the Flutter prefs cache, including the Direct Boot wait for USER_UNLOCKED
 * before the account and the screen-off receiver appear. onCreate is called again by hand on the
 * same instance after each pref change.
 */
package com.jallerex.ervox;

import static android.app.NotificationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alerts.UpdateInstaller;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserManager;
import android.provider.Settings;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.*;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import support.App;

@RunWith(RobolectricTestRunner.class)
public class ErvoxApplicationTest {
    private final ErvoxApplication app = (ErvoxApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /** The manifest's app made the five channels; an older install's settings carry over, legacy ids go. */
    @Test
    public void channelsExistAndLegacyOnesAreMigrated() {
        for (String id : new String[] {"ervox_msg3_v1", "ervox_aviso5_v1", "ervox_geral4_v1",
                "ervox_atualizacao_v3", "ervox_login_v3"}) {
            // The id doubles as the assertion message, so a failure names the channel.
            assertEquals(id, IMPORTANCE_HIGH, nm.getNotificationChannel(id).getImportance());
        }
        assertTrue(nm.getNotificationChannel("ervox_msg3_v1").getSound().toString().endsWith("/raw/ervox_som"));
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, nm.getNotificationChannel("ervox_login_v3").getSound());

        // A device where only an older version ran: the first legacy id of a list that exists wins.
        ShadowNotificationManager.reset();
        // With all channels cleared, only the legacy ones made here exist for
        // createNotificationChannels to find.
        NotificationChannel quiet = new NotificationChannel("ervox_msg_alto_v1", "a", IMPORTANCE_LOW);
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        nm.createNotificationChannel(quiet);
        for (String id : new String[] {"ervox_msg_v1", "ervox_aviso_v1", "ervox_geral_v1", "ervox_messages"}) {
            nm.createNotificationChannel(new NotificationChannel(id, id, IMPORTANCE_DEFAULT));
        }
        app.createNotificationChannels();
        NotificationChannel msg = nm.getNotificationChannel("ervox_msg3_v1");
        // The quiet legacy channel's low importance, missing sound and lack of vibration carry
        // over to the current message channel.
        assertEquals(IMPORTANCE_LOW, msg.getImportance());
        assertNull(msg.getSound());
        assertFalse(msg.shouldVibrate());
        NotificationChannel aviso = nm.getNotificationChannel("ervox_aviso5_v1");
        // The aviso channel takes the legacy default importance but still plays the app's own raw
        // tone.
        assertEquals(IMPORTANCE_DEFAULT, aviso.getImportance());
        assertTrue(aviso.getSound().toString().endsWith("/raw/ervox_som"));
        for (String gone : new String[] {"ervox_msg_alto_v1", "ervox_msg_v1", "ervox_aviso_v1", "ervox_geral_v1",
                "ervox_messages"}) {
            // Every legacy id is deleted after migration.
            assertNull(gone, nm.getNotificationChannel(gone));
        }
    }

    /** SIP registers from the cached flutter.sip_* prefs at start; in Direct Boot only after USER_UNLOCKED. */
    @Test
    public void sipPreRegistersFromCacheAndWaitsForUnlock() throws Exception {
        SharedPreferences p = app.getSharedPreferences("FlutterSharedPreferences", 0);
        // An empty password is stored, so the first start finds a number but nothing to register
        // it with.
        p.edit().putString("flutter.sip_ramal", "4100").putString("flutter.sip_pwd", "").commit();
        app.onCreate();
        assertNull(account("4100")); // no password: skipped

        p.edit().putString("flutter.sip_pwd", "pw").putString("flutter.sip_display", "Ana")
                .putString("flutter.sip_domain", "pbx.acme.example").commit();
        app.onCreate();
        Address id = account("4100").getParams().getIdentityAddress();
        assertEquals("pbx.acme.example", id.getDomain());
        assertEquals("Ana", id.getDisplayName());

        p.edit().putString("flutter.sip_ramal", "4101").commit();
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        Field watching = UpdateInstaller.class.getDeclaredField("watching");
        watching.setAccessible(true);
        watching.set(null, false); // a new process: the screen is not watched yet
        // Counts the SCREEN_OFF receivers before the locked start, so the later comparison shows
        // whether one was registered.
        int screenOff = screenOffReceivers();
        app.onCreate();
        App.idle();
        assertNull(account("4101"));
        // While the user is locked, neither the account nor the screen watcher is set up.
        assertEquals(screenOff, screenOffReceivers());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        App.idle();
        // The USER_UNLOCKED broadcast finishes the deferred start: the account for the new number
        // appears and one more SCREEN_OFF receiver is registered.
        assertNotNull(account("4101"));
        assertEquals(screenOff + 1, screenOffReceivers()); // update installs while the screen is off
    }

    private int screenOffReceivers() {
        return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size();
    }

    private static Account account(String ramal) {
        // Matches on the user name of the identity address across the accounts of the last
        // Linphone core; null when no account has it.
        for (Account a : Factory.instance().getLastCore().getAccountList()) {
            if (ramal.equals(a.getParams().getIdentityAddress().getUsername())) return a;
        }
        return null;
    }
}
