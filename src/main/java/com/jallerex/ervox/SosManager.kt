/*
 * Handles an incoming SOS from a trusted contact by ringing a looping alarm and posting a
 * full-screen notification, then passing the tapped notification's data to Flutter and streaming
 * the device's position while the SOS is active. handleAlert is the entry point for a push: it
 * filters duplicates through alertTimes and resolvedTimes, posts the notification, calls
 * startAlarm and may show an overlay or launch MainActivity. Tapping the notification comes back
 * through handleIntent, which stores pendingData and pings the MethodChannel so consumePendingData
 * can hand it over once. endAlert and resolveAlert close the cycle. startTracking and stopTracking
 * run a location loop on the main looper that posts positions to the server on background threads.
 */
package com.jallerex.ervox

import alerts.AppPackages
import alerts.CallNotifier
import alerts.DebugReporter
import alerts.LoginApprovalHandler
import alerts.ResourceIds
import alerts.SosOverlay
import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Gerencia o aviso de SOS de um contato de confiança: toca o alarme, mostra a
 * notificação em tela cheia, entrega ao Flutter o aviso tocado e rastreia a
 * posição enquanto o SOS está ativo.
 */
object SosManager {

    /**
     * Push fields carried through the flow: buildOpenIntent copies them into extras prefixed with
     * "sos_", handleIntent reads them back, and handleAlert passes the same subset to the overlay.
     * A key missing here is silently dropped along the whole path.
     */
    private val extraKeys = listOf(
        "alerta_id", "sala_id", "nome", "user_id",
        "lat", "lng", "endereco", "mapa_url",
    )

    /**
     * Only the latest tapped notification is kept; a second tap before consumePendingData
     * overwrites the first. Marked volatile so a write on one thread is visible to a reader on
     * another.
     */
    @Volatile private var pendingData: Map<String, String>? = null
    /**
     * Set by setListener; null means no Flutter side is attached, and every invokeMethod call is
     * then skipped by the safe call.
     */
    @Volatile private var listener: MethodChannel? = null

    /**
     * Owned by startAlarm and stopAlarm, which both synchronize on this object; non-null only
     * while a sound is actually playing.
     */
    private var alarmPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    // Rastreio de localização enquanto o SOS está ativo: a posição vai direto
    // ao servidor.
    @Volatile private var activeAlertId: String? = null
    /**
     * These two are always set and cleared as a pair: stopLocationUpdates needs both to
     * unregister, and it nulls both afterwards.
     */
    private var locationManager: LocationManager? = null
    private var locationListener: LocationListener? = null
    /**
     * Most recent fix from SosLocationListener, which TrackingRunnable resends when no new fix has
     * arrived. It is cleared on every stop so a new alert never reuses the old position.
     */
    @Volatile private var lastLocation: Location? = null
    /**
     * Elapsed-realtime timestamp of the last send attempt, shared by the listener's 15 s throttle
     * and the runnable's 14 s resend check.
     */
    @Volatile private var lastSendTime = 0L
    /**
     * Captured in startTracking because sendLocation has no Context parameter; it stays set after
     * stopTracking.
     */
    private var appContext: Context? = null
    /**
     * Main-looper handler, so TrackingRunnable, the location callbacks and the 404/409 stop all
     * run on one thread.
     */
    private val trackingHandler = Handler(Looper.getMainLooper())
    /**
     * A single instance, so removeCallbacks(trackingTask) in stopLocationUpdates cancels exactly
     * the runnable that was posted.
     */
    private val trackingTask = TrackingRunnable()

    // Encerra o alarme sozinho depois de um tempo, caso ninguém toque no aviso.
    private val alarmHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as a field so stopAlarm can remove this exact callback; a new lambda would not match in
     * removeCallbacks.
     */
    private val stopAlarmTask = Runnable { stopAlarm() }

