/*
 * Decides, for each incoming number, whether a call is blocked, records each block in a capped
 * JSON list in shared preferences, and posts a notification with a release action. Flutter drives
 * it through handleMethodCall. Settings and both number lists live in the same preferences that
 * getBlockReason reads, so a release from Flutter or from the notification changes later
 * decisions. Role and permission requests are asynchronous: the pending Result is kept in a field
 * and answered by onRoleResult or onPermissionResult, which the host activity must call with the
 * matching request codes. getBlockReason returns a reason only when every exemption fails.
 */
package alerts

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.jallerex.ervox.BloqueioLiberarReceiver
import com.jallerex.ervox.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bloqueio de chamadas pelo papel de triagem (CALL_SCREENING, Android 10+),
 * exposto ao Flutter pelo MethodChannel "ervox/bloqueio".
 *
 * A política decide por número:
 *  - emergência (190/192…), números da agenda, chamados na última semana, já
 *    liberados ou bloqueados há menos de 3 min → deixa tocar;
 *  - oculto (sem número, opção global) ou fora da agenda → bloqueia, notifica
 *    e oferece "Liberar este número".
 * Os bloqueios ficam registrados em "bloqueadas" para o app mostrar.
 */
object CallBlocker {
  /**
   * Holds the Flutter result of an open role request until onRoleResult answers it. Only one can
   * be pending, so a newer request first answers the older one with false.
   */
  var pendingRoleResult: MethodChannel.Result? = null
  /**
   * Same scheme for the permission request, answered by onPermissionResult.
   */
  var pendingPermissionResult: MethodChannel.Result? = null

  // Números de emergência: nunca bloqueados.
  val emergencyNumbers = setOf(
    "190", "192", "193", "197", "198", "199", "100", "180", "181", "188", "112", "911"
  )

  // ─── MethodChannel "ervox/bloqueio" ──────────────────────────────────────

  fun setupChannel(engine: FlutterEngine, activity: Activity) {
    // The handler captures this activity, so role and permission requests are launched from it.
    MethodChannel(engine.dartExecutor.binaryMessenger, "ervox/bloqueio")
      .setMethodCallHandler { call, result -> handleMethodCall(activity, call, result) }
  }

