/*
 * Drives LinphoneEngine through the ervox/linphone channel and checks the results on the Linphone
 * Core and in the events sent to ervox/linphone_events. The Core taken from Factory acts as the
 * far end through remoteAnswer, remoteHangUp, remoteIncomingCall and remoteSettleRegistration.
 * Main-looper time is advanced to fire the engine's retry timers. Engine and core outlive each
 * test, so start() repoints the engine's static application context and ends leftover calls before
 * attaching a new listener. Assertions read the events by type and take the latest value of a key.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.jallerex.ervox.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor.Events;
import io.flutter.embedding.engine.dart.DartExecutor.Reply;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.AudioDevice;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.TransportType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.App;

/** SIP accounts and calls through ervox/linphone as Dart calls it; the Linphone stand-in plays the SIP server. */
@RunWith(RobolectricTestRunner.class)
public class LinphoneEngineTest {
    private static final String LIN = "ervox/linphone";
    private MainActivity activity;
    private Core core;
    private Events events;

    @Before
    public void start() throws Exception {
        activity = App.launch();
        // The engine keeps the process's one Application; Robolectric makes one per test.
        Field appContext = LinphoneEngine.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        // Without this the engine would keep the Application of the first test that created it.
        appContext.set(null, activity.getApplicationContext());
        // The core the engine built, used both to inspect state and to act as the other side.
        core = Factory.instance().getLastCore();
        // The engine and its core live for the whole process: end what an earlier test left.
        core.iterate();
        for (Call c : core.getCalls()) c.terminate();
        core.iterate();
        App.idle();
        // Attached after the cleanup, so this listener only sees events from the current test
        // onwards.
        events = App.dart(activity).listen("ervox/linphone_events", null);
    }