    // Memória curta dos avisos: um segundo aviso do mesmo alerta dentro da
    // janela é ignorado, e um alerta já resolvido não volta a tocar por um
    // tempo. As entradas expiram para o mapa não crescer para sempre.
    private val alertTimes = ConcurrentHashMap<String, Long>() // último aviso do alerta
    /**
     * Unlike alertTimes, this map is not pruned in handleAlert; an entry only blocks re-alerting
     * while it is younger than RESOLVED_GUARD_MS.
     */
    private val resolvedTimes = ConcurrentHashMap<String, Long>() // término do alerta
    private const val REALERT_WINDOW_MS = 120_000L            // 2min: recebimento duplicado
    private const val RESOLVED_GUARD_MS = 1_800_000L          // 30min
    /**
     * 8 minutes, longer than REALERT_WINDOW_MS, so pruning never removes an entry that is still
     * inside its duplicate window.
     */
    private const val ALERT_MEMORY_TTL_MS = 480_000L

    // Duração do alarme sem ninguém agir: 2 minutos.
    private const val ALARM_DURATION_MS = 120_000L

    /**
     * Processa um aviso de SOS recebido por push: ignora avisos repetidos ou de
     * alertas já resolvidos, mostra a notificação em tela cheia, toca o alarme e
     * abre a tela do SOS quando possível.
     */
    fun handleAlert(ctx: Context, data: Map<String, String>) {
        // An alert without an id cannot be deduplicated or given a notification id, so it is
        // dropped.
        val alertaId = data["alerta_id"].orEmpty()
        if (alertaId.isEmpty()) return

        // Alerta já resolvido ou repetido há pouco: não recomeça alarme nem tela.
        val now = SystemClock.elapsedRealtime()
        // Example: resolved at t=0 and pushed again at t=10 min. 600000 < 1800000, so it is
        // ignored. The same push at t=31 min passes this check.
        val resolvedAt = resolvedTimes[alertaId]
        if (resolvedAt != null && now - resolvedAt < RESOLVED_GUARD_MS) {
            DebugReporter.sendDebugAsync("sos", "aviso_ja_tratado")
            return
        }
        var repetido = false
        // compute runs atomically per key, so two concurrent pushes for one alert cannot both
        // pass. A duplicate keeps the old timestamp, so the window counts from the accepted push:
        // pushes at 0 s and 60 s give one alarm, and a push at 130 s rings again.
        alertTimes.compute(alertaId) { _, last ->
            if (last == null || now - last >= REALERT_WINDOW_MS) now
            else { repetido = true; last }
        }
        if (repetido) {
            DebugReporter.sendDebugAsync("sos", "aviso_repetido_ignorado")
            return
        }
        // Pruning happens only after a push is accepted; entries older than 8 minutes are dropped.
        alertTimes.entries.removeIf { now - it.value > ALERT_MEMORY_TTL_MS }

        // A blank name falls back to a generic phrase, so the title becomes "SOS · Um contato seu"
        // rather than a bare "SOS".
        val nome = data["nome"].orEmpty().ifBlank { "Um contato seu" }
        // Must run before notify, because on Android O and later a notification posted to a
        // missing channel is not shown.
        createChannel(ctx)

        // The same id is used later by resolveAlert to cancel this notification, so both sides
        // must derive it from the alert id alone.
        val notifId = notificationId(alertaId)
        // Tocar no aviso abre a tela do SOS (ação padrão), sem ligar sozinho.
        val openPending = PendingIntent.getActivity(
            ctx, notifId,
            buildOpenIntent(ctx, data, getOpenAction()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Botão de atender dentro do aviso.
        val joinPending = PendingIntent.getActivity(
            ctx, notifId + 1,
            buildOpenIntent(ctx, data, getJoinAction()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Body text used both as the collapsed content text and as the expanded BigTextStyle text.
        val corpo =
            "$nome acionou o SOS e precisa de ajuda agora. Toque para atender a chamada."
        // setTimeoutAfter matches ALARM_DURATION_MS, so the ongoing notification disappears at
        // about the same time the alarm stops itself.
        val notification = NotificationCompat.Builder(ctx, SOS_CHANNEL_ID)
            .setSmallIcon(ResourceIds.notificationIcon)
            .setContentTitle(buildTitle(nome))
            .setContentText(corpo)
            .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(buildTitle(nome)).bigText(corpo))
            .setColor(Color.RED)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true) // não some arrastando — é um aviso de chamada
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setTimeoutAfter(ALARM_DURATION_MS)
            .setContentIntent(openPending)
            .setFullScreenIntent(openPending, true)
            .addAction(0, "Atender a chamada", joinPending)
            .build()
        // Repete o som da notificação até o aviso ser cancelado ou aberto.
        @Suppress("DEPRECATION")
        notification.flags = notification.flags or Notification.FLAG_INSISTENT

        // Posting again for the same alert id replaces the existing notification rather than
        // stacking a second one.
        NotificationManagerCompat.from(ctx).notify(notifId, notification)

        // Toca o alarme.
        val audioAtivo = startAlarm(ctx)
        // Reads canUseFullScreen only for the debug line; the real decision is made again further
        // down.
        DebugReporter.sendDebugAsync(
            "sos",
            "aviso alerta=$alertaId tela_cheia=${CallNotifier.canUseFullScreen(ctx)} som=$audioAtivo",
        )
        // Interface do app ainda não pronta e sobreposição permitida: mostra o
        // painel por cima das outras telas.
        if (!LoginApprovalHandler.isUiReady() &&
            SosOverlay.hasOverlayPermission(ctx)) {
            // Only the keys present in the push are passed, so the overlay never receives null
            // values.
            val overlayExtras = extraKeys.mapNotNull { key -> data[key]?.let { key to it } }.toMap()
            // The lambda runs when the overlay asks to open the app. The early return that follows
            // skips the direct activity launch below, so the screen is not opened twice.
            SosOverlay.show(ctx, overlayExtras, ALARM_DURATION_MS) {
                launchSosScreen(ctx, data)
            }
            return
        }
        // When full-screen intents are allowed, the notification opens the screen by itself.
        // Otherwise a direct start is attempted, and any exception from the system refusing it is
        // swallowed.
        if (!CallNotifier.canUseFullScreen(ctx)) {
            // Sem tela cheia liberada, tenta abrir a tela do SOS direto.
            try { ctx.startActivity(buildOpenIntent(ctx, data, getOpenAction())) } catch (_: Exception) {}
        }
    }

    /** Abre a tela do SOS no app. */
    private fun launchSosScreen(ctx: Context, data: Map<String, String>) {
        // Uses the open action, so handleIntent records the action as "abrir" and leaves the alarm
        // running.
        ctx.startActivity(buildOpenIntent(ctx, data, getOpenAction()))
        DebugReporter.sendDebugAsync("sos", "abriu_tela_no_app")
    }

    /**
     * Both the notification actions and the direct launches go through this builder, which
     * guarantees that handleIntent finds the same "sos_" extras and one of the two action strings.
     */
    private fun buildOpenIntent(ctx: Context, data: Map<String, String>, action: String): Intent =
        Intent(ctx, MainActivity::class.java).apply {
            this.action = action
            // SINGLE_TOP: entrega a intent à MainActivity que já está no topo.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            for (key in extraKeys) data[key]?.let { putExtra("sos_$key", it) }
        }

    fun buildTitle(nome: String): String =
        if (nome.isBlank()) "SOS" else "SOS · $nome"

    /**
     * Toca o alarme em loop e vibra até alguém agir ou o tempo acabar, pelo
     * fluxo de ALARME. Retorna se algum som começou a tocar.
     */
    @Synchronized
    fun startAlarm(ctx: Context): Boolean {
        // Stops any previous player, vibration and timeout first, so a new alert never leaves two
        // alarms looping. The call re-enters this object's lock from the same thread.
        stopAlarm()
        val app = ctx.applicationContext
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // Sobe o volume de alarme ao máximo antes de tocar.
        try {
            // Raises only the alarm stream and passes flags 0, so no volume UI appears. Failures
            // are ignored so that the sound can still start.
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val maxAlarme = am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
            if (am.getStreamVolume(AudioManager.STREAM_ALARM) < maxAlarme) {
                @Suppress("DEPRECATION")
                am.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarme, 0)
            }
        } catch (_: Exception) {
        }

        // Tenta o som do app, o alarme padrão e por último o toque de chamada.
        val candidatas = listOf<Uri?>(
            Uri.parse("android.resource://${app.packageName}/raw/ervox_alarme"),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        )
        // Candidates are tried in order and the loop stops at the first one that prepares and
        // starts. A null default URI is skipped.
        for (uri in candidatas) {
            if (uri == null) continue
            var player: MediaPlayer? = null
            try {
                // Alarme de verdade: repete em loop até alguém tocar no aviso.
                val novo = MediaPlayer()
                player = novo
                novo.apply {
                    setAudioAttributes(attrs)
                    setDataSource(app, uri)
                    isLooping = true
                    prepare()
                    start()
                }
                alarmPlayer = novo
                break
            } catch (_: Exception) {
                // Tenta a próxima candidata.
                try { player?.release() } catch (_: Exception) {}
                // After all candidates fail, alarmPlayer stays null, startAlarm returns false and
                // only the vibration runs.
                alarmPlayer = null
            }
        }

        // Vibração em loop até o usuário agir (índice 0 repete o padrão inteiro);
        // é cancelada junto com o player.
        try {
            val vib = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Pattern: 0 ms delay, then three 800 ms pulses separated by 300 ms gaps, then a 1000
            // ms pause, giving a 4000 ms cycle that repeats from index 0.
            val pattern = longArrayOf(0, 800, 300, 800, 300, 800, 1000)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(pattern, 0)
            }
            vibrator = vib
        } catch (_: Exception) {
        }

        // Segurança: se ninguém agir, o alarme encerra sozinho após a duração.
        alarmHandler.postDelayed(stopAlarmTask, ALARM_DURATION_MS)
        // The auto-stop was posted above, so even with no sound the vibration is cancelled by
        // stopAlarm after 2 minutes.
        return alarmPlayer != null
    }

