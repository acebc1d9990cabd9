/*
 * Runs one Linphone Core as a process-wide singleton. It registers a single SIP account, places
 * and answers calls, and merges calls into a local conference. Registration, call and group states
 * go to Flutter as maps through an EventChannel sink, always delivered on the main thread. init
 * builds and configures the core and a default-network callback. register creates the account and
 * stores its arguments, so that retries, stuck checks and network changes can call register again
 * with force. For hosts in tlsHosts, failed registrations run a cascade: TCP retries, then a
 * five-minute TLS window on port 5070, with a timed attempt to return to TCP.
 */
package alerts

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import calls.CallStateListener
import com.jallerex.ervox.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.AuthInfo
import org.linphone.core.Call
import org.linphone.core.Conference
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.LogCollectionState
import org.linphone.core.MediaEncryption
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType
import io.flutter.plugin.common.EventChannel

object LinphoneEngine {

    /**
     * Null until init succeeds. Most public methods do nothing while it is null, and register
     * calls init again from appContext when it finds it null.
     */
    private var core: Core? = null
    /**
     * Written only by setEventSink. deliverEvent reads it when a posted event runs, so events
     * delivered while it is null are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * The call that answer, DTMF, pause, speaker and hang-up act on. onCallStateChanged sets it to
     * the changed call, or, when that call ended, to the last other active call (null if none).
     */
    @Volatile private var currentCall: Call?   = null
    /**
     * Application context kept by init, so that register can rebuild the core and
     * notifyIncomingCall can start the activity.
     */
    private var appContext: Context?   = null
    /**
     * The one account this object creates. The listener compares against it by identity (===), so
     * callbacks from an account that was already removed are ignored by the fallback logic.
     */
    private var account: Account?     = null
    /**
     * Removed from the core before a new one is added in register, so the core holds only one
     * credential set from this object.
     */
    private var authInfo: AuthInfo?   = null

    // Constantes de intent extras para deep link de chamada
    private const val EXTRA_INCOMING_CALL   = "ervox_incoming_call"
    private const val EXTRA_CALLER_NAME     = "ervox_caller_name"
    private const val EXTRA_CALLER_NUMBER   = "ervox_caller_number"

    // Throttle de 5s para registerFromCache.
    @Volatile private var lastCacheRegisterTime: Long = 0L

    // Conta atual registrada via TLS (porta 5070) em vez de TCP.
    private var usingTls = false
    // Só-ligar: a conta existe para discar, mas não registra.
    @Volatile private var callOnly = false
    // Throttle pra evitar loops de fallback/retry.
    private var lastRetryTime = 0L
    // Args do último register chamado (pra poder re-registrar em fallback).
    private var lastRegisterArgs: Array<Any>? = null
    // Desde quando a conta está presa em Progress.
    private var registerStuckSince: Long = 0L
    // Tentando voltar TLS→TCP.
    private var tlsReturnPending = false
    // Momento da última troca de rede.
    private var lastNetworkChangeTime = 0L

    /**
     * At most one delayed re-register is pending. scheduleRegisterRetry removes the previous
     * runnable before posting, so a new schedule replaces the old one instead of stacking on it.
     */
    private var pendingRegisterTask: Runnable? = null
    /**
     * Every timer and every event delivery goes through the main looper. The retry, TLS-return,
     * stuck-check and network-debounce runnables therefore run one at a time on that thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Rede atual — detecta troca (Wi-Fi→dados) pra forçar re-registro.
    private var currentNetwork: String? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * A single fixed Runnable instance, so removeCallbacks can cancel a pending debounce before it
     * is reposted.
     */
    private val networkChangedTask = Runnable { onNetworkChanged() }
    // Hosts que fazem fallback TCP→TLS.
    private val tlsHosts = setOf("sip.acme.example")
    // TLS vale até este instante; depois volta a tentar TCP.
    private var tlsRetryUntil = 0L

    /**
     * Cancels any earlier pending retry and posts a new one. A delay of 0 still runs on a later
     * turn of the main loop, not inline.
     */
    private fun scheduleRegisterRetry(args: Array<Any>, delayMs: Long) {
        pendingRegisterTask?.let { mainHandler.removeCallbacks(it) }
        pendingRegisterTask = Runnable { runRegisterRetry(args) }
        mainHandler.postDelayed(pendingRegisterTask!!, delayMs)
    }

    /**
     * Clears the pending marker first. The args are positional in lastRegisterArgs order (domain,
     * username, password, displayName, port). force=true skips register's no-op check, so the
     * account is rebuilt on whatever transport shouldUseTls picks at that moment.
     */
    private fun runRegisterRetry(args: Array<Any>) {
        pendingRegisterTask = null
        try {
            register(
                domain       = args[0] as String,
                username     = args[1] as String,
                password     = args[2] as String,
                displayName  = args[3] as String,
                port         = args[4] as Int,
                force        = true,
            )
        } catch (e: Exception) {
            Log.w(TAG, "re-registro após troca de transporte: $e")
        }
    }

    // Bloco ativo de ligações em andamento
    private var conference: Conference? = null
    /**
     * The call a conference is built on. Outside a conference it tracks the first live call, so
     * addToConference always has a host. It is reassigned when that call ends.
     */
    private var conferenceHostCall: Call? = null
    /**
     * Set by placeCall only when setRecordFile succeeds. The first StreamsRunning of any call
     * consumes it, and any call ending clears it.
     */
    @Volatile private var recording = false

    private val TAG = "LinphoneEngine"

