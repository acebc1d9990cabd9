/*
 * Shows the login confirmation request of a login_approval push as a notification on
 * ervox_login_v3, tagged login_<approval_id> so NotificationCleaner keeps it and the closing push
 * can remove it. Tapping it opens MainActivity with the push data as extras. uiReady is set by
 * MainActivity on resume and cleared on pause.
 */
package alerts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jallerex.ervox.MainActivity

object LoginApprovalHandler {
    private const val CHANNEL_ID = "ervox_login_v3"
    private const val NOTIF_ID = 8850

    // A tela do app está em primeiro plano (MainActivity onResume/onPause).
    @Volatile var uiReady = false

    fun isUiReady(): Boolean = uiReady

    /** Mostra o pedido de confirmação de login; tocar abre o app com os dados do push. */
    fun showApprovalRequest(ctx: Context, data: Map<String, String>) {
        val tag = "login_" + data["approval_id"].orEmpty()
        val open = Intent(ctx, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            for ((k, v) in data) putExtra(k, v)
        }
        // One request code per approval keeps each notification's extras apart.
        val pi = PendingIntent.getActivity(
            ctx, tag.hashCode(), open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(ResourceIds.notificationIcon)
            .setContentTitle("Confirmação de login")
            .setContentText("Alguém quer entrar na sua conta. Toque para aprovar ou recusar.")
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        NotificationManagerCompat.from(ctx).notify(tag, NOTIF_ID, notif)
    }

    /** Remove o pedido quando o login foi decidido em outro lugar. */
    fun dismissApproval(ctx: Context, approvalId: String?) {
        NotificationManagerCompat.from(ctx).cancel("login_" + approvalId.orEmpty(), NOTIF_ID)
    }
}