    @Synchronized
    fun stopAlarm() {
        // Removes the pending timeout so that an old auto-stop cannot cut short an alarm started
        // later.
        alarmHandler.removeCallbacks(stopAlarmTask)
        try { alarmPlayer?.stop() } catch (_: Exception) {}
        try { alarmPlayer?.release() } catch (_: Exception) {}
        alarmPlayer = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    /**
     * Trata as intents do aviso de SOS, guarda os dados como pendentes e avisa
     * o Flutter. Outras ações retornam false sem efeito.
     */
    fun handleIntent(ctx: Context, intent: Intent?): Boolean {
        // A null intent or an unknown action returns false, letting the caller handle the intent
        // some other way.
        val action = intent?.action ?: return false
        if (action != getOpenAction() && action != getJoinAction()) return false
        // The join action maps to "entrar" and the plain tap maps to "abrir"; Flutter reads this
        // "acao" key to decide what to do.
        val data = mutableMapOf("acao" to if (action == getJoinAction()) "entrar" else "abrir")
        for (key in extraKeys) {
            intent.getStringExtra("sos_$key")?.let { data[key] = it }
        }
        // The data is stored before Flutter is notified, so a consumePendingData call triggered by
        // "pendente" already sees it.
        pendingData = data

        // O botão de atender silencia o alarme na hora.
        if (action == getJoinAction()) stopAlarm()

        DebugReporter.sendDebugAsync("sos", "abriu_pelo_aviso acao=${data["acao"]}")
        // Sends only a signal with no payload; the data itself is fetched through
        // consumePendingData.
        try { listener?.invokeMethod("pendente", null) } catch (_: Exception) {}
        return true
    }

    /**
     * Com o app já aberto, entrega o aviso pendente e limpa, evitando reabrir
     * a mesma tela a cada leitura.
     */
    fun consumePendingData(): Map<String, String>? {
        // Read-then-clear is not atomic, but at most one caller gets the map before the next
        // handleIntent.
        val data = pendingData
        pendingData = null
        return data
    }

    fun setListener(channel: MethodChannel?) {
        listener = channel
    }

    /**
     * Fim de um alerta: para o alarme, apaga o aviso e avisa o Flutter para
     * fechar a tela de chamada.
     */
    fun endAlert(ctx: Context, alertaId: String?) {
        // Runs first so the alarm and notification stop even when no Flutter listener is attached.
        resolveAlert(ctx, alertaId)
        if (!alertaId.isNullOrEmpty()) {
            // Posted to the main looper because Flutter MethodChannel calls must be made on the
            // platform thread, and endAlert may be called from another thread.
            Handler(Looper.getMainLooper()).post { notifyEnd(alertaId) }
        }
    }

    private fun notifyEnd(alertaId: String) {
        // Sends "fim" with the alert id so the Flutter side can close the call screen for that
        // alert only.
        try { listener?.invokeMethod("fim", mapOf("alerta_id" to alertaId)) } catch (_: Exception) {}
    }

    /** Marca o alerta como resolvido, para o alarme e remove a notificação. */
    fun resolveAlert(ctx: Context, alertaId: String?) {
        // Without an id there is nothing to mark or cancel, so the alarm keeps running.
        if (alertaId.isNullOrEmpty()) return
        // The debug line is sent only when something was actually ringing or vibrating.
        if (alarmPlayer != null || vibrator != null) {
            DebugReporter.sendDebugAsync("sos", "alarme_parado alerta=$alertaId")
        }
        // Stored before stopAlarm so that a push racing in after this point hits the 30 min guard
        // in handleAlert.
        resolvedTimes[alertaId] = SystemClock.elapsedRealtime()
        // Clears the duplicate window; after the resolved guard expires, the same id can ring
        // again.
        alertTimes.remove(alertaId)
        // stopAlarm stops whatever alarm is playing, not only one that belongs to this alert id.
        stopAlarm()
        SosOverlay.dismiss()
        NotificationManagerCompat.from(ctx).cancel(notificationId(alertaId))
    }

    /**
     * Keeps the low 12 bits of the hash, so ids fall in 0x6000..0x6FFF (24576..28671). Equal alert
     * ids always map to the same notification.
     */
    fun notificationId(alertaId: String): Int =
        (0x6000 + (alertaId.hashCode() and 0x0FFF))

    /**
     * Inicia o rastreio de localização do alerta: pede update ao GPS/rede e envia
     * a posição direto ao servidor a cada fix (com piso de tempo). Idempotente —
     * se já rastreia o mesmo alerta, não duplica listeners.
     */
    fun startTracking(ctx: Context, alertaId: String) {
        // Refreshed on every call, including repeats for the same alert, so sendLocation always
        // has an application context.
        appContext = ctx.applicationContext
        // The service is started even when this alert is already tracked, before the early return.
        SosChamadaService.start(ctx)
        if (activeAlertId == alertaId) return
        // Switching to a new alert first unregisters the old listener, clears lastLocation and
        // cancels the pending runnable.
        stopLocationUpdates()
        activeAlertId = alertaId
        DebugReporter.sendDebugAsync("sos", "rastreio_iniciado alerta=$alertaId")

        val app = ctx.applicationContext
        val fine = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either fine or coarse permission is enough. Without both, no listener is registered, but
        // the periodic runnable is still posted and only reschedules itself, because lastLocation
        // stays null.
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) {
            DebugReporter.sendDebugAsync("sos", "rastreio_sem_permissao")
        } else {
            val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            if (manager != null) {
                locationManager = manager
                val listener = SosLocationListener()
                locationListener = listener
                try {
                    // Only enabled providers are listed, and updates are requested from GPS and
                    // network alone, every 5000 ms with no minimum distance.
                    val providers = manager.getProviders(true)
                    for (p in providers) {
                        if (p == LocationManager.GPS_PROVIDER || p == LocationManager.NETWORK_PROVIDER) {
                            // Callbacks are delivered on the main looper, the same thread as
                            // TrackingRunnable, so the throttle fields are updated from one
                            // thread.
                            manager.requestLocationUpdates(p, 5000L, 0f, listener, Looper.getMainLooper())
                        }
                    }
                } catch (_: SecurityException) {
                    DebugReporter.sendDebugAsync("sos", "rastreio_sem_permissao")
                }
            }
        }
        // Reenvia a última posição conhecida periodicamente.
        trackingHandler.postDelayed(trackingTask, 15_000L)
    }

