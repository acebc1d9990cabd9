/*
 * Cancels the app's active notifications that match read conversations, group messages or notices.
 * It reads the active notifications once and tests each one against three independent rules. A
 * match on any rule cancels the notification by its own tag and id. An error on one notification
 * is logged and the loop goes on.
 */
package alerts

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

// Cancela notificacoes ativas de conversa ("conv_<id>" ou sem tag no canal
// ervox_msg com o mesmo id), de grupo ("grp_<id>") e de avisos ("aviso_<id>"
// ou sem tag no canal ervox_aviso) ja lidas.
object NotificationCanceller {

    fun cancelNotifications(
    ctx: Context,
    convId: String?,
    grupoId: String?,
    avisoIds: String?
    ) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Empty pieces are dropped but there is no trimming, so "7,,9" gives {"7","9"} and " 9"
        // stays as written.
        val ids = avisoIds?.split(",")
            ?.filter { it.isNotEmpty() }
            ?.toSet() ?: emptySet()
        // With nothing to match, the activeNotifications query is skipped.
        if (convId.isNullOrEmpty() && grupoId.isNullOrEmpty() && ids.isEmpty()) return
        try {
            val atuais = nm.activeNotifications
            for (sbn in atuais) {
                try {
                    val tag = sbn.tag ?: ""
                    val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sbn.notification.channelId ?: ""
                    } else ""
                    // A notification matches if its tag is conv_<convId>, or if it has no tag,
                    // its channel starts with ervox_msg and its numeric id as text equals convId.
                    val conv = if (!convId.isNullOrEmpty()) {
                        tag == "conv_$convId"
                                || (tag.isEmpty() && channelId.startsWith("ervox_msg")
                                    && sbn.id.toString() == convId)
                    } else false
                    // The whole grupoId string is compared without splitting, so only the tag grp_
                    // followed by exactly that string matches.
                    val grupo = if (!grupoId.isNullOrEmpty()) {
                        tag == "grp_$grupoId"
                    } else false
                    // "todos" cancela qualquer aviso; senao o id vem no tag depois de "aviso_"
                    val aviso = if ((tag.isEmpty() && channelId.startsWith("ervox_aviso"))
                            || tag.startsWith("aviso_")) {
                        ids.contains("todos") || ids.contains(tag.removePrefix("aviso_"))
                    } else false
                    if (conv || grupo || aviso) {
                        // Cancelling uses the notification's own tag, which is null for untagged
                        // ones, so the call targets exactly the pair that was posted.
                        nm.cancel(sbn.tag, sbn.id)
                    }
                } catch (e: Exception) {
                    Log.w("ErvoxFcm", "MensagensLidas: $e")
                }
            }
        } catch (e: Exception) {
            Log.w("ErvoxFcm", "MensagensLidas falhou: $e")
        }
    }

}
