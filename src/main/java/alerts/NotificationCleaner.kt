/*
 * Clears the app's stale active notifications: each one is kept when it is ongoing or tied to a
 * foreground service, when it is a group summary, or when its tag or channel has a protected
 * prefix, and it is cancelled otherwise. The number cancelled and the channel/id of every kept one
 * are then reported through DebugReporter under the caller's origin label.
 */
package alerts

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

object NotificationCleaner {

    // notificações cujo canal começa com um destes nomes são persistentes e devem sobreviver à coleta.
    private val protectedChannels = listOf(
        "ervox_calls", "ervox_direct_call", "ervox_sos",
        "ervox_login", "ervox_vigia", "ervox_keepalive", "ervox_bg",
        "callkit_incoming", "callkit_ongoing",
    )

    /**
     * Tag prefixes are checked first and channel prefixes second. Matching uses startsWith, so a
     * channel named ervox_calls_2 is protected by the ervox_calls entry.
     */
    private fun shouldKeep(tag: String, canal: String): Boolean {
        if (tag.startsWith("login_") || tag.startsWith("grupo_chamada_")) return true
        return protectedChannels.any { canal.startsWith(it) }
    }

    /** Cancela as notificações ativas que não estão em curso, não são resumo de grupo e não são protegidas. */
    fun cancelStaleNotifications(ctx: Context, origem: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val restantes = ArrayList<String>()
        // If the active list can't be read, the whole pass is abandoned without cancelling or
        // reporting anything.
        val ativas = try { nm.activeNotifications } catch (e: Exception) {
            Log.w("ErvoxFcm", "NotificacoesVistas: $e")
            return
        }
        var canceladas = 0
        for (sbn in ativas) {
            // A failure on one notification is only logged, and the loop goes on with the rest.
            try {
                // Channels exist only from Android O; below that no channel prefix can match, so
                // only the tag check can protect a notification.
                val canal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    (sbn.notification.channelId ?: "") else ""
                val emCurso = sbn.isOngoing ||
                    (sbn.notification.flags and android.app.Notification.FLAG_FOREGROUND_SERVICE) != 0
                val resumoDeGrupo = (sbn.notification.flags and android.app.Notification.FLAG_GROUP_SUMMARY) != 0
                if (emCurso || resumoDeGrupo || shouldKeep(sbn.tag ?: "", canal)) {
                    restantes.add("$canal/${sbn.id}")
                    continue
                }
                nm.cancel(sbn.tag, sbn.id)
                canceladas++
            } catch (e: Exception) {
                Log.w("ErvoxFcm", "NotificacoesVistas: $e")
            }
        }
        // Nothing is reported when no notification was cancelled, even if some were kept.
        if (canceladas > 0) {
            DebugReporter.sendDebugAsync("icone",
                "$origem sairam=$canceladas restaram=${restantes.joinToString(",")}")
        }
    }
}