    /** Encerra o rastreio: para os listeners de localização e o serviço. */
    fun stopTracking(ctx: Context) {
        // Logs only when a tracking session was actually active; stopping the service happens
        // either way.
        if (activeAlertId != null) {
            DebugReporter.sendDebugAsync("sos", "rastreio_parado alerta=$activeAlertId")
        }
        activeAlertId = null
        stopLocationUpdates()
        SosChamadaService.stop(ctx)
    }

    /**
     * Safe to call repeatedly: a missing manager or listener skips unregistering, and the fields
     * are cleared regardless.
     */
    private fun stopLocationUpdates() {
        try {
            val manager = locationManager
            val listener = locationListener
            if (manager != null && listener != null) manager.removeUpdates(listener)
        } catch (_: Exception) {
        }
        locationManager = null
        locationListener = null
        lastLocation = null
        trackingHandler.removeCallbacks(trackingTask)
    }

    private fun sendLocation(location: Location) {
        // Exits if tracking stopped between scheduling and this call, or if no context was ever
        // captured.
        val alertaId = activeAlertId ?: return
        val app = appContext ?: return
        // The timestamp is updated before the token lookup, so the 15 s throttle applies even when
        // no token is stored and nothing is sent.
        lastSendTime = SystemClock.elapsedRealtime()
        // The token is read from the preferences file written by Flutter, under its "flutter." key
        // prefix.
        val token = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.auth_token", null) ?: return
        // The network call runs on a new thread, because HttpURLConnection blocks and this method
        // runs on the main looper.
        Thread { postPosition(alertaId, token, location, app) }.start()
    }

