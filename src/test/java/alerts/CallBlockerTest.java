/*
 * Tests the incoming-call blocker through three entry points: the ervox/bloqueio method channel as
 * Dart calls it, ErvoxCallScreeningService as the system calls it, and CallBlocker's own methods.
 * One ContentProvider class is registered under both the contacts and call_log authorities, and it
 * answers from two static lists. The @Before method empties those lists and grants the
 * permissions. Each test then adds the numbers it needs, or denies the permission it checks,
 * before screening.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import com.jallerex.ervox.ErvoxCallScreeningService;
import com.jallerex.ervox.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowRoleManager;

import support.App;

@RunWith(RobolectricTestRunner.class)
public class CallBlockerTest {
    /** Plays the contacts and call-log providers: numbers in the agenda, outgoing calls logged. */
    public static class Phone extends ContentProvider {
        /**
         * Static so the test body and the provider instances Robolectric creates see the same
         * numbers. phone() clears both lists so no test sees numbers added by another.
         */
        static final List<String> agenda = new ArrayList<>();
        static final List<String> log = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // The cursor takes the caller's own projection, so each row's single value fills the
            // first requested column whatever it is named.
            MatrixCursor c = new MatrixCursor(cols);
            // The same class serves both authorities, and the URI's authority decides which list
            // answers the query.
            if (uri.getAuthority().equals("call_log")) {
                // As on Android 11 and later, the sort order takes no LIMIT clause.
                if (order.contains("LIMIT")) throw new IllegalArgumentException("Invalid token LIMIT");
                // Every logged number comes back whatever the selection or arguments, so any
                // matching against the caller has to happen in the code under test.
                for (String n : log) c.addRow(new Object[]{n});
            } else if (agenda.contains(uri.getLastPathSegment())) {
                c.addRow(new Object[]{1});
            }
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void phone() {
        Phone.agenda.clear();
        Phone.log.clear();
        // Robolectric builds and attaches a provider instance for each authority, but both
        // instances read the same static lists.
        Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
        Robolectric.setupContentProvider(Phone.class, "call_log");
        // Everything starts granted so a test takes away only what it checks, as blockReason does
        // with READ_CONTACTS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS);
    }

    private Object call(String method, Object args) throws Exception {
        // Returns only the reply value; error codes and notImplemented are not looked at here.
        return App.call(activity, "ervox/bloqueio", method, args).value;
    }

    private int count(String list) throws Exception {
        // List methods such as "bloqueadas" and "liberados" take no arguments and answer a List.
        return ((List<?>) call(list, null)).size();
    }

    private CallScreeningService.CallResponse screen(String number) {
        // A new service for every screening, so the shadow's last-response record can only hold
        // this call's answer.
        ErvoxCallScreeningService s = Robolectric.buildService(ErvoxCallScreeningService.class).create().get();
        s.onScreenCall(CallDetailsBuilder.newBuilder().setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setHandle(Uri.fromParts("tel", number, null)).build());
        // The Optional's get() throws when the service never responded, which fails the test.
        return shadowOf(s).getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void unknownBlockedAndListed_emergencyAndContactsPass_releaseLetsNextCallThrough() throws Exception {
        // The activity is launched first because the channel is answered through it.
        activity = App.launch();
        Phone.agenda.add("1133334444");
        assertEquals(true, call("configurar", Map.of("ativo", true)));

        // The emergency number and the agenda number both pass once blocking is on.
        assertFalse(screen("190").getDisallowCall());
        assertFalse(screen("1133334444").getDisallowCall());
        CallScreeningService.CallResponse r = screen("11988887777");
        // A blocked unknown caller is disallowed, rejected and left without a system notification,
        // but the call is still logged.
        assertTrue(r.getDisallowCall() && r.getRejectCall() && r.getSkipNotification() && !r.getSkipCallLog());

        List<?> bloqueadas = (List<?>) call("bloqueadas", null);
        Map<?, ?> item = (Map<?, ?>) bloqueadas.get(0);
        // Exactly one entry is recorded, carrying the number and the reason "fora_da_agenda".
        assertEquals(List.of(1, "11988887777", "fora_da_agenda"),
                List.of(bloqueadas.size(), item.get("numero"), item.get("motivo")));

        // The notification's release button, as the system fires it.
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // actions[0] is the release button. send() fires its PendingIntent, and App.idle() runs
        // the handling queued on the main looper.
        nm.getNotification(7400).actions[0].actionIntent.send();
        App.idle();
        assertNull(nm.getNotification(7400));
        // After release the same number passes. The blocked list still holds one entry, so
        // releasing does not erase the history.
        assertFalse(screen("11988887777").getDisallowCall());
        assertEquals(1, count("bloqueadas"));
    }

    @Test
    public void channelMethods() throws Exception {
        activity = App.launch();
        // Defaults before any configuration: "ativo" is false and "ocultos" is true. The three
        // permission flags are true because phone() granted them.
        assertEquals(Map.of("suportado", true, "papel", false, "ativo", false, "ocultos", true,
                "contatos", true, "registro", true), call("status", null));
        call("configurar", Map.of("ativo", true, "ocultos", false));
        // Both keys in one configurar call are applied; status now shows "ocultos" false.
        assertEquals(false, ((Map<?, ?>) call("status", null)).get("ocultos"));

        call("liberar", Map.of("numero", "11911112222"));
        // The empty number is ignored, which is why only one released number is counted.
        call("liberar", Map.of("numero", ""));
        assertEquals(1, count("liberados"));
        call("removerLiberado", Map.of("numero", "11911112222"));
        assertEquals(0, count("liberados"));

        // Saved directly so no screening is needed. limparBloqueadas then empties the list and
        // also cancels notification 7400.
        CallBlocker.INSTANCE.saveBlockedCall(app, "11955556666", "fora_da_agenda");
        call("limparBloqueadas", null);
        assertEquals(0, count("bloqueadas"));
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7400));

        // Role and permission requests are answered when their results reach the activity.
        ShadowRoleManager rm = shadowOf(app.getSystemService(RoleManager.class));
        // The role must be available, or the request starts no activity for result.
        rm.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        DartExecutor.Reply papel = App.dart(activity).callMethod("ervox/bloqueio", "pedirPapel", null);
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult req = sa.getNextStartedActivityForResult();
        // The reply stays pending until the activity result is delivered.
        assertFalse(papel.isDone());
        // The role is marked held before the result arrives, and the reply then comes back true.
        rm.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        sa.receiveResult(req.intent, Activity.RESULT_OK, null);
        assertEquals(true, papel.await(5000, App.PUMP).value);
        // Once the role is held, a second request answers true straight away.
        assertEquals(true, call("pedirPapel", null));
        // Denied when the request starts and granted again before the result, with empty arrays.
        // The true reply therefore follows the permission state at result time.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        DartExecutor.Reply perm = App.dart(activity).callMethod("ervox/bloqueio", "pedirPermissoes", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(sa.getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(true, perm.await(5000, App.PUMP).value);
        assertTrue(App.call(activity, "ervox/bloqueio", "nada", null).notImplemented);
    }

    private String why(String number) {
        return CallBlocker.INSTANCE.getBlockReason(app, number);
    }

    @Test
    public void blockReason() throws Exception {
        // commit() writes synchronously, so getBlockReason reads the new value immediately.
        CallBlocker.INSTANCE.getPrefs(app).edit().putBoolean("ativo", false).commit();
        // A null reason means the call is allowed.
        assertNull(why("11988887777"));
        CallBlocker.INSTANCE.getPrefs(app).edit().putBoolean("ativo", true).commit();
        assertEquals("fora_da_agenda", why("11988887777"));
        // Emergency, also written with country code or a leading zero.
        assertNull(why("190"));
        assertNull(why("+55 190"));
        assertNull(why("0192"));
        // Hidden callers follow the ocultos option.
        assertEquals("oculto", why(" "));
        CallBlocker.INSTANCE.getPrefs(app).edit().putBoolean("ocultos", false).commit();
        assertNull(why(null));
        // Contacts, released numbers (loose comparison), outgoing calls.
        Phone.agenda.add("1133334444");
        assertNull(why("1133334444"));
        // Released in formatted form with country code and then matched against the bare digits.
        CallBlocker.INSTANCE.releaseNumber(app, "+55 11 97777-6666");
        assertNull(why("11977776666"));
        Phone.log.add("1144445555");
        assertNull(why("1144445555"));
        // A retry within 3 min of a block passes; later it is blocked again.
        for (long ago : new long[]{120_000, 200_000}) {
            CallBlocker.INSTANCE.saveNumberList(app, "bloqueadas",
                    List.of(new JSONObject().put("n", "11922223333").put("t", System.currentTimeMillis() - ago)));
            assertEquals(ago < 180_000 ? null : "fora_da_agenda", why("11922223333"));
        }
        // Without the contacts permission nothing listed is blocked.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertNull(why("11988887777"));
    }
}