    /**
     * Added to the core once in init. It turns registration and call callbacks into event maps and
     * drives the transport fallback.
     */
    private val coreListener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState?,
            message: String,
        ) {
            // Only Ok, Progress and Failed have their own names. Every other state, null included,
            // is reported as "unregistered".
            val stateStr = when (state) {
                RegistrationState.Ok         -> "registered"
                RegistrationState.Progress   -> "registering"
                RegistrationState.Failed     -> "failed"
                else -> "unregistered"
            }
            // The message is cut to 50 characters and its spaces become underscores before
            // sendDebugLog URL-encodes it.
            sendDebugLog("regstate_" + stateStr + "_msg_" + message.take(50).replace(" ", "_"))
            // Conta só-ligar: o client sempre recebe "so_ligar".
            if (callOnly) {
                emitEvent(mapOf("type" to "registration", "state" to "so_ligar", "message" to message))
                // Returning here also skips the failure cascade, so a failure on a call-only
                // account never schedules a retry.
                return
            }
            // Registrou em TCP: zera as falhas e cancela a volta pendente do TLS.
            if (state == RegistrationState.Ok && account === this@LinphoneEngine.account) {
                // Only success of the current account counts. A success over TCP resets the
                // failure counter and ends any TLS window or pending return, so the next
                // shouldUseTls answers TCP.
                sendDebugLog("registrado_via_" + if (usingTls) "TLS" else "TCP")
                if (!usingTls) {
                    tcpFailCount = 0
                    if (tlsReturnPending || tlsRetryUntil > 0L) {
                        tlsReturnPending = false
                        tlsRetryUntil = 0L
                        // Cancels the timed TLS-to-TCP attempt, which is no longer needed once TCP
                        // works.
                        mainHandler.removeCallbacks(tlsRetryTask)
                        sendDebugLog("voltou_tcp")
                    }
                }
            }
            // Emitted before the failure branch below. The UI sees "failed" before the cascade
            // posts its delayed retry.
            emitEvent(mapOf("type" to "registration", "state" to stateStr, "message" to message))
            // Falha no registro → cascata de fallback de transporte.
            if (state == RegistrationState.Failed && account === this@LinphoneEngine.account) {
                onRegistrationFailed()
            }
        }

        // First updates the conference bookkeeping, then currentCall. After that it opens the UI
        // for incoming calls, handles recording, emits the call event and calls the external
        // listener. The flag encerrou is true for Released, End and Error.
        override fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {
            val encerrou = state == Call.State.Released || state == Call.State.End || state == Call.State.Error
            // ── conferência: derruba o anfitrião → vira bloco; bloco vazio → desfaz ──
            val conf = conference
            // While a conference exists, an outgoing call that is not the host is treated as a
            // guest leg. It only republishes the group, and it returns early unless the leg ended
            // and no other call is active. The call event and the currentCall update are skipped
            // for legs.
            if (conf != null) {
                // Pontas dos convidados (chamadas de saída do bloco): atualiza o grupo; se a
                // última encerrou, desfaz o bloco. Chamada recebida segue o fluxo normal.
                if (call !== conferenceHostCall && call.dir == Call.Dir.Outgoing) {
                    publishGroupState()
                    if (!encerrou || listActiveCalls().isNotEmpty()) return
                    conference = null
                } else if (encerrou) {
                    // The host (or an incoming call) ended. Example: host A ends while guest B is
                    // still up, so B becomes host and currentCall, the group is republished, and
                    // no call event is sent for A's end.
                    val restantes = listActiveCalls().filter { it !== call }
                    if (restantes.isNotEmpty()) {
                        conferenceHostCall = restantes.last()
                        currentCall = conferenceHostCall
                        publishGroupState()
                        return
                    }
                    // No other call is left, so the conference is dropped and the normal call
                    // event follows.
                    conference = null; conferenceHostCall = null
                }
            } else if (!encerrou && conferenceHostCall == null) {
                // primeira ponta viva vira a anfitriã do bloco
                conferenceHostCall = call
            } else if (encerrou && call === conferenceHostCall) {
                // a anfitriã caiu: a próxima ponta viva assume
                conferenceHostCall = listActiveCalls().firstOrNull { it !== call }
            }
            // Final cleanup once every call has ended. It covers both the conference and
            // non-conference branches above.
            if (encerrou && listActiveCalls().isEmpty()) {
                conferenceHostCall = null; conference = null
            }
            // Encerrou: a chamada que resta (mesmo em espera) vira a atual.
            currentCall = if (encerrou) listActiveCalls().lastOrNull { it !== call } else call
            // The Linphone enum name is passed as it is, for example "StreamsRunning". A null
            // state becomes "Unknown".
            val stateStr = state?.name ?: "Unknown"
            val dir = if (call.dir == Call.Dir.Incoming) "incoming" else "outgoing"
            val remoteUri      = call.remoteAddress?.asStringUriOnly() ?: ""
            val remoteUsername = call.remoteAddress?.username ?: ""
            // Without a display name the username is shown. For example, a caller with no display
            // name and username 201 shows as "201".
            val remoteDisplay  = call.remoteAddress?.displayName ?: remoteUsername

            // Abre a UI nativa no toque.
            if (state == Call.State.IncomingReceived) notifyIncomingCall(remoteDisplay, remoteUsername)

            // Gravação pedida em placeCall começa quando a mídia sobe.
            if (state == Call.State.StreamsRunning && recording) {
                // The flag is cleared after the first StreamsRunning. A later StreamsRunning, for
                // example after resuming from pause, does not start recording again.
                try { call.startRecording(); Log.i(TAG, "gravação iniciada") }
                catch (e: Exception) { Log.w(TAG, "startRecording: $e") }
                recording = false
            }
            // Stopping is tried on every call that ends. The exception for a call that was not
            // recording is ignored.
            if (encerrou) { try { call.stopRecording() } catch (_: Exception) {} ; recording = false }

            // Propaga o header X-Ervox-Entrega recebido nos eventos.
            var entregaHeader = ""
            try {
                // An absent header leaves entregaHeader as "". Errors reading remote params are
                // swallowed.
                call.remoteParams?.getCustomHeader("X-Ervox-Entrega")?.let { entregaHeader = it }
            } catch (_: Exception) {}

            // The same keys are used by replayCallState, so a listener can treat live and replayed
            // call events alike.
            emitEvent(mapOf(
                "type" to "call",
                "state" to stateStr,
                "direction" to dir,
                "remote_uri" to remoteUri,
                "remote_username" to remoteUsername,
                "remote_display_name" to remoteDisplay,
                "entrega" to entregaHeader,
                "message" to message,
            ))
            // Listener nativo externo; isolado de exceção.
            try { state?.let { callListener?.onCallStateChanged(call, it, message) } } catch (_: Exception) {}
        }
    }

    // Callback nativo pra eventos de chamada, chamado no fim de todo onCallStateChanged.
    @Volatile private var callListener: CallStateListener? = null

    /**
     * Passing null removes the listener. It is called after the Flutter event, and its exceptions
     * are swallowed so it cannot break the core callback.
     */
    fun setCallListener(l: CallStateListener?) { callListener = l }

    // ─── API de Audio ────────────────────────────────────────────────────────────

    fun setMicMuted(muted: Boolean) {
        // muted=true disables the microphone. Nothing happens before init.
        core?.isMicEnabled = !muted
    }

    /// Define o dispositivo de output de áudio.
    fun setSpeakerphone(on: Boolean) {
        // Picks the first device of the wanted type that can play. If no such device exists, the
        // method returns and the output stays unchanged.
        val c = core ?: return
        val wanted = if (on) AudioDevice.Type.Speaker else AudioDevice.Type.Earpiece
        val device = c.audioDevices.firstOrNull {
            it.type == wanted && it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
        } ?: return
        c.outputAudioDevice = device
        // Aplica também na chamada em curso.
        currentCall?.outputAudioDevice = device
    }

    // ─── Ciclo de Ligação ────────────────────────────────────────────────────────

    fun answerCall() {
        // Prefers the tracked currentCall, then the core's own current call. Params are derived
        // from that call with media encryption forced to None, and errors are only logged.
        val call = currentCall ?: core?.currentCall ?: return
        try {
            // Mídia sem criptografia (SRTP desligado).
            val params = core?.createCallParams(call)
            params?.mediaEncryption = MediaEncryption.None
            call.acceptWithParams(params)
        } catch (e: Exception) {
            Log.e(TAG, "answer erro", e)
        }
    }

    fun sendDtmf(digit: String) {
        // Only the first character is sent: "12" sends '1'. An empty string is ignored.
        if (digit.isEmpty()) return
        currentCall?.sendDtmf(digit[0])
    }

    fun stopRinging() {
        try {
            core?.stopRinging()
        } catch (e: Exception) {
            Log.w(TAG, "stopRinging: $e")
        }
    }

    /** true se houver conta configurada */
    val hasAccount: Boolean get() = account != null

    /**
     * A fixed instance, so scheduleTlsRetry, the listener and onNetworkChanged can cancel it with
     * removeCallbacks.
     */
    private val tlsRetryTask = Runnable { runTlsRetry() }

    /** Evento — executa na main thread, de forma serializada. */
    private fun emitEvent(event: Map<String, Any?>) {
        // Posting means events raised on any thread reach the sink in post order on the main
        // thread. The sink is read at delivery time, not at post time.
        mainHandler.post { deliverEvent(event) }
    }

    private fun deliverEvent(event: Map<String, Any?>) {
        try {
            // Exceptions from the sink are swallowed, so one failed delivery does not stop later
            // ones.
            eventSink?.success(event)
        } catch (_: Exception) {}
    }

    /** Troca o sink de eventos e reenvia o estado atual da conta e da chamada. */
    fun setEventSink(sink: EventChannel.EventSink?) {
        // A newly attached sink receives the current account and call state as "replay" events.
        // The account state is mapped as in the listener but without the call-only override, so a
        // call-only account replays its actual registration state.
        eventSink = sink
        if (sink == null) return
        account?.let { acc ->
            val stateStr = when (acc.state) {
                RegistrationState.Ok       -> "registered"
                RegistrationState.Progress -> "registering"
                RegistrationState.Failed   -> "failed"
                else -> "unregistered"
            }
            // Posted so the replay comes after events already queued for the main thread. It uses
            // the passed sink, not the field, so it reaches this sink even if the field changes
            // again.
            mainHandler.post { replayRegistrationState(sink, stateStr) }
        }
        currentCall?.let { call ->
            mainHandler.post { replayCallState(call, sink) }
        }
    }

    private fun replayRegistrationState(sink: EventChannel.EventSink, stateStr: String) {
        try {
            sink.success(mapOf("type" to "registration", "state" to stateStr, "message" to "replay"))
        } catch (_: Exception) {}
    }

    /**
     * Builds the same map as the live call event. A null call state falls back to
     * "IncomingReceived".
     */
    private fun replayCallState(call: Call, sink: EventChannel.EventSink) {
        try {
            val dir = if (call.dir == Call.Dir.Incoming) "incoming" else "outgoing"
            val remoteUri      = call.remoteAddress?.asStringUriOnly() ?: ""
            val remoteUsername = call.remoteAddress?.username ?: ""
            val remoteDisplay  = call.remoteAddress?.displayName ?: remoteUsername
            var entregaHeader = ""
            try {
                call.remoteParams?.getCustomHeader("X-Ervox-Entrega")?.let { entregaHeader = it }
            } catch (_: Exception) {}
            sink.success(mapOf(
                "type" to "call",
                "state" to (call.state?.name ?: "IncomingReceived"),
                "direction" to dir,
                "remote_uri" to remoteUri,
                "remote_username" to remoteUsername,
                "remote_display_name" to remoteDisplay,
                "entrega" to entregaHeader,
                "message" to "replay",
            ))
        } catch (_: Exception) {}
    }

    /**
     * One check, 20 s after an account is created. It is never cancelled, so
     * checkStuckRegistration must confirm the account is still current.
     */
    private fun scheduleStuckCheck(account: Account) {
        mainHandler.postDelayed({ checkStuckRegistration(account) }, 20000L)
    }

    private fun checkStuckRegistration(account: Account) {
        val a = this.account ?: return
        if (account !== a) return
        // Acts only if the same account is still in Progress after 20 s. A newer account, success
        // or failure makes it return.
        if (account.state != RegistrationState.Progress) return
        // Só recomeça sem chamada em curso.
        if ((core?.callsNb ?: 0) != 0) return
        sendDebugLog("registro_travado_recomeca")
        val args = lastRegisterArgs
        // True when the stored domain, in lowercase, is in tlsHosts. For those hosts lastRetryTime
        // is reset, so onRegistrationFailed skips its 20 s throttle and treats the stall as a
        // failure.
        val isTlsCascade = (args?.get(0) as? String)?.lowercase()?.let { it in tlsHosts } == true
        if (isTlsCascade) {
            // Fallback de transporte sem o throttle de 20s
            lastRetryTime = 0L
            onRegistrationFailed()
            return
        }
        // Demais hosts: reachability bounce + re-register
        if (args != null) {
            // For other hosts, SIP reachability is toggled off and on before a forced register
            // rebuilds the account.
            try {
                core?.setSipNetworkReachable(false)
                core?.setSipNetworkReachable(true)
            } catch (_: Exception) {}
            register(args[0] as String, args[1] as String, args[2] as String, args[3] as String, args[4] as Int, true)
        }
    }

    /**
     * Consecutive TCP failures for a tlsHosts domain. It is reset on TCP success, on a network
     * change and when switching to TLS.
     */
    private var tcpFailCount = 0

    /** Registro falhou → fallback TCP→TLS e volta TLS→TCP. */
    private fun onRegistrationFailed() {
        // Runs only for a stored domain in tlsHosts. Every path that continues ends by posting a
        // forced re-register, and register picks the transport through shouldUseTls.
        val args = lastRegisterArgs ?: return
        val domain = args[0] as String
        if (!tlsHosts.contains(domain.lowercase())) return
        val now = System.currentTimeMillis()
        // The failure came from an attempt to return to TCP. While the TLS window is open, the
        // cleared flag makes the next register use TLS again in 1.5 s, and the return attempt is
        // rescheduled. If the window has expired, handling falls through to the normal cascade.
        if (tlsReturnPending) {
            tlsReturnPending = false
            if (tlsRetryUntil > now) {
                sendDebugLog("tls_volta_tcp_falhou_fica_tls")
                scheduleRegisterRetry(args, 1500L)
                scheduleTlsRetry()
                return
            }
        }
        if (!usingTls) {
            // Within 20 s of a network change, a TCP failure is retried in 3 s without counting
            // toward the switch to TLS.
            if (now - lastNetworkChangeTime < 20000L) {
                sendDebugLog("tcp_falhou_rede_mudou_tenta_tcp")
                scheduleRegisterRetry(args, 3000L)
                return
            }
            val fails = tcpFailCount + 1
            tcpFailCount = fails
            if (fails < 3) {
                sendDebugLog("tcp_falhou_n_$fails")
                // The backoff grows with the count. The first failure retries in 3000 ms and the
                // second in 6000 ms; the third goes on to TLS.
                scheduleRegisterRetry(args, tcpFailCount * 3000L)
                return
            }
            // The switch to TLS happens at most once per 20 s. While throttled, no retry is posted
            // and the count stays at 3 or more.
            if (now - lastRetryTime < 20000L) return
            lastRetryTime = now
            tcpFailCount = 0
            // Opens a TLS window of 300000 ms (5 minutes). The 1.5 s retry below then registers
            // over TLS on port 5070.
            tlsRetryUntil = now + 300000L
            sendDebugLog("tcp_falhou_vai_tls")
            scheduleTlsRetry()
        } else {
            // On TLS the same 20 s throttle applies. If the window has already expired nothing is
            // retried; otherwise the window is closed so the retry goes back to TCP.
            if (now - lastRetryTime < 20000L) return
            lastRetryTime = now
            if (tlsRetryUntil <= now) return
            tlsRetryUntil = 0L
            mainHandler.removeCallbacks(tlsRetryTask)
            sendDebugLog("tls_falhou_volta_tcp")
        }
        scheduleRegisterRetry(args, 1500L)
    }

    /** Agenda a tentativa de voltar do TLS pro TCP (entre 1s e 2min). */
    private fun scheduleTlsRetry() {
        // The delay is the time left in the TLS window, clamped to between 1 s and 120 s. With 5
        // minutes left it waits 120000 ms, with 30 s left 30000 ms, and once expired 1000 ms.
        mainHandler.removeCallbacks(tlsRetryTask)
        mainHandler.postDelayed(
            tlsRetryTask,
            minOf(120000L, maxOf(tlsRetryUntil - System.currentTimeMillis(), 1000L)),
        )
    }

    /**
     * Acts only while the live account uses TLS for a tlsHosts domain. Active calls defer it to
     * another scheduleTlsRetry. Otherwise tlsReturnPending makes shouldUseTls return false, so the
     * immediate retry uses TCP, and a failure there is handled by the first branch of
     * onRegistrationFailed.
     */
    private fun runTlsRetry() {
        val args = lastRegisterArgs
        if (args != null && usingTls) {
            val domain = (args[0] as String).lowercase()
            if (tlsHosts.contains(domain)) {
                if ((core?.callsNb ?: 0) > 0) {
                    scheduleTlsRetry()
                    return
                }
                sendDebugLog("tls_tenta_voltar_tcp")
                tlsReturnPending = true
                scheduleRegisterRetry(args, 0L)
            }
        }
    }

    /**
     * TLS only for tlsHosts, inside the window and not during a return attempt. For example, 2
     * minutes after the switch to TLS with no return pending this yields true.
     */
    private fun shouldUseTls(domain: String): Boolean =
        tlsHosts.contains(domain.lowercase()) && System.currentTimeMillis() < tlsRetryUntil && !tlsReturnPending

    /**
     * A blocking GET with 2 s timeouts. Reading responseCode is what sends the request, so it is
     * only called from a background thread.
     */
    private fun sendLaunchHeartbeat() {
        try {
            val url = "https://api.acme.example/api/v1/debug/heartbeat?src=linphone&msg=launch_mainactivity"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            conn.responseCode
            conn.disconnect()
        } catch (_: Exception) {
            // offline/ignorar
        }
    }

    /** Abre a MainActivity para uma chamada recebida. */
    private fun startMainActivityForCall(context: Context, callerNumber: String, callerName: String) {
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from the application context.
                // SINGLE_TOP and REORDER_TO_FRONT bring back an existing instance instead of
                // stacking a new one.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                putExtra(EXTRA_INCOMING_CALL, true)
                putExtra(EXTRA_CALLER_NAME, callerName)
                putExtra(EXTRA_CALLER_NUMBER, callerNumber)
            }
            context.startActivity(intent)
            Log.i(TAG, "MainActivity lançada para chamada de $callerNumber")
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao lançar MainActivity: $e")
        }
    }

    // ─── Diagnóstico (servidor) ─────────────────────────────────────────
    /** Manda debug pro servidor. Assíncrono, ignora erro. */
    private fun sendDebugLog(msg: String) {
        // Starts one thread per message, so messages can arrive out of order. The text is
        // URL-encoded and every failure is ignored.
        Thread {
            try {
                val encoded = URLEncoder.encode(msg, "UTF-8")
                val url = "https://api.acme.example/api/v1/debug/heartbeat?src=linphone&msg=$encoded"
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
                // offline/ignorar
            }
        }.start()
    }

    /** Força o registro corrente a re-autenticar (refresh SIP). */
    fun refreshRegistrations() {
        // Both early returns are only reported to the debug endpoint. The caller gets no result
        // either way.
        if (core == null) { sendDebugLog("refresh_FAIL_core_null"); return }
        if (account == null) { sendDebugLog("refresh_FAIL_no_account"); return }
        try {
            // re-REGISTER com a mesma config
            core?.refreshRegisters()
            sendDebugLog("refresh_called")
        } catch (e: Exception) {
            sendDebugLog("refresh_error_" + e.javaClass.simpleName)
            Log.w(TAG, "refreshRegisters falhou: $e")
        }
    }

    // ─── Registro SIP ────────────────────────────────────────────────────────────

    fun register(
        domain: String,
        username: String,
        password: String,
        displayName: String,
        port: Int = 5060,
        force: Boolean = false,
    ) {
        // Decides the call-only mode, stores the args and ensures a core exists. If a matching
        // account is already fine it only re-emits its state; otherwise it replaces account and
        // credentials and creates a new account on the transport chosen by shouldUseTls.
        sendDebugLog("register_called_${username}_at_${domain}_${port}${if (force) "_forcado" else ""}")
        // Só-ligar: a conta é criada sem registro SIP.
        val soLigar = AppPackages.isOtherAppInstalled()
        // The mode is evaluated again on every call. A change between call-only and registering
        // forces a rebuild below.
        if (soLigar) sendDebugLog("register_so_ligar_ramal_no_acme")
        // Persiste os args pra re-registrar em fallback.
        lastRegisterArgs = arrayOf<Any>(domain, username, password, displayName, port)
        // Reinicializa o core se ainda não existe.
        if (core == null) {
            // Rebuilding only works if init ran before and set appContext; otherwise the next line
            // reports the failure and returns.
            appContext?.let {
                sendDebugLog("register_reinit_core")
                init(it)
            }
        }
        val c = core ?: run { sendDebugLog("register_FAIL_core_null"); return }

        // Se a conta certa já existe, não recria:
        //  - registrada → noop + avisa a UI
        //  - em registro → deixa terminar (registerStuckSince trata o travado)
        val existingAccount = if (force || soLigar != callOnly) null else account
        // existingAccount is null when force is set or the mode changed, and then the account is
        // always rebuilt. A call-only account with the same username and domain only re-emits
        // "so_ligar".
        if (existingAccount != null && soLigar) {
            val id = existingAccount.params.identityAddress
            if (id?.username == username && id.domain == domain) {
                sendDebugLog("register_noop_so_ligar"); emitEvent(mapOf("type" to "registration", "state" to "so_ligar", "message" to "noop_resync"))
                return
            }
        }
        if (existingAccount != null && !soLigar) {
            val st = existingAccount.state
            val nowMs = SystemClock.elapsedRealtime()
            // registerStuckSince uses elapsedRealtime and marks the first register call that saw
            // Progress. Example: first seen at t, and a call at t+30 s is over 25 s, so the
            // network is bounced and the account rebuilt.
            if (st != RegistrationState.Progress) registerStuckSince = 0L
            else if (registerStuckSince == 0L) registerStuckSince = nowMs
            // Em Progress por mais de 25s: bounce de rede (só sem chamada) e recria a conta.
            val stuckLong = st == RegistrationState.Progress && (nowMs - registerStuckSince) > 25000L
            if (stuckLong) {
                sendDebugLog("register_stuck_progress_reset")
                // The reachability bounce is skipped while any call exists, but the rebuild below
                // still happens.
                if (c.callsNb == 0) { c.setSipNetworkReachable(false); c.setSipNetworkReachable(true) }
            } else if (st == RegistrationState.Ok || st == RegistrationState.Progress) {
                val id = existingAccount.params.identityAddress
                if (id?.username == username && id.domain == domain) {
                    sendDebugLog("register_noop_already_${st}")
                    Log.i(TAG, "register noop — conta $username@$domain já $st")
                    // Same identity, already Ok or still Progress within 25 s: nothing is
                    // recreated and the UI gets a "noop_resync" event. Any other state, such as
                    // Failed, falls through to a rebuild.
                    val stateStr = when (st) {
                        RegistrationState.Ok -> "registered"
                        RegistrationState.Progress -> "registering"
                        else -> "unregistered"
                    }
                    emitEvent(mapOf("type" to "registration", "state" to stateStr, "message" to "noop_resync"))
                    return
                }
            }
        }

        // Old account and credentials are removed first, so the core holds only the ones created
        // below.
        val a = account
        if (a != null) c.removeAccount(a)
        val auth = authInfo
        if (auth != null) c.removeAuthInfo(auth)

        val info = Factory.instance().createAuthInfo(username, null, password, null, null, domain)
        c.addAuthInfo(info)
        authInfo = info

        val params = c.createAccountParams()
        val identity = Factory.instance().createAddress("sip:$username@$domain")
        identity?.displayName = displayName
        params.identityAddress = identity

        // Determina transporte do servidor
        val useTls = shouldUseTls(domain)
        // TLS always uses port 5070 and ignores the port argument. TCP uses the argument, 5060 by
        // default. Example: a tlsHosts domain inside its window gives sip:domain:5070 with Tls
        // transport.
        val serverAddr = Factory.instance().createAddress("sip:$domain:${if (useTls) 5070 else port}")
        serverAddr?.transport = if (useTls) TransportType.Tls else TransportType.Tcp
        params.serverAddress = serverAddr
        // Recorded so the listener and the fallback cascade know which transport the live account
        // uses.
        usingTls = useTls
        // A call-only account is still added as the default account and used to place calls, but
        // it sends no REGISTER.
        params.setRegisterEnabled(!soLigar)
        // Registration expires after 120 seconds, refreshed inside the refresh_window settings set
        // in init.
        params.expires         = 120  // refresh a cada 2min
        params.setOutboundProxyEnabled(true)
        val account = c.createAccount(params)
        // callOnly is set before addAccount, so any registration callback for the new account
        // already sees the new mode.
        registerStuckSince = 0L
        callOnly = soLigar
        c.addAccount(account)
        c.defaultAccount = account
        this.account = account
        // A call-only account returns here, without a stuck check, because it never enters
        // Progress.
        if (soLigar) {
            sendDebugLog("conta_so_ligar_criada_${if (useTls) "TLS" else "TCP"}_${if (useTls) 5070 else port}")
            emitEvent(mapOf("type" to "registration", "state" to "so_ligar", "message" to "conta_so_ligar"))
            Log.i(TAG, "Conta só para ligar (ACME recebe): $username@$domain")
            return
        }
        sendDebugLog("register_account_created_${if (useTls) "TLS" else "TCP"}_${if (useTls) 5070 else port}")
        // Agenda a checagem de "registrando travado" em 20s.
        scheduleStuckCheck(account)
        Log.i(TAG, "Registro disparado: $username@$domain " +
            "${if (useTls) "TLS" else "TCP"}:${if (useTls) 5070 else port}")
    }

    /** Desliga o registro da conta atual e sai do modo só-ligar. */
    fun disableRegistration() {
        // callOnly is cleared even without an account. Params are cloned, changed and set back
        // rather than edited in place. Later registration events are then forwarded with their
        // real states and failures reach the cascade again.
        if (core == null) return
        callOnly = false
        val acc = account ?: return
        val params = acc.params.clone()
        params.setRegisterEnabled(false)
        acc.params = params
    }

    /** Registra com as credenciais salvas pelo Flutter, se ainda não há conta. */
    fun registerFromCache(ctx: Context) {
        val now = System.currentTimeMillis()
        // Skips when an account exists or the last attempt was under 5 s ago. The timestamp is
        // stored before prefs are read, so a failed attempt throttles too.
        if (account != null || now - lastCacheRegisterTime < 5000L) return
        lastCacheRegisterTime = now
        try {
            // Reads the file and the "flutter." key prefix used by Flutter's shared_preferences
            // plugin. The domain falls back to the host in tlsHosts and the port stays at the
            // default 5060.
            val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val ramal = prefs.getString("flutter.sip_ramal", null)
            val pwd = prefs.getString("flutter.sip_pwd", null)
            if (!ramal.isNullOrEmpty() && !pwd.isNullOrEmpty()) {
                val domain = prefs.getString("flutter.sip_domain", null) ?: "sip.acme.example"
                val display = prefs.getString("flutter.sip_display", null) ?: ""
                register(domain, ramal, pwd, display)
            }
        } catch (e: Exception) {
            Log.w(TAG, "registrarDoCache: $e")
        }
    }

    private fun notifyIncomingCall(callerDisplayName: String, callerNumber: String) {
        // Does nothing without appContext. The heartbeat runs on its own thread and the activity
        // is started on the main thread.
        val context = appContext ?: return
        Thread { sendLaunchHeartbeat() }.start()
        mainHandler.post {
            startMainActivityForCall(context, callerNumber, callerDisplayName)
        }
    }

    /** Disca com o header X-Ervox-Entrega; true se ficou alguma chamada ativa. */
    fun placeDeliveryCall(ramal: String, recordFile: String?): Boolean {
        // getBusyReason already ensures no call is active. A true result therefore means the new
        // invite created a call.
        val motivo = getBusyReason()
        if (motivo != null) {
            return false
        }
        return try {
            placeCall(target = ramal, recordFile = recordFile, isDelivery = true)
            listActiveCalls().isNotEmpty()
        } catch (e: Exception) {
            Log.w(TAG, "ligarEntrega: $e")
            false
        }
    }

    // ─── Grupo (conferência local) ──────────────────────────────────────────────
    // Monta uma Conference em cima da chamada atual e adiciona o convidado.

    /** Convida [target] pro bloco; true se o convite foi aceito pelo core. */
    fun addToConference(target: String): Boolean {
        // Requires a host call, taken from conferenceHostCall, currentCall or the core's current
        // call in that order. The first invite creates an audio-only conference with the local
        // participant and adds the host call, and later invites reuse it.
        val c = core ?: return false
        val hostCall = conferenceHostCall ?: currentCall ?: c.currentCall ?: return false
        // A target with "@" is used verbatim; otherwise it becomes sip:<target>@<account domain>.
        // Example: "202" becomes sip:202@<domain>.
        val uri = if (target.contains("@")) {
            target
        } else {
            val a = account ?: return false
            val domain = a.params?.domain ?: return false
            "sip:$target@$domain"
        }
        val address = Factory.instance().createAddress(uri) ?: return false
        val result: Int
        try {
            var conf = conference
            if (conf == null) {
                val confParams = c.createConferenceParams(null) ?: return false
                confParams.setVideoEnabled(false)
                confParams.setLocalParticipantEnabled(true)
                conf = c.createConferenceWithParams(confParams) ?: return false
                conference = conf
                conferenceHostCall = hostCall
                conf.addParticipant(hostCall)
            }
            result = conf.addParticipant(address)
            Log.i(TAG, "grupo: convidou $uri (r=$result)")
            publishGroupState()
        } catch (e: Exception) {
            Log.e(TAG, "grupo: erro ao adicionar", e)
            return false
        }
        // True only when addParticipant returned 0. Any exception, missing account or unparsable
        // address gives false.
        return result == 0
    }

    /**
     * Null means free. "sem_core" or "sem_conta" means there is no core, account or domain, and
     * "ocupado" means any call that is not ended.
     */
    private fun getBusyReason(): String? {
        val c = core ?: return "sem_core"
        val acc = account?.params ?: return "sem_conta"
        val domain = acc.domain ?: return "sem_conta"
        val chamadas = listActiveCalls()
        return when {
            chamadas.isNotEmpty() -> "ocupado"
            else -> null
        }
    }

    // Troca de rede → re-registro (ver NetworkChangeCallback).
    private fun registerNetworkCallback(context: Context) {
        // Registers once per process. A failure is only reported, and network changes then go
        // unnoticed.
        if (networkCallback != null) return
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val callback = NetworkChangeCallback()
            cm.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        } catch (e: Exception) {
            sendDebugLog("rede_callback_FAIL_" + e.javaClass.simpleName)
        }
    }

    /**
     * Tracks the default network by its toString value. The first network is recorded without
     * action, and each change restarts a 1.5 s debounce.
     */
    private class NetworkChangeCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            val networkStr = network.toString()
            val anterior = currentNetwork
            currentNetwork = networkStr
            if (anterior != null && anterior != networkStr) {
                // Debounce de 1.5s pra absorver flap de rede.
                mainHandler.removeCallbacks(networkChangedTask)
                mainHandler.postDelayed(networkChangedTask, 1500)
            }
        }
    }

    /** Rede mudou: zera o estado de transporte e re-registra (sem chamada em curso). */
    private fun onNetworkChanged() {
        // Does nothing while any call exists; the new network is already stored, so that change is
        // not acted on later. Otherwise it clears the whole cascade so register chooses TCP, and
        // marks the change time for the 20 s grace in onRegistrationFailed.
        val c = core ?: return
        val args = lastRegisterArgs ?: return
        if (c.callsNb > 0) return
        sendDebugLog("rede_mudou_reregistra")
        tlsRetryUntil = 0L
        lastRetryTime = 0L
        lastNetworkChangeTime = System.currentTimeMillis()
        tcpFailCount = 0
        tlsReturnPending = false
        mainHandler.removeCallbacks(tlsRetryTask)
        pendingRegisterTask?.let { mainHandler.removeCallbacks(it) }
        pendingRegisterTask = null
        try {
            c.setSipNetworkReachable(false)
            c.setSipNetworkReachable(true)
        } catch (_: Exception) {}
        // Forced, so the account is rebuilt on the new network even if it reported Ok.
        register(args[0] as String, args[1] as String, args[2] as String, args[3] as String, args[4] as Int, true)
    }

    // ─── Ligar saida ──────────────────────────────────────────────────────────────

    /**
     * Ligação de saída:
     *  - params.mediaEncryption=None desliga SRTP.
     *  - Se [recordFile] presente, grava a chamada nesse arquivo.
     *  - Com [isDelivery], manda o header `X-Ervox-Entrega: 1`.
     */
    fun placeCall(target: String, recordFile: String? = null, isDelivery: Boolean = false) {
        // Returns silently without a core, without an account or domain for bare targets, or on an
        // address that does not parse. The caller learns of failure only through listActiveCalls
        // or later events.
        val c = core ?: return

        val uri = if (target.contains("@")) {
            target
        } else {
            val a = account ?: return
            val domain = a.params?.domain ?: return
            "sip:$target@$domain"
        }
        val address = Factory.instance().createAddress(uri) ?: return
        val callParams = c.createCallParams(null) ?: return
        callParams.mediaEncryption = MediaEncryption.None
        // Grava desde o inicio quando pedido.
        if (!recordFile.isNullOrBlank()) {
            // recording becomes true only if setRecordFile did not throw. Recording then starts at
            // the first StreamsRunning.
            try { callParams.setRecordFile(recordFile); recording = true }
            catch (e: Exception) { Log.w(TAG, "recordFile: $e") }
        }
        if (isDelivery) {
            try { callParams.addCustomHeader("X-Ervox-Entrega", "1") }
            catch (e: Exception) { Log.w(TAG, "header entrega: $e") }
        }
        if (callOnly) sendDebugLog("liga_pela_conta_so_ligar" + (if (isDelivery) "_entrega" else ""))
        // The returned call is not kept here. currentCall is set when the core reports the new
        // call's state.
        c.inviteAddressWithParams(address, callParams)
        Log.i(TAG, "call → $uri" + if (recording) " (gravando)" else "")
    }

    /**
     * Inside a conference, pausing leaves and resuming enters it as the local participant, instead
     * of pausing a single call.
     */
    fun setPaused(paused: Boolean) {
        val conf = conference
        if (conf != null) {
            try { if (paused) conf.leave() else conf.enter() } catch (_: Exception) {}
            return
        }
        val call = currentCall ?: core?.currentCall ?: return
        try {
            if (paused) call.pause() else call.resume()
        } catch (_: Exception) {}
    }

    // ─── GRUPO / CONFERÊNCIA ─────────────────────────────────────────────────────

    /** Chamadas ativas (não encerradas). */
    private fun listActiveCalls(): List<Call> {
        // Keeps every call not in End, Released or Error, paused or ringing ones included. Without
        // a core it is empty.
        return core?.calls
            ?.filter { it.state != Call.State.End && it.state != Call.State.Released && it.state != Call.State.Error }
            ?: emptyList()
    }

    /**
     * Members are all active calls, not only conference participants. "ativo" tells whether a
     * conference object exists.
     */
    private fun publishGroupState() {
        val membros = listActiveCalls().map { c ->
            val ra = c.remoteAddress
            mapOf(
                "numero" to (ra?.username ?: ""),
                "nome"   to (ra?.displayName ?: (ra?.username ?: "")),
                "estado" to (c.state?.name ?: ""),
            )
        }
        emitEvent(mapOf("type" to "grupo", "ativo" to (conference != null), "membros" to membros))
    }

    /**
     * A call-only account counts as ready as soon as it exists, since it never reaches Ok.
     */
    fun isReadyToCall(): Boolean =
        // Só-ligar mantém a conta sem registro, mas pronta pra discar.
        isAccountRegistered() || (callOnly && account != null)

    fun isAccountRegistered(): Boolean =
        account?.state == RegistrationState.Ok

    /**
     * Order matters. The conference is terminated first, then any remaining calls if more than one
     * is active; otherwise only the current call ends.
     */
    fun hangUp() {
        // derruba o bloco inteiro de uma vez (anfitrião + pontas, se houver)
        conference?.let {
            try { it.terminate() } catch (_: Exception) {}
            conference = null
        }
        // se sobrou mais de uma ligação, encerra todas
        val restantes = listActiveCalls()
        if (restantes.size > 1) {
            restantes.forEach { c -> try { c.terminate() } catch (_: Exception) {} }
            return
        }
        val call = currentCall ?: core?.currentCall ?: return
        try {
            call.terminate()
        } catch (_: Exception) {}
    }

    // ─── Ciclo de Vida ───────────────────────────────────────────────────────────

    fun init(context: Context) {
        // Reentrância defensiva: init pode ser chamado múltiplas vezes.
        if (core != null) {
            // Once a core exists, init returns. register relies on this and calls init only when
            // core is null.
            sendDebugLog("init_skip_already_inited")
            return
        }
        sendDebugLog("init_start")
        // Stored before the core is created, so register can still retry init after a failed
        // start.
        appContext = context.applicationContext
        try {
            val factory = Factory.instance()
            factory.setLogCollectionPath(context.filesDir.absolutePath)
            factory.enableLogCollection(LogCollectionState.Enabled)
            // Created without config files. All settings below are applied in code.
            val c = factory.createCore(null, null, context)
            c.addListener(coreListener)
            c.setKeepAliveEnabled(true)
            // TLS: porta definida e verificação de certificado e CN do servidor.
            try {
                val tr = c.transports
                // A TLS port of 0 is changed to -1 so the core picks a random local port and TLS
                // stays usable.
                if (tr.tlsPort == 0) {
                    tr.tlsPort = -1
                    c.transports = tr
                }
                // Server certificate and CN checks are on. The root CA is only reported as present
                // or empty.
                c.verifyServerCertificates(true)
                c.verifyServerCn(true)
                val rootCa = c.rootCa
                sendDebugLog("tls_rootca_" + if (!rootCa.isNullOrEmpty()) "ok" else "vazio")
            } catch (e: Exception) {
                sendDebugLog("tls_init_FAIL_" + e.javaClass.simpleName)
            }
            c.setPushNotificationEnabled(false)
            // With auto-iterate the core runs its own iterate loop, so nothing here needs to call
            // iterate.
            c.setAutoIterateEnabled(true)
            // Keepalive e janela de refresh do registro.
            try {
                // Sends SIP keepalives every 15 s, including on TCP and TLS, with SRV lookup
                // enabled.
                c.config.setInt("sip", "keepalive_period", 15)
                c.config.setInt("net", "dns_srv_enable", 1)
                c.config.setInt("sip", "tcp_tls_keepalive", 1)
                c.config.setInt("sip", "refresh_window_min", 30)
                c.config.setInt("sip", "refresh_window_max", 60)
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao configurar keepalive avançado: $e")
            }
            // Áudio: echo cancellation ON, ganho de reprodução +6dB, jitter buffer de 100ms.
            try {
                c.setEchoCancellationEnabled(true)
                c.playbackGainDb = 6f
                // The jitter buffer starts at 100 ms and adapts. DTX is off, so silence is still
                // sent.
                c.audioJittcomp = 100
                c.config.setInt("rtp", "audio_adaptive_jitt_comp_enabled", 1)
                c.config.setInt("misc", "audio_dtx", 0)  // DTX OFF
            } catch (e: Exception) {
                Log.w(TAG, "Falha ao config audio: $e")
            }
            // Codecs: só opus, PCMA e PCMU habilitados.
            try {
                val preferred = listOf("opus", "PCMA", "PCMU")
                // The mime type is compared case-insensitively. Every audio payload type other
                // than opus, PCMA and PCMU is disabled.
                c.audioPayloadTypes.forEach { pt ->
                    val mime = pt.mimeType.lowercase()
                    val isPreferred = preferred.any { p -> p.lowercase() == mime }
                    pt.enable(isPreferred)
                }
                sendDebugLog("codecs_set_opus_pcma_pcmu")
            } catch (e: Exception) {
                sendDebugLog("codecs_FAIL_" + e.javaClass.simpleName)
                Log.w(TAG, "Falha ao configurar codecs: $e")
            }
            c.start()

            // The field is set only after start succeeds. Any exception leaves core null, so a
            // later register can try init again.
            core = c
            // Registered only after a successful start, so onNetworkChanged always finds a core.
            registerNetworkCallback(context.applicationContext)
            sendDebugLog("init_ok_v" + c.version)
            Log.i(TAG, "Linphone Core iniciado — v${c.version}")
        } catch (e: Exception) {
            sendDebugLog("init_FAIL_" + e.javaClass.simpleName)
            Log.e(TAG, "Falha ao iniciar Core", e)
        }
    }
}