    private fun postPosition(alertaId: String, token: String, location: Location, app: Context) {
        var conn: HttpURLConnection? = null
        try {
            // The alert id is captured in sendLocation, so a request already in flight still
            // targets the alert that was active when it started.
            conn = (URL("https://sos-api.example/api/v1/sos/alerta/$alertaId/posicao")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $token")
            }
            // Body example: {"lat":-23.5,"lng":-46.6,"precisao":12.0}, written as UTF-8 to match
            // the declared charset.
            conn.outputStream.use {
                val body = JSONObject()
                    .put("lat", location.latitude)
                    .put("lng", location.longitude)
                    .put("precisao", location.accuracy.toDouble())
                    .toString()
                it.write(body.toByteArray(Charsets.UTF_8))
            }
            // Reading responseCode waits for the server's reply. Exceptions such as a timeout
            // after 5 s release the connection and are swallowed, and tracking continues.
            val code = conn.responseCode
            conn.disconnect()
            // Only 404 and 409 stop tracking, through the main-looper handler so that stopTracking
            // runs on the tracking thread, and only while this alert is still the tracked one.
            if (code == 404 || code == 409) {
                // Servidor disse que este alerta não é mais ativo: pare de rastrear.
                trackingHandler.post { if (activeAlertId == alertaId) stopTracking(app) }
            }
        } catch (_: Exception) {
            conn?.disconnect()
        }
    }

