/*
 * Tests the "ervox/sons" channel. applySoundSettings takes a volume level per message kind and
 * makes a notification channel for that level. It deletes the channel the kind used before, stores
 * the choice in the "sons_notificacao_3" preferences and replies with the resulting settings.
 * currentSoundSettings reports the channel id each kind currently uses, read from those
 * preferences.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import com.jallerex.ervox.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import support.App;

@RunWith(RobolectricTestRunner.class)
public class NotificationSoundSettingsTest {
    private MainActivity activity;
    private NotificationManager nm;

    private Map<?, ?> sons(String method, Map<String, Object> args) throws Exception {
        return (Map<?, ?>) App.call(activity, "ervox/sons", method, args).value;
    }

    private SharedPreferences prefs() {
        // The same preferences file the plugin writes, opened in private mode.
        return activity.getSharedPreferences("sons_notificacao_3", 0);
    }

    @Test
    public void perVolumeChannelCreated_oldDeleted_choiceSaved() throws Exception {
        activity = App.launch();
        nm = activity.getSystemService(NotificationManager.class);
        Map<?, ?> r = sons("applySoundSettings", Map.of("mensagem", "alto"));
        // The reply also covers kinds that were not passed: aviso at "medio" and padrao at "5".
        assertEquals(Map.of("mensagem", "alto", "aviso", "medio", "padrao", "5"), r);
        // A non-default level puts its name into the channel id, and the channel plays the
        // matching raw sound resource.
        NotificationChannel alto = nm.getNotificationChannel("ervox_msg3_alto_v1");
        assertEquals("Mensagens do chat (volume alto)", alto.getName().toString());
        assertEquals("android.resource://com.jallerex.ervox/raw/ervox_som_alto", alto.getSound().toString());
        assertEquals("alto", prefs().getString("mensagem", null));

        // Switching level creates the new channel and deletes the one the kind used before.
        sons("applySoundSettings", Map.of("mensagem", "baixo"));
        assertNotNull(nm.getNotificationChannel("ervox_msg3_baixo_v1"));
        assertNull(nm.getNotificationChannel("ervox_msg3_alto_v1"));
        assertEquals("baixo", prefs().getString("mensagem", null));

        // Back to the original volume: its default channel, the per-volume one deleted.
        r = sons("applySoundSettings", Map.of("mensagem", "medio"));
        assertEquals("medio", r.get("mensagem"));
        // "medio" maps to the plain id with no level segment, ervox_msg3_v1.
        assertNull(nm.getNotificationChannel("ervox_msg3_baixo_v1"));
        assertNotNull(nm.getNotificationChannel("ervox_msg3_v1"));
        assertEquals("medio", prefs().getString("mensagem", null));
    }

    @Test
    public void channelIdsPrefKeysAndTemplate() throws Exception {
        activity = App.launch();
        nm = activity.getSystemService(NotificationManager.class);
        // "aviso" is saved under "aviso5"; its channel ids carry the ervox_aviso5 prefix.
        sons("applySoundSettings", Map.of("aviso", "alto", "mensagem", "maximo"));
        assertEquals("alto", prefs().getString("aviso5", null));
        // "maximo" is not taken as a level, so nothing is stored under mensagem and its id stays
        // the plain default.
        assertNull(prefs().getString("aviso", null));
        assertNull(prefs().getString("mensagem", null));
        assertEquals(Map.of("mensagem", "ervox_msg3_v1", "aviso", "ervox_aviso5_alto_v1"),
                sons("currentSoundSettings", null));
        // currentSoundSettings follows a preference written directly, so it reads the stored value
        // on each call.
        prefs().edit().putString("aviso5", "baixo").commit();
        assertEquals("ervox_aviso5_baixo_v1", sons("currentSoundSettings", null).get("aviso"));

        // The new channel copies the one in use: a silent channel stays silent, importance kept.
        NotificationChannel mudo = new NotificationChannel("ervox_msg3_alto_v1", "x", NotificationManager.IMPORTANCE_LOW);
        mudo.setSound(null, null);
        nm.createNotificationChannel(mudo);
        prefs().edit().putString("mensagem", "alto").commit();
        // A non-string level is ignored and the stored "alto" stays.
        sons("applySoundSettings", Map.of("mensagem", 1));
        assertEquals("alto", prefs().getString("mensagem", null));
        sons("applySoundSettings", Map.of("mensagem", "baixo"));
        NotificationChannel baixo = nm.getNotificationChannel("ervox_msg3_baixo_v1");
        // The baixo channel copies the silent alto channel, so it has no sound and keeps low
        // importance.
        assertNull(baixo.getSound());
        assertEquals(NotificationManager.IMPORTANCE_LOW, baixo.getImportance());
        assertNull(nm.getNotificationChannel("ervox_msg3_alto_v1"));
    }
}