  fun handleMethodCall(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
    // Preferences and permission checks use the application context; the activity is used only
    // where an answer must come back to it.
    val ctx = activity.applicationContext
    when (call.method) {
      "status" -> result.success(
        mapOf(
          "suportado" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q),
          "papel" to isCallScreeningHeld(ctx),
          "ativo" to isActive(ctx),
          "ocultos" to getPrefs(ctx).getBoolean("ocultos", true),
          "contatos" to hasPermission(ctx, Manifest.permission.READ_CONTACTS),
          "registro" to hasPermission(ctx, Manifest.permission.READ_CALL_LOG),
        )
      )
      "configurar" -> {
        // Only arguments that are present are written, so Flutter can change ativo or ocultos
        // alone. Unset values keep different defaults: ativo reads false, ocultos reads true.
        val editor = getPrefs(ctx).edit()
        call.argument<Boolean>("ativo")?.let { editor.putBoolean("ativo", it) }
        call.argument<Boolean>("ocultos")?.let { editor.putBoolean("ocultos", it) }
        editor.apply()
        result.success(true)
      }
      "bloqueadas" ->
        result.success(
          loadNumberList(ctx, "bloqueadas").map {
            // optString and optLong give an empty string and 0 for a missing key instead of
            // throwing.
            mapOf(
              "numero" to it.optString("n"),
              "formatado" to formatNumber(it.optString("n")),
              "quando" to it.optLong("t"),
              "motivo" to it.optString("m")
            )
          }
        )
      "removerLiberado" -> {
        // A missing argument becomes an empty string. removeReleased matches by exact text, so the
        // number must be passed as stored, for example as the liberados call returns it.
        removeReleased(ctx, call.argument<String>("numero") ?: ""); result.success(true)
      }
      "liberar" -> {
        // releaseNumber ignores a blank number, yet success is still returned.
        releaseNumber(ctx, call.argument<String>("numero") ?: ""); result.success(true)
      }
      "liberados" ->
        result.success(
          loadNumberList(ctx, "liberados").map {
            mapOf(
              "numero" to it.optString("n"),
              "formatado" to formatNumber(it.optString("n")),
              "quando" to it.optLong("t")
            )
          }
        )
      "pedirPapel" -> {
        // Below Android 10 there is no screening role, so the answer is false. If the role is
        // already held, the answer is true without UI. Otherwise the system dialog opens and the
        // answer arrives later through onRoleResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          result.success(false)
        } else if (isCallScreeningHeld(ctx)) {
          result.success(true)
        } else {
          val roleManager = activity.getSystemService(RoleManager::class.java)
          if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
          ) {
            result.success(false)
          } else {
            // Answers an earlier pending request with false so that Flutter call is not left
            // waiting when this one replaces it.
            pendingRoleResult?.success(false)
            pendingRoleResult = result
            // 7401 must match the code checked in onRoleResult.
            activity.startActivityForResult(
              roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 7401
            )
          }
        }
      }
      "pedirPermissoes" -> {
        // Only permissions not yet granted are requested. If both are granted, the call succeeds
        // without a dialog.
        val faltando = listOf(
          Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG
        ).filter { !hasPermission(ctx, it) }
        if (faltando.isEmpty()) {
          result.success(true)
        } else {
          pendingPermissionResult?.success(false)
          pendingPermissionResult = result
          // 7402 must match the code checked in onPermissionResult.
          activity.requestPermissions(faltando.toTypedArray(), 7402)
        }
      }
      "limparBloqueadas" -> {
        // The notification text counts entries in this list, so clearing the list also removes the
        // notification.
        saveNumberList(ctx, "bloqueadas", emptyList()); cancelNotification(ctx)
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  fun onRoleResult(requestCode: Int, activity: Activity): Boolean {
    // Other request codes return false, so the host can pass them to other handlers. The reply is
    // the role state read now, not the dialog's result code.
    if (requestCode != 7401) return false
    pendingRoleResult?.success(isCallScreeningHeld(activity))
    pendingRoleResult = null
    return true
  }

  fun onPermissionResult(requestCode: Int, activity: Activity): Boolean {
    if (requestCode != 7402) return false
    // Only READ_CONTACTS is reported. Without it getBlockReason never blocks listed numbers, while
    // a missing READ_CALL_LOG only makes isInCallLog return false.
    pendingPermissionResult?.success(hasPermission(activity, Manifest.permission.READ_CONTACTS))
    pendingPermissionResult = null
    return true
  }

  fun isCallScreeningHeld(ctx: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    val rm = ctx.getSystemService(RoleManager::class.java) ?: return false
    return rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
  }

  /**
   * Defaults to false, so blocking stays off until configurar stores ativo.
   */
  fun isActive(ctx: Context) =
    getPrefs(ctx).getBoolean("ativo", false)

  // ─── Decisão ─────────────────────────────────────────────────────────────

  // Cancela a notificação "Ligação bloqueada" (id 7400).
  fun cancelNotification(ctx: Context) {
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .cancel(7400)
  }

  fun isEmergencyCall(ctx: Context?, number: String?): Boolean {
    if (number == null) return false
    // Formatting is stripped before lookup. For example, '+55 190' becomes '55190', which is not
    // in the set; removePrefix then gives '190', which matches. '0190' is trimmed to '190'.
    val digits = number.filter { it.isDigit() }
    if (digits.isEmpty()) return false
    if (digits in emergencyNumbers) return true
    val withoutCountry = digits.removePrefix("55").trimStart('0')
    if (withoutCountry in emergencyNumbers) return true
    // Fallback do sistema.
    if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The system check gets the raw number, and any exception from the telephony service counts
      // as not emergency.
      try {
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (tm?.isEmergencyNumber(number) == true) return true
      } catch (_: Exception) {}
    }
    return false
  }

  fun getBlockReason(ctx: Context, rawNumber: String?): String? {
    // Emergency is checked before the on/off switch, so these calls are never blocked or logged.
    // Each later check returns null to let the call ring.
    if (isEmergencyCall(ctx, rawNumber)) return null
    if (!isActive(ctx)) return null

    // A null or blank number is a hidden caller. It is blocked as oculto only while that option is
    // on, and this check needs no contacts permission.
    if (rawNumber.isNullOrBlank()) {
      return if (getPrefs(ctx).getBoolean("ocultos", true)) "oculto" else null
    }
    // Sem permissão de contatos, nunca bloqueia.
    if (!hasPermission(ctx, Manifest.permission.READ_CONTACTS)) return null

    if (isInContacts(ctx, rawNumber)) return null
    // Uses the platform's loose number comparison rather than string equality.
    if (loadNumberList(ctx, "liberados").any { PhoneNumberUtils.compare(it.optString("n"), rawNumber) }
    ) return null
    if (isInCallLog(ctx, rawNumber)) return null
    // Nova tentativa, em até 3 min, de um número já bloqueado: passa.
    val tresMin = 3 * 60 * 1000L
    val agora = System.currentTimeMillis()
    // A missing t reads as 0, so such an entry is never recent. Example: a number blocked at time
    // T and retried at T+120000 ms passes, since 120000 < 180000. Retried at T+200000 ms, it is
    // blocked again.
    val recente = loadNumberList(ctx, "bloqueadas").any {
      agora - it.optLong("t") < tresMin && PhoneNumberUtils.compare(it.optString("n"), rawNumber)
    }
    if (recente) return null

    return "fora_da_agenda"
  }

  fun isInContacts(ctx: Context, number: String): Boolean {
    return try {
      // A failed query or a null cursor counts as in contacts, so read errors let the call ring.
      val uri = Uri.withAppendedPath(
        ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)
      )
      // Falha de leitura = assume agenda.
      ctx.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
        ?.use { it.count > 0 } ?: true
    } catch (_: Exception) { true }
  }

  // Número chamado pelo usuário (ligação feita) nos últimos 7 dias?
  fun isInCallLog(ctx: Context, number: String): Boolean {
    // Without the permission this exemption does not apply and the method returns false, whereas
    // isInContacts answers true on failure.
    if (!hasPermission(ctx, Manifest.permission.READ_CALL_LOG)) return false
    val weekMs = 7 * 24 * 60 * 60 * 1000L
    val cursor = try {
      // Only outgoing calls from the last 7 days (604800000 ms) are read, newest first. At most
      // 300 rows are read, through the provider's limit parameter (the sort order takes no LIMIT).
      ctx.contentResolver.query(
        CallLog.Calls.CONTENT_URI.buildUpon().appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "300").build(),
        arrayOf(CallLog.Calls.NUMBER),
        "${CallLog.Calls.TYPE} = ? AND ${CallLog.Calls.DATE} > ?",
        arrayOf(CallLog.Calls.OUTGOING_TYPE.toString(), (System.currentTimeMillis() - weekMs).toString()),
        "${CallLog.Calls.DATE} DESC"
      )
    } catch (_: Exception) { null } ?: return false
    try {
      cursor.use {
        while (it.moveToNext()) {
          // A null number column compares as empty, and any failure while reading returns false.
          val logged = it.getString(0) ?: ""
          if (PhoneNumberUtils.compare(logged, number)) return true
        }
      }
    } catch (_: Exception) {
      return false
    }
    return false
  }

  // ─── Registro e liberação ────────────────────────────────────────────────

  fun saveBlockedCall(ctx: Context, number: String?, reason: String) {
    // A hidden caller is stored with an empty n, which formatNumber shows as hidden.
    val item = JSONObject().put("n", number ?: "").put("t", System.currentTimeMillis()).put("m", reason)
    // The list is kept newest first and capped at 100, so the oldest entries drop off. The
    // notification is posted after saving, so its 24-hour count includes this call.
    saveNumberList(ctx, "bloqueadas", (listOf(item) + loadNumberList(ctx, "bloqueadas")).take(100))
    showBlockedNotification(ctx, number)
  }

  // Coloca o número no topo dos liberados (chamadas seguintes passam),
  // substituindo entrada equivalente.
  fun releaseNumber(ctx: Context, number: String) {
    if (number.isBlank()) return
    // Drops every entry equal to the number by loose comparison, then puts a fresh entry in front.
    // Each number therefore appears at most once, with its latest release time. This list has no
    // size cap.
    val liberados = loadNumberList(ctx, "liberados").filter {
      !PhoneNumberUtils.compare(it.optString("n"), number)
    }
    saveNumberList(
      ctx, "liberados",
      listOf(JSONObject().put("n", number).put("t", System.currentTimeMillis())) + liberados
    )
  }

  fun removeReleased(ctx: Context, number: String) {
    // Uses exact text, unlike releaseNumber's loose comparison. A number that is not found leaves
    // the list unchanged.
    val liberados = loadNumberList(ctx, "liberados").filter { it.optString("n") != number }
    saveNumberList(ctx, "liberados", liberados)
  }

  fun getReleaseAction() = AppPackages.qualifyName("BLOQUEIO_LIBERAR")

  // "Ligação bloqueada": canal ervox_bloqueio, LOW, auto-cancel, total de 24 h
  // no texto, ação "Liberar este número" via BloqueioLiberarReceiver. Exige
  // POST_NOTIFICATIONS no Android 13+.
  fun showBlockedNotification(ctx: Context, number: String?) {
    // On Android 13+ without the permission nothing is posted, though the caller has already
    // recorded the block.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        !hasPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
    ) return

    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist from Android 8. This one is created once and found by id after that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        nm.getNotificationChannel("ervox_bloqueio") == null
    ) {
      val canal = NotificationChannel(
        "ervox_bloqueio", "Ligações bloqueadas",
        NotificationManager.IMPORTANCE_LOW
      ).apply { description = "Aviso das ligações de números fora da agenda bloqueadas pelo ERVOX" }
      nm.createNotificationChannel(canal)
    }

    // Counts entries younger than 24 h (86400000 ms). Since the list holds at most 100 entries,
    // the count never exceeds 100. With one or none, the generic text is used.
    val bloqueadas24h = loadNumberList(ctx, "bloqueadas")
      .count { System.currentTimeMillis() - it.optLong("t") < 24 * 60 * 60 * 1000L }
    val corpo = if (bloqueadas24h > 1) "$bloqueadas24h ligações fora da agenda bloqueadas nas últimas 24 h"
                else "Número fora da agenda"

    // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already exists.
    val flagsImut = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    val abrir = PendingIntent.getActivity(
      ctx, 0,
      Intent(ctx, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      ),
      flagsImut
    )

    val builder = NotificationCompat.Builder(ctx, "ervox_bloqueio")
      .setSmallIcon(ResourceIds.notificationIcon)
      .setContentTitle("Ligação bloqueada: " + formatNumber(number))
      .setContentText(corpo)
      .setContentIntent(abrir)
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)

    // Hidden callers get no release action, since there is no number to release.
    if (!number.isNullOrBlank()) {
      // The request code comes from the number's hashCode, so different numbers get separate
      // PendingIntents rather than one whose extra is overwritten.
      val soltar = PendingIntent.getBroadcast(
        ctx, number.hashCode(),
        Intent(ctx, BloqueioLiberarReceiver::class.java).setAction(getReleaseAction())
          .putExtra("numero", number),
        flagsImut
      )
      builder.addAction(0, "Liberar este número", soltar)
    }

    // The fixed id 7400 makes each new block replace the previous notification. A
    // SecurityException from notify is swallowed, so recording the block still completes.
    try { nm.notify(7400, builder.build()) } catch (_: SecurityException) {}
  }

  fun formatNumber(number: String?): String {
    if (number.isNullOrBlank()) return "Número oculto"
    // Formats with Brazilian conventions and shows the raw number when formatting returns null.
    return PhoneNumberUtils.formatNumber(number, "BR") ?: number
  }

  // ─── Armazenamento (JSON em string) ──────────────────────────────────────

  fun loadNumberList(ctx: Context, key: String): List<JSONObject> {
    // A missing key reads as '[]', and unparsable JSON gives an empty list instead of an
    // exception.
    val arr = try { JSONArray(getPrefs(ctx).getString(key, "[]")) } catch (_: Exception) { JSONArray() }
    return (0 until arr.length()).map { arr.getJSONObject(it) }
  }

  fun saveNumberList(ctx: Context, key: String, list: List<JSONObject>) {
    // Each save rewrites the whole list as one JSON string through apply().
    getPrefs(ctx).edit().putString(key, JSONArray(list).toString()).apply()
  }

  /**
   * All settings and both number lists live in this one private preferences file.
   */
  fun getPrefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("ervox_bloqueio", Context.MODE_PRIVATE)

  fun hasPermission(ctx: Context, permission: String) =
    ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
}
