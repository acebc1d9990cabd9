/*
 * Tests notification housekeeping and two device-related channels. Stale notifications are cleared
 * when MainActivity starts, and read-receipt pushes cancel the matching conversation, group and
 * notice notifications. The wake notification on ervox/despertar and the device state and
 * sibling-app info on ervox/xiaomi are checked as well. Notifications are posted directly through
 * NotificationManager and compared as sets of "tag/id" strings.
 */
package alerts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import com.google.firebase.messaging.RemoteMessage;
import com.jallerex.ervox.ErvoxFcmService;
import com.jallerex.ervox.MainActivity;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import support.App;
import support.Backend;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private void post(String tag, int id, String channel) {
        // Id 4 is posted ongoing and id 5 as group summary, all in group "g", so the resume test
        // can show which kinds are kept.
        nm.notify(tag, id, new Notification.Builder(app, channel).setSmallIcon(ResourceIds.notificationIcon)
                .setOngoing(id == 4).setGroup("g").setGroupSummary(id == 5).build());
    }

    private Set<String> active() {
        Set<String> s = new TreeSet<>();
        // A null tag prints as "null", hence entries like "null/3".
        for (var sbn : nm.getActiveNotifications()) s.add(sbn.getTag() + "/" + sbn.getId());
        return s;
    }

    private void read(String... kv) {
        // Arguments come in key, value pairs after the fixed type; an odd count would index past
        // the array.
        Map<String, String> d = new HashMap<>(Map.of("type", "mensagens_lidas"));
        for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
        Robolectric.buildService(ErvoxFcmService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x").setData(d).build());
    }

    /** On resume stale notifications go, protected ones stay; read receipts cancel their own. */
    @Test
    public void staleAndReadCancelled() throws Exception {
        try (Backend b = new Backend()) {
            post(null, 1, "ervox_msg3_v1");
            post("login_5", 2, "ervox_geral4_v1");
            post(null, 3, "ervox_sos_v2");
            post(null, 4, "ervox_geral4_v1");
            post(null, 5, "ervox_geral4_v1");
            App.launch();
            // Only the untagged message notification on ervox_msg3_v1 is removed. The tagged,
            // SOS-channel, ongoing and summary ones stay.
            assertEquals(Set.of("login_5/2", "null/3", "null/4", "null/5"), active());
            nm.cancelAll();

            for (String tag : new String[] {"conv_7", "conv_8", "grp_3", "aviso_1", "aviso_2"}) post(tag, 1, "ervox_x");
            post(null, 7, "ervox_msg3_v1");
            post(null, 99, "ervox_aviso5_v1");
            // conv_id 7 removes conv_7 and the untagged id 7; group_id 3 removes grp_3. In "1,,9"
            // the empty entry and 9, which has no notification, are ignored, so only aviso_1 goes.
            read("conv_id", "7", "group_id", "3", "avisos", "1,,9");
            assertEquals(Set.of("aviso_2/1", "conv_8/1", "null/99"), active());
            read("avisos", "todos");
            assertEquals(Set.of("conv_8/1"), active());
        }
    }

    /** Wake: a full-screen notification, or MainActivity started directly when overlay is allowed. */
    @Test
    public void wakeNotification() throws Exception {
        MainActivity a = App.launch();
        // Without overlay permission the wake is posted as notification 8820 carrying a
        // full-screen intent.
        App.call(a, "ervox/despertar", "showWakeNotification", Map.of("nome", "Faixa 1"));
        Notification w = shadowOf(nm).getNotification(8820);
        assertEquals("Faixa 1", w.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(w.fullScreenIntent);
        App.call(a, "ervox/despertar", "cancelWakeNotification", null);
        assertNull(shadowOf(nm).getNotification(8820));

        // With overlays allowed, MainActivity is started directly and no notification is posted.
        ShadowSettings.setCanDrawOverlays(true);
        App.call(a, "ervox/despertar", "showWakeNotification", Map.of("nome", "Faixa 2"));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(8820));
    }

    /** MIUI state (off MIUI all allowed; a denied op shows) and the sibling app's info. */
    @Test
    public void miuiAndSibling() throws Exception {
        MainActivity a = App.launch();
        // Before the manufacturer is changed, describeState answers "nao_xiaomi".
        assertEquals("nao_xiaomi", App.call(a, "ervox/xiaomi", "describeState", null).value);
        // The sibling package is neither installed nor an active device admin at first.
        assertEquals(Map.of("pacote", "com.jallerex.sevox", "nome", "ACMETEL", "instalado", false, "admin", false),
                App.call(a, "ervox/xiaomi", "getAdminInfo", null).value);

        ShadowBuild.setManufacturer("Xiaomi");
        // Op 10021 is set to ignored for this app, and describeState reports popup_fundo as false.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(10021, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals("popup_fundo=false tela_bloqueio=true", App.call(a, "ervox/xiaomi", "describeState", null).value);

        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.jallerex.sevox";
        shadowOf(app.getPackageManager()).installPackage(pi);
        // An active admin component in the sibling package makes "admin" true, and the installed
        // package makes "instalado" true.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(pi.packageName, "A"));
        Map<?, ?> info = (Map<?, ?>) App.call(a, "ervox/xiaomi", "getAdminInfo", null).value;
        assertEquals(List.of(true, true), List.of(info.get("instalado"), info.get("admin")));
    }
}
