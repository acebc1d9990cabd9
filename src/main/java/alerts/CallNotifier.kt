/*
 * Shows an incoming direct call as an insistent, ringing notification with open, accept and
 * decline actions. Repeats of the same call id within 45 seconds are dropped. When full-screen
 * intents are blocked but overlay is allowed, it opens the answer screen directly, and it reports
 * each outcome through DebugReporter. Notification ids derive from the call id, so
 * cancelCallNotification and hasActiveCallNotification find the same notification. postCallAction
 * reports the ringing state to a server with the stored auth token, on a background thread.
 */
package alerts

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.jallerex.ervox.DirectCallActionReceiver
import com.jallerex.ervox.MainActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Notificação de chamada direta recebida, com tela cheia e as ações
 * de atender e recusar.
 */
object CallNotifier {
    private const val DIRECT_CALL_CHANNEL = "ervox_direct_call_v1"

    /**
     * Maps each call id to the elapsed-realtime millis of its last shown notice; it is used to
     * drop repeats.
     */
    val lastNoticeTimes = ConcurrentHashMap<String, Long>()

    fun openAction(): String = AppPackages.qualifyName("DIRECT_CALL_OPEN")

    fun acceptAction(): String = AppPackages.qualifyName("DIRECT_CALL_ACCEPT")

    fun declineAction(): String = AppPackages.qualifyName("DIRECT_CALL_DECLINE")

    fun isDirectCall(data: Map<String, String>): Boolean {
        val callId = data["call_id"].orEmpty()
        // An empty id, or one starting with pabx-, is not a direct call.
        return callId.isNotEmpty() && !callId.startsWith("pabx-")
    }

    /**
     * Masking keeps 12 bits of the hash, so ids fall in 20480..24575, the range
     * hasActiveCallNotification checks; for example, a hash of 0x12345 gives 20480 + 0x345 =
     * 21317.
     */
    fun notificationIdFor(callId: String): Int = 20480 + (callId.hashCode() and 0x0fff)

