/*
 * Brings the main activity to the front for a named item. It starts the activity directly when the
 * overlay permission is held. Otherwise it posts a high-importance notification whose full-screen
 * intent opens the same activity. A second method removes that notification by its fixed id.
 */
package alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jallerex.ervox.MainActivity

/**
 * WakeNotifier — abre o app direto quando pode sobrepor a tela; senão mostra
 * uma notificação com fullScreenIntent.
 */
object WakeNotifier {
    private const val CHANNEL_ID = "ervox_musica_tela_v1"
    private const val WAKE_NOTIFICATION_ID = 8820

    fun showWakeNotification(ctx: Context, nome: String) {
        val launch = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context, and
            // REORDER_TO_FRONT plus SINGLE_TOP reuse a running instance instead of stacking a new
            // one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        // Com a permissão de sobreposição já concedida, abre a tela direto.
        if (Settings.canDrawOverlays(ctx)) {
            try {
                ctx.startActivity(launch)
                return
            } catch (_: Exception) { /* cai no fullScreenIntent abaixo */ }
        }
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        // The channel is created only once, on Android 8 and later, silent and without vibration;
        // an app cannot change a channel's sound or vibration after creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL_ID) == null
        ) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                "Música do YouTube na tela",
                NotificationManager.IMPORTANCE_HIGH
            )
            ch.setSound(null, null)
            ch.enableVibration(false)
            ch.description = "Acende a tela para tocar a música do YouTube da fila"
            nm.createNotificationChannel(ch)
        }
        // The notification id doubles as the request code. FLAG_UPDATE_CURRENT refreshes the
        // extras of an existing PendingIntent, and FLAG_IMMUTABLE is mandatory from Android 12.
        val pi = PendingIntent.getActivity(
            ctx,
            WAKE_NOTIFICATION_ID,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(ResourceIds.notificationIcon)
            .setContentTitle("Tocando do YouTube")
            .setContentText(nome)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setTimeoutAfter(60000)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .build()
        // Posting can throw SecurityException when notifications are not permitted; the method
        // then ends without showing anything.
        try {
            NotificationManagerCompat.from(ctx).notify(WAKE_NOTIFICATION_ID, notif)
        } catch (_: SecurityException) {
            // Sem permissão para notificar: ignora.
        }
    }

    fun cancelWakeNotification(ctx: Context) {
        // Uses the same fixed id as the post, so it only ever removes this one notification.
        NotificationManagerCompat.from(ctx).cancel(WAKE_NOTIFICATION_ID)
    }
}