    private Object call(String method, Object... kv) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        Reply r = App.call(activity, LIN, method, args);
        // Fails with the error code as message whenever the method answered with an error.
        assertNull(r.errorMessage, r.errorCode);
        assertFalse(method, r.notImplemented);
        App.idle();
        return r.value;
    }

    private Account register(String domain, String user) throws InterruptedException {
        call("register", "domain", domain, "username", user, "password", "pw", "displayName", "Eu");
        // Returns the default account so tests can compare object identity across
        // re-registrations.
        return core.getDefaultAccount();
    }

    private static List<Map<?, ?>> of(Events e, String type) {
        List<Map<?, ?>> out = new ArrayList<>();
        // Iterates over a copy because events can be appended while the list is read.
        for (Object o : new ArrayList<>(e.events)) if (type.equals(((Map<?, ?>) o).get("type"))) out.add((Map<?, ?>) o);
        return out;
    }

    private static Object last(Events e, String type, String key) {
        List<Map<?, ?>> l = of(e, type);
        // null when no event of that type exists yet.
        return l.isEmpty() ? null : l.get(l.size() - 1).get(key);
    }

    private Call lastCall() {
        Call[] calls = core.getCalls();
        // The newest call is last; an empty array throws here.
        return calls[calls.length - 1];
    }

    /** Dials target through the channel; the other side answers. */
    private Call answered(String target) throws InterruptedException {
        call("call", "target", target);
        Call c = lastCall();
        core.remoteAnswer(c);
        App.idle();
        return c;
    }

    private void settle(boolean ok) {
        // A failure settles with reason "Timeout". The assertion requires the core to have
        // accepted the settle.
        assertTrue(core.remoteSettleRegistration(core.getDefaultAccount(), ok, ok ? "OK" : "Timeout"));
        App.idle();
    }

    private static void after(long ms) {
        // Advances the main looper's clock, running every delayed task that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sipAccountRegistersRefreshesAndUnregisters() throws Exception {
        Account acc = register("sip.server.example", "2001");
        assertEquals("registering", last(events, "registration", "state"));
        // A bare domain gets port 5060 over TCP.
        assertEquals("sip:sip.server.example:5060;transport=tcp", acc.getParams().getServerAddress().asStringUriOnly());
        assertEquals(false, call("isRegistered"));
        // Stuck 20 s in registering: the account is made again.
        after(20000);
        // A new account object replaces the one stuck registering.
        assertNotSame(acc, core.getDefaultAccount());
        acc = core.getDefaultAccount();
        settle(true);
        assertEquals("registered", last(events, "registration", "state"));
        assertEquals(true, call("isRegistered"));
        // Same account again: no new account, the state is told again.
        assertEquals(acc, register("sip.server.example", "2001"));
        assertEquals("noop_resync", last(events, "registration", "message"));
        call("refreshRegister");
        assertEquals("registering", last(events, "registration", "state"));
        settle(false);
        assertEquals("failed", last(events, "registration", "state"));
        assertEquals(false, call("isRegistered"));
        // A plain host has no transport fallback: nothing is retried.
        after(30000);
        assertEquals(acc, core.getDefaultAccount());
        call("refreshRegister");
        settle(true);
        assertEquals(true, call("isRegistered"));
        call("unregister");
        assertEquals("unregistered", last(events, "registration", "state"));
        assertEquals(false, call("isRegistered"));
        assertEquals(false, call("ramalNoOutroApp"));
        // Only the English method names are handled, and a register call without domain or user
        // answers "linphone_error".
        assertTrue(App.call(activity, LIN, "registrar", null).notImplemented);
        assertEquals("linphone_error", App.call(activity, LIN, "register", Map.of("port", "5060")).errorCode);
    }

    @Test
    public void soLigarWhenTheSiblingAppHoldsTheExtension() throws Exception {
        register("sip.server.example", "2010");
        settle(true);
        // The sibling app (this one installed as com.jallerex.sevox next to com.jallerex.ervox) takes the extension.
        Context app = RuntimeEnvironment.getApplication();
        // The wrapper reports the sibling package name and returns itself as application context,
        // so everything initPackage reads sees the sibling.
        AppPackages.INSTANCE.initPackage(new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.jallerex.sevox"; }
            @Override public Context getApplicationContext() { return this; }
        });
        try {
            assertEquals(true, call("ramalNoOutroApp"));
            Account acc = register("sip.server.example", "2010");
            // Registration is disabled for the account, so it is not registered, yet the engine is
            // ready to call.
            assertFalse(acc.getParams().isRegisterEnabled());
            assertEquals("so_ligar", last(events, "registration", "state"));
            assertEquals(false, call("isRegistered"));
            assertTrue(LinphoneEngine.INSTANCE.isReadyToCall());
            // Same extension again: kept, still so_ligar.
            assertEquals(acc, register("sip.server.example", "2010"));
            assertEquals("so_ligar", last(events, "registration", "state"));
            // Calls go out through the unregistered account.
            call("call", "target", "3001");
            assertEquals("sip:3001@sip.server.example", lastCall().getRemoteAddress().asStringUriOnly());
            call("hangup");
        } finally {
            // Restored in finally so the rest of this test and later tests see the real package.
            AppPackages.INSTANCE.initPackage(app);
        }
        // Sibling gone: the extension registers here again.
        Account acc = register("sip.server.example", "2010");
        // Once the sibling is gone, registration is enabled again. The account is not ready to
        // call until it settles.
        assertTrue(acc.getParams().isRegisterEnabled());
        assertEquals("registering", last(events, "registration", "state"));
        assertFalse(LinphoneEngine.INSTANCE.isReadyToCall());
    }

    @Test
    public void tcpFallsBackToTlsAndReturns() throws Exception {
        register("sip.acme.example", "2002");
        settle(true);
        call("refreshRegister");
        // Two TCP failures retry TCP (after 3 s, then 6 s).
        for (int i = 1; i <= 2; i++) {
            Account before = core.getDefaultAccount();
            settle(false);
            after(i * 3000L - 100);
            assertEquals(before, core.getDefaultAccount());
            after(200);
            assertNotSame(before, core.getDefaultAccount());
            assertEquals(TransportType.Tcp, core.getDefaultAccount().getParams().getServerAddress().getTransport());
        }
        // The third goes to TLS on 5070.
        settle(false);
        // The third failure switches to TLS on port 5070 within 1.6 s.
        after(1600);
        assertEquals("sip:sip.acme.example:5070;transport=tls",
                core.getDefaultAccount().getParams().getServerAddress().asStringUriOnly());
        settle(true);
        assertEquals("registered", last(events, "registration", "state"));
        // Two minutes later TCP is tried again; failing, it stays on TLS.
        after(120000);
        assertEquals(TransportType.Tcp, core.getDefaultAccount().getParams().getServerAddress().getTransport());
        settle(false);
        after(1600);
        assertEquals(TransportType.Tls, core.getDefaultAccount().getParams().getServerAddress().getTransport());
        settle(true);
        // The next try registers on TCP: the TLS window is dropped and new accounts use TCP.
        after(120000);
        assertEquals(TransportType.Tcp, core.getDefaultAccount().getParams().getServerAddress().getTransport());
        settle(true);
        register("sip.acme.example", "2003");
        assertEquals(TransportType.Tcp, core.getDefaultAccount().getParams().getServerAddress().getTransport());
    }

    @Test
    public void callsReportTheirStatesAndObeyTheControls() throws Exception {
        register("sip.server.example", "2004");
        settle(true);
        // The display name and user are taken from the quoted address and reported in the call
        // event.
        Call in = core.remoteIncomingCall("\"Ana\" <sip:3001@sip.server.example>", null);
        App.idle();
        assertEquals("IncomingReceived", last(events, "call", "state"));
        assertEquals("incoming", last(events, "call", "direction"));
        assertEquals("Ana", last(events, "call", "remote_display_name"));
        assertEquals("3001", last(events, "call", "remote_username"));
        // An incoming call starts MainActivity with extras flagging the call and the caller's
        // number.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("ervox_incoming_call", false));
        assertEquals("3001", open.getStringExtra("ervox_caller_number"));
        assertTrue(core.isRinging());
        // Ringing stops without the call being answered.
        call("pararCampainha");
        assertFalse(core.isRinging());
        call("answer");
        assertEquals("StreamsRunning", last(events, "call", "state"));
        // A new listener gets the account and call state again.
        Events again = App.dart(activity).listen("ervox/linphone_events", null);
        App.idle();
        assertEquals("registered", last(again, "registration", "state"));
        assertEquals("StreamsRunning", last(again, "call", "state"));
        assertEquals("replay", last(again, "call", "message"));
        call("sendDtmf", "digit", "5#");
        // Only the first character of "5#" reaches the call.
        assertEquals("5", in.getDtmfs());
        call("setSpeaker", "on", true);
        // Turning the speaker on changes both the core's output device and the call's.
        assertEquals(AudioDevice.Type.Speaker, core.getOutputAudioDevice().getType());
        assertEquals(AudioDevice.Type.Speaker, in.getOutputAudioDevice().getType());
        call("setSpeaker", "on", false);
        assertEquals(AudioDevice.Type.Earpiece, core.getOutputAudioDevice().getType());
        call("setMute", "muted", true);
        assertFalse(core.isMicEnabled());
        call("setMute", "muted", false);
        assertTrue(core.isMicEnabled());
        call("setHold", "hold", true);
        // Holding pauses the call and releasing the hold returns it to StreamsRunning.
        assertEquals(Call.State.Paused, in.getState());
        call("setHold", "hold", false);
        assertEquals(Call.State.StreamsRunning, in.getState());
        call("hangup");
        assertEquals("Released", last(again, "call", "state"));
        assertEquals(0, core.getCalls().length);
        // Outgoing: the extension is dialled at the account's domain; the other side hangs up.
        call("call", "target", "3002");
        Call out = lastCall();
        // A bare extension is dialled at the registered account's domain.
        assertEquals("sip:3002@sip.server.example", last(again, "call", "remote_uri"));
        assertEquals("outgoing", last(again, "call", "direction"));
        assertTrue(core.remoteAnswer(out));
        App.idle();
        assertEquals("StreamsRunning", last(again, "call", "state"));
        assertTrue(core.remoteHangUp(out));
        App.idle();
        assertEquals("Released", last(again, "call", "state"));
    }

    /** When one of two calls ends, the other becomes the current call and the group's host. */
    @Test
    public void theCallThatRemainsTakesOver() throws Exception {
        register("sip.server.example", "2006");
        settle(true);
        // The first call is put on hold, and the second one is answered and then hung up remotely.
        // Releasing the hold brings the first call back to StreamsRunning.
        Call first = answered("3002");
        call("setHold", "hold", true);
        Call second = answered("3003");
        core.remoteHangUp(second);
        App.idle();
        call("setHold", "hold", false);
        assertEquals(Call.State.StreamsRunning, first.getState());
        // The first call, the group's host, ends while a newer one stays: the newer one hosts.
        Call third = answered("3004");
        core.remoteHangUp(first);
        App.idle();
        // adicionarGrupo succeeds after the host has ended, and the conference includes the third
        // call.
        assertEquals(true, call("adicionarGrupo", "target", "3005"));
        assertTrue(List.of(core.getConference().getParticipantCalls()).contains(third));
        call("hangup");
    }

    @Test
    public void groupAndDeliveryCalls() throws Exception {
        register("sip.server.example", "2005");
        settle(true);
        Call host = answered("3002");
        // adicionarGrupo dials the new extension and merges both calls into one conference.
        assertEquals(true, call("adicionarGrupo", "target", "3003"));
        Call guest = lastCall();
        assertEquals("sip:3003@sip.server.example", guest.getRemoteAddress().asStringUriOnly());
        List<Call> joined = List.of(core.getConference().getParticipantCalls());
        assertTrue(joined.contains(host) && joined.contains(guest));
        core.remoteAnswer(guest);
        App.idle();
        // After the guest answers, the "grupo" event reports the group active with two members.
        assertEquals(true, last(events, "grupo", "ativo"));
        assertEquals(2, ((List<?>) last(events, "grupo", "membros")).size());
        // A call from outside the group still rings.
        core.remoteIncomingCall("sip:3009@sip.server.example", null);
        App.idle();
        assertEquals("IncomingReceived", last(events, "call", "state"));
        assertEquals("3009", last(events, "call", "remote_username"));
        // hangup ends every call, the ringing one included, and the conference is gone.
        call("hangup");
        assertEquals(0, core.getCalls().length);
        assertNull(core.getConference());
        // Recorded delivery call: record file and the X-Ervox-Entrega header; recording starts with media.
        call("callGravando", "target", "3004", "path", "/tmp/entrega.wav", "entrega", true);
        Call rec = lastCall();
        assertEquals("/tmp/entrega.wav", rec.getParams().getRecordFile());
        assertEquals("1", rec.getParams().getCustomHeader("X-Ervox-Entrega"));
        // Recording starts only once the far side answers and stops on hangup.
        assertFalse(rec.isRecording());
        core.remoteAnswer(rec);
        App.idle();
        assertTrue(rec.isRecording());
        call("hangup");
        assertFalse(rec.isRecording());
        // The header on an incoming call reaches the events.
        core.remoteIncomingCall("sip:3005@sip.server.example", Collections.singletonMap("X-Ervox-Entrega", "1"));
        App.idle();
        // The header on an incoming call is reported as "entrega" in the call event.
        assertEquals("1", last(events, "call", "entrega"));
        call("hangup");
    }
}
