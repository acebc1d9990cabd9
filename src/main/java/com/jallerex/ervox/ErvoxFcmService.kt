/*
 * Routes incoming push messages by their "type" field. Read receipts, and app_update messages
 * where notification is null, are handled first and return early. Every other message fires a background
 * heartbeat, then passes through the login approval, anti-theft, session-logout, call and SOS
 * branches in order. Anti-theft returns without further work. Session logout and the general path
 * both end by calling the base class's onMessageReceived, and the general path first starts the
 * foreground service with action START.
 */
package com.jallerex.ervox

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import alerts.AppUpdater
import alerts.CallNotifier
import alerts.LoginApprovalHandler
import alerts.NotificationCanceller
import alerts.SessionManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * ErvoxFcmService — recebe push do FCM e encaminha cada tipo de mensagem ao tratador correspondente.
 *
 * ## Heartbeat nativo
 *
 * Exceto para `mensagens_lidas` e `app_update`, cada mensagem recebida aqui notifica o backend
 * com src=fcm_native e o tipo da mensagem.
 *
 * ## ForegroundService
 *
 * Ao final do tratamento o ErvoxForegroundService é iniciado; para `call` ele recebe o
 * extra `urgent_reregister`.
 */
class ErvoxFcmService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    Log.i(TAG, "Novo FCM token emitido")
    super.onNewToken(token)
  }

  override fun onMessageReceived(msg: RemoteMessage) {
    Log.i(TAG, "FCM recebido: data=${msg.data}")

    // Message read (mensagens_lidas) — cancel notifications and return immediately.
    if (msg.data["type"] == "mensagens_lidas") {
      NotificationCanceller.cancelNotifications(
        applicationContext,
        msg.data["conv_id"],
        msg.data["group_id"],
        msg.data["avisos"]
      )
      return  // No further FCM handling needed for read receipts
    }

    // app_update sem bloco de notificação: verifica a atualização em background e encerra.
    if (msg.data["type"] == "app_update" && msg.notification == null) {
      AppUpdater.startInBackground(applicationContext)
      return
    }

    // HEARTBEAT NATIVO: roda em Thread separada porque a conexão HTTP é bloqueante.
    Thread {
      // This runs before any other branch, so every message past the two early returns is
      // reported, including antifurto ones. The thread is never joined, so message handling never
      // waits on the network.
      sendHeartbeat(msg)
    }.start()

    // Login approval is only handled here when the message has no notification block.
    val isSilentOnly = msg.notification == null
    // A login_approval message for which notification is not null shows nothing here and falls through to
    // the remaining branches.
    if (isSilentOnly && msg.data["type"] == "login_approval") {
      LoginApprovalHandler.showApprovalRequest(applicationContext, msg.data)
    }

    if (msg.data["type"] == "login_approval_closed") {
      LoginApprovalHandler.dismissApproval(applicationContext, msg.data["approval_id"])
    }

    // antifurto: tratado à parte; falhas são apenas registradas.
    if (msg.data["type"] == "antifurto") {
      // Both success and failure return, so antifurto messages never start the foreground service
      // or reach the base class.
      try {
        AntiTheftController.handleCommand(applicationContext, msg.data)
        return
      } catch (e: Exception) {
        Log.w(TAG, "Antifurto falhou: $e")
        return
      }
    }

    // sessao_encerrada: encerra a sessão local com origem "push".
    if (msg.data["type"] == "sessao_encerrada") {
      SessionManager.INSTANCE.logout(applicationContext, "push")
      super.onMessageReceived(msg)
      return
    }

    // Chamadas e alertas SOS tratados diretamente a partir do push.
    try {
      // A failure in any of these handlers is only logged, so the foreground service start below
      // still runs. A call message for which isDirectCall returns false shows nothing here.
      when (msg.data["type"]) {
        "call"     -> if (CallNotifier.isDirectCall(msg.data)) {
          CallNotifier.showIncomingCall(applicationContext, msg.data)
        }
        "call_cancel" -> CallNotifier.cancelCallNotification(applicationContext, msg.data["call_id"])
        "sos_alerta" -> SosManager.handleAlert(applicationContext, msg.data)
        "sos_alerta_fim" -> SosManager.endAlert(applicationContext, msg.data["alerta_id"])
      }
    } catch (e: Exception) {
      Log.w(TAG, "DirectCallNotifier falhou: $e")
    }

    val isCall = msg.data["type"] == "call"

    val intent = Intent(this, ErvoxForegroundService::class.java).apply {
      action = "START"
      if (isCall) putExtra("urgent_reregister", true)
    }

    try {
      // Android O (API 26) and later need startForegroundService here, and older versions use
      // startService. Errors from either are logged, and the base handler still runs.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent)
      else startService(intent)
    } catch (e: Exception) {
      Log.w(TAG, "Falha ao iniciar ForegroundService: $e")
    }

    super.onMessageReceived(msg)
  }

  companion object {
    private const val TAG = "ErvoxFcm"

    /**
     * Sends a heartbeat to the backend reporting that an FCM message was received,
     * tagged with the message type.
     */
    @JvmStatic
    fun sendHeartbeat(msg: RemoteMessage) {
      try {
        // A message without a type is reported as "?", URL-encoded like any other type value.
        val src = msg.data["type"] ?: "?"
        val url = URL("https://app.example/api/v1/debug/heartbeat?src=fcm_native&msg=onMessageReceived_type_" + URLEncoder.encode(src, "UTF-8"))
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 3_000
        conn.readTimeout    = 3_000
        // Reading responseCode sends the request and blocks for at most the 3-second connect and
        // read timeouts. The body is never read, and any exception is swallowed.
        conn.responseCode
        conn.disconnect()
      } catch (e: Exception) { /* ignore — heartbeat is best-effort, push must continue */ }
    }
  }
}