    fun showIncomingCall(ctx: Context, data: Map<String, String>) {
        val callId = data["call_id"] ?: return
        // Elapsed realtime is monotonic, so device clock changes do not affect the 45 s window.
        val now = SystemClock.elapsedRealtime()
        var repeated = false
        // compute runs atomically per key: a notice within 45 s of the stored time keeps the old
        // time and flags a repeat, otherwise it stores now. For example, with notices at 0 s, 30 s
        // and 50 s, the second is dropped and the third is shown, since 50 s is more than 45 s
        // past the kept 0 s.
        lastNoticeTimes.compute(callId) { _, oldValue ->
            if (oldValue != null && now - oldValue < 45_000) {
                repeated = true
                oldValue
            } else now
        }
        if (repeated) {
            // Aviso repetido da mesma chamada em menos de 45 s: ignora.
            DebugReporter.sendDebugAsync("chamada", "aviso_repetido_ignorado")
            return
        }
        // Entries older than 180 s are pruned on each new notice, so the map does not grow without
        // bound.
        lastNoticeTimes.entries.removeIf { now - it.value > 180_000 }

        val callerName = data["caller_name"]?.takeIf { it.isNotBlank() } ?: "Chamada ACMEVOZ"
        val video = data["video"] == "true"
        createCallChannel(ctx)

        val id = notificationIdFor(callId)
        // Open, accept and decline use request codes id, id+1 and id+2, so their PendingIntents
        // stay distinct for one call.
        val open = PendingIntent.getActivity(
            ctx,
            id,
            buildActionIntent(ctx, callId, openAction()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val accept = PendingIntent.getActivity(
            ctx,
            id + 1,
            buildActionIntent(ctx, callId, acceptAction()),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Decline goes to a broadcast receiver instead of an activity, so refusing does not bring
        // the app forward.
        val decline = PendingIntent.getBroadcast(
            ctx,
            id + 2,
            Intent(ctx, DirectCallActionReceiver::class.java).apply {
                action = declineAction()
                putExtra("call_id", callId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(ctx, DIRECT_CALL_CHANNEL)
            .setSmallIcon(ResourceIds.notificationIcon)
            .setContentTitle(callerName)
            .setContentText(if (video) "Chamada de vídeo" else "Chamada de voz")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setVibrate(longArrayOf(0, 1000, 500, 1000))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setTimeoutAfter(45_000)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .addAction(0, "Recusar", decline)
            .addAction(0, "Atender", accept)
        val notification = builder.build()
        // FLAG_INSISTENT makes the sound repeat until the user acts on the notification or it is
        // cancelled.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        val manager = NotificationManagerCompat.from(ctx)
        manager.notify(id, notification)
        val fullScreenOk = canUseFullScreen(ctx)
        val overlayOk = try { Settings.canDrawOverlays(ctx) } catch (_: Exception) { false }
        DebugReporter.sendDebugAsync(
            "chamada",
            "aviso tela_cheia=$fullScreenOk sobrepor=$overlayOk",
        )
        // Only when full-screen intents are blocked but overlay is allowed does it start the
        // answer activity itself; otherwise the notification's full-screen intent handles this.
        if (!fullScreenOk && overlayOk) {
            try {
                ctx.startActivity(buildActionIntent(ctx, callId, openAction()))
                DebugReporter.sendDebugAsync("chamada", "abriu_tela_de_atender_direto")
            } catch (e: Exception) {
                DebugReporter.sendDebugAsync(
                    "chamada",
                    "abrir_direto_falhou ${e.javaClass.simpleName}",
                )
            }
        }
        if (manager.areNotificationsEnabled()) {
            // The network post runs on its own thread because network calls on the main thread
            // throw; it runs only when manager.areNotificationsEnabled() returns true.
            Thread { postCallAction(ctx, "tocando", callId) }.start()
        }
    }

    fun cancelCallNotification(ctx: Context, callId: String?) {
        if (callId.isNullOrEmpty()) return
        // Removing the entry lets a later notice for the same call id show again without waiting
        // 45 s.
        lastNoticeTimes.remove(callId)
        NotificationManagerCompat.from(ctx).cancel(notificationIdFor(callId))
    }

    fun hasActiveCallNotification(ctx: Context): Boolean {
        return try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return false
            // Matches by id range and call category, so any direct call notification from this app
            // counts.
            nm.activeNotifications?.any {
                it.id in 20480..24575 &&
                    it.notification.category == Notification.CATEGORY_CALL
            } == true
        } catch (_: Exception) {
            false
        }
    }

    fun openFullScreenSettings(ctx: Context) {
        // The full-screen intent settings page exists only on Android 14 and later; if it cannot
        // be opened, the app details page is tried instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        try {
            ctx.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:${ctx.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: Exception) {
            try {
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${ctx.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Exception) { }
        }
    }

    fun buildActionIntent(ctx: Context, callId: String, action: String): Intent =
        Intent(ctx, MainActivity::class.java).apply {
            this.action = action
            putExtra("call_id", callId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

    fun createCallChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(DIRECT_CALL_CHANNEL) != null) return
        val channel = NotificationChannel(
            DIRECT_CALL_CHANNEL,
            "Chamadas diretas ACMEVOZ",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Chamadas de voz e vídeo entre usuários"
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nm.createNotificationChannel(channel)
    }

    fun canUseFullScreen(ctx: Context): Boolean {
        // Below Android 14 there is no permission to check, so the result is true; a missing
        // service or a failure also counts as allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                ctx.getSystemService(NotificationManager::class.java)
                    ?.canUseFullScreenIntent() ?: true
            } catch (_: Exception) {
                true
            }
        } else {
            true
        }
    }

    fun postCallAction(ctx: Context, rota: String, callId: String) {
        try {
            // Reads the token that the Flutter shared_preferences plugin stores under its flutter.
            // key prefix; without a token the request goes out with no Authorization header.
            val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val token = prefs.getString("flutter.auth_token", null)
            val connection = URL("https://portal.example/api/v1/voip/$rota")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { output ->
                output.write(
                    JSONObject().put("call_id", callId).toString().toByteArray(Charsets.UTF_8),
                )
            }
            // Reading the response code forces the request to be sent and completed; any failure
            // along the way is swallowed.
            connection.responseCode
            connection.disconnect()
        } catch (_: Exception) { }
    }
}