    /**
     * Registra o estado de áudio do aparelho (modo, saídas, volumes, microfone
     * mudo, fones) em uma thread separada. Só lê o estado, não altera nada.
     */
    fun logAudioStateAsync(ctx: Context, onde: String) {
        // Captures the application context so the background thread does not hold onto the
        // caller's context.
        val app = ctx.applicationContext
        Thread { logAudioState(app, onde) }.start()
    }

    private fun logAudioState(ctx: Context, onde: String) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val viva = am.isSpeakerphoneOn
            // SDK 31 and later report the communication device type; older versions log "legado".
            val disp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am.communicationDevice?.type?.toString() ?: "nenhum"
            } else {
                "legado"
            }
            @Suppress("DEPRECATION")
            val fone = am.isWiredHeadsetOn
            @Suppress("DEPRECATION")
            val bt = am.isBluetoothScoOn
            val modo = am.mode
            val volChamada = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            val maxChamada = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            val volMidia = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxMidia = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val micMudo = am.isMicrophoneMute
            val fabricante = Build.MANUFACTURER
            DebugReporter.sendDebugAsync(
                "sos",
                "audio_estado onde=$onde modo=$modo viva=$viva disp=$disp " +
                    "vol_chamada=$volChamada/$maxChamada vol_midia=$volMidia/$maxMidia " +
                    "mudo_mic=$micMudo fone=$fone bt=$bt " +
                    "sdk=${Build.VERSION.SDK_INT} $fabricante",
            )
        } catch (t: Throwable) {
            // Any failure, including a Throwable that is not an Exception, is reported as its
            // class name instead of crashing the thread.
            DebugReporter.sendDebugAsync("sos", "audio_estado_falhou ${t.javaClass.simpleName}")
        }
    }

    /**
     * Reschedules itself every 15 s until activeAlertId becomes null or stopLocationUpdates
     * removes it.
     */
    private class TrackingRunnable : Runnable {
        override fun run() {
            if (activeAlertId == null) return // rastreio já encerrado
            val last = lastLocation
            // Sem fix novo faz um tempo, reenvia a última posição conhecida.
            if (last != null && SystemClock.elapsedRealtime() - lastSendTime >= 14_000L) {
                sendLocation(last)
            }
            // Skipped once tracking ends, because the early return above does not reschedule.
            trackingHandler.postDelayed(this, 15_000L)
        }
    }

    /**
     * Stores every fix but sends at most one every 15 s. Example: sends at 0 s and 16 s; a fix at
     * 10 s is stored only and can be resent by TrackingRunnable.
     */
    private class SosLocationListener : LocationListener {
        override fun onLocationChanged(location: Location) {
            lastLocation = location
            if (SystemClock.elapsedRealtime() - lastSendTime > 15_000L) sendLocation(location)
        }

        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}

        @Deprecated("Deprecated in framework")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    private fun createChannel(ctx: Context) {
        // Channels exist only on Android O and later; older versions take these settings from the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Som e vibração ficam com o player e o Vibrator de startAlarm, não com
        // o canal, para o alarme repetir e parar por código.
        if (manager.getNotificationChannel(SOS_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            SOS_CHANNEL_ID,
            "SOS dos contatos de confiança",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Toca como alarme quando um contato seu aciona o SOS"
        channel.setSound(null, null) // o alarme é tocado pelo player, em loop
        channel.enableVibration(false) // a vibração é controlada pelo Vibrator em startAlarm
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        manager.createNotificationChannel(channel)
    }

    private const val SOS_CHANNEL_ID = "ervox_sos_alerta_v2"

    /**
     * handleIntent compares against these same functions, so the actions set in buildOpenIntent
     * always match.
     */
    fun getOpenAction(): String = AppPackages.qualifyName("SOS_ABRIR")

    fun getJoinAction(): String = AppPackages.qualifyName("SOS_ENTRAR")

    /** Este processo está mantendo o rastreio de um alerta neste momento? */
    fun isTracking(): Boolean = activeAlertId != null
}
