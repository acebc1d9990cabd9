/*
 * Sends antifurto pushes through ErvoxFcmService, builds the AlarmeActivity each one starts, and
 * walks its view tree by label text to tap buttons and check what is shown. The alarm, silent
 * persistent alarm, block and unlock flows are timed with the main looper. State is read back from
 * the controller, the keyguard and the Flutter shared preferences, where the PIN error count is
 * kept. The device admin and the unlock keyboard are also driven directly.
 */
package com.jallerex.ervox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import alerts.KeyboardBuilder;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import support.Backend;

/** antifurto pushes through ErvoxFcmService, the alarm screen, its unlock keyboard and the device admin. */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {
    private static final String ERROS = "flutter.antifurto_pin_erros";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences flutter = app.getSharedPreferences("FlutterSharedPreferences", 0);

    private AlarmeActivity push(String... kv) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("type", "antifurto");
        // Arguments are key, value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // The Backend is open only while the push is handled, and is closed before the started
        // activity is built.
        try (Backend b = new Backend()) {
            Robolectric.buildService(ErvoxFcmService.class).create().get()
                    .onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        }
        Intent i = shadowOf(app).getNextStartedActivity();
        // Null when the push started no activity; otherwise the started intent is fed to a newly
        // built and set-up AlarmeActivity.
        return i == null ? null : Robolectric.buildActivity(AlarmeActivity.class, i).setup().get();
    }

    private static LinearLayout root(AlarmeActivity a) {
        return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static TextView find(View v, String text) {
        // Depth-first search by exact text in which the first match in child order wins; tap fails
        // with a null pointer when a label is absent.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void tap(View root, String... labels) {
        for (String l : labels) find(root, l).performClick();
    }

    private static int color(AlarmeActivity a) {
        return ((ColorDrawable) root(a).getBackground()).getColor();
    }

    private static void wait3min() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    }

    @Test
    public void alarmPushOpensAudibleScreenThatClosesAfterTimeout() throws Exception {
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/raw/ervox_alarme");
        // Registers a 600,000 ms duration for the raw alarm tone's data source in
        // ShadowMediaPlayer, so the audible alarm's player has media to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(600000, 0));
        AlarmeActivity a = push("comando", "alarme", "mensagem", "Devolva");
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0xFFB91C1C, color(a));
        assertNotNull(find(root(a), "Devolva"));
        assertNull(find(root(a), "Ligar para o dono"));
        assertTrue(AlarmeActivity.getPlayer().isPlaying());
        wait3min();
        // Three minutes on the main looper close a non-persistent alarm and release its player.
        assertTrue(a.isFinishing());
        assertNull(AlarmeActivity.getPlayer());
        // An unknown command starts no activity, so push returns null.
        assertNull(push("comando", "desconhecido"));
    }

    /** An earlier timed alarm's timer leaves the later block screen open. */
    @Test
    public void olderAlarmTimerClosesOnlyItsOwnScreen() throws Exception {
        push("comando", "alarme");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Pushed one minute after the alarm, so the alarm's three-minute timer fires while this
        // block screen is open.
        AlarmeActivity b = push("comando", "bloquear", "codigo", "1");
        wait3min();
        assertFalse(b.isFinishing());
    }

    @Test
    public void silentPersistentAlarmHasContactButtonAndStays() throws Exception {
        AlarmeActivity a = push("comando", "alarme", "silencioso", "true", "persistente", "true",
                "fone", "5511999", "ramal", "200");
        assertEquals(0xFF0F172A, color(a));
        assertNull(AlarmeActivity.getPlayer());
        // The SIP engine is not ready to call, so the dialer opens with the owner's phone.
        tap(root(a), "Ligar para o dono");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5511999", dial.getDataString());
        // The persistent alarm outlives the three minutes; only the parar command finishes it.
        wait3min();
        assertFalse(a.isFinishing());
        push("comando", "parar");
        assertTrue(a.isFinishing());
        // Without a fone value, the silent alarm shows no contact button.
        assertNull(find(root(push("comando", "alarme", "silencioso", "true")), "Ligar para o dono"));
    }

    @Test
    public void blockShowsUnlockPanelAndCodeTypedOnKeysUnblocks() throws Exception {
        KeyguardManager km = app.getSystemService(KeyguardManager.class);
        AlarmeActivity a = push("comando", "bloquear", "codigo", "7a");
        assertTrue(AntiTheftController.INSTANCE.isBlocked(app));
        // Blocking alone does not lock the keyguard while no device admin is active.
        assertFalse(km.isKeyguardLocked());
        LinearLayout r = root(a);
        tap(r, "Desbloquear");
        assertNotNull(find(r, "Digite o código"));
        // A wrong code counts one error, shows it in the message, stores it as a long under the
        // Flutter pref key, and keeps the screen open.
        tap(r, "9", "Desbloquear");
        assertNotNull(find(r, "Código incorreto (1)"));
        assertEquals(1L, flutter.getLong(ERROS, 0));
        assertFalse(a.isFinishing());
        // Keys are tapped one by one to type the code 7a; the right code clears the block and
        // removes the error count.
        tap(r, "7", "a", "Desbloquear");
        assertFalse(AntiTheftController.INSTANCE.isBlocked(app));
        assertFalse(flutter.contains(ERROS));
        assertTrue(a.isFinishing());

        // With the device admin active, a block also locks the device.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(ErvoxDeviceAdmin.companion.getComponentName(app));
        AlarmeActivity b = push("comando", "bloquear", "codigo", "1");
        assertTrue(km.isKeyguardLocked());
        // A block has no timeout: three minutes later its screen is still open, until desbloquear
        // arrives.
        wait3min();
        assertFalse(b.isFinishing());
        push("comando", "desbloquear");
        assertFalse(AntiTheftController.INSTANCE.isBlocked(app));
        assertTrue(b.isFinishing());
    }

    @Test
    public void deviceAdminPasswordCallbacksCountAndReset() {
        ErvoxDeviceAdmin admin = new ErvoxDeviceAdmin();
        admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        // Each failed device password adds one to the same pref the unlock panel uses; a success
        // removes the key.
        assertEquals(2L, flutter.getLong(ERROS, 0));
        admin.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
        assertFalse(flutter.contains(ERROS));
    }

    @Test
    public void keyboardShiftLastsOneLetterAndSymbolModeSwapsRowsAndDropsShift() {
        EditText campo = new EditText(app);
        LinearLayout kb = KeyboardBuilder.INSTANCE.createKeyboardView(app, campo);
        // After q is typed, shift switches the letter keys to capitals and swaps its own label for
        // the active glyph.
        tap(kb, "q", "\u21e7");
        assertNotNull(find(kb, "\u2b06"));
        assertNotNull(find(kb, "\u00c7"));
        assertNotNull(find(kb, "1"));
        assertNull(find(kb, "q"));
        tap(kb, "Q", "q");
        // Shift applied only to the Q; the q that follows is lowercase again.
        assertEquals("qQq", campo.getText().toString());

        tap(kb, "\u21e7", "?123");
        assertNull(find(kb, "\u21e7"));
        assertNull(find(kb, "\u2b06"));
        assertNull(find(kb, "q"));
        // Symbol mode clears shift, and the backspace removes the dot; back in letters, ç stays
        // lowercase, giving seven characters.
        tap(kb, "@", "0", "espa\u00e7o", ".", "\u232b", "ABC", "\u00e7");
        assertEquals("qQq@0 \u00e7", campo.getText().toString());
        assertEquals(5, kb.getChildCount());
        // Nine backspaces on seven characters: the two extra presses leave the empty field
        // unchanged.
        for (int i = 0; i < 9; i++) tap(kb, "\u232b");
        assertEquals("", campo.getText().toString());
    }
}
