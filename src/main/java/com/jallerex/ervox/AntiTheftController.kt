/*
 * Carries out the anti-theft commands of `antifurto` pushes, whose "comando" field names the
 * command: "alarme" (audible, or silent when silencioso is "true"), "parar", "bloquear" and
 * "desbloquear". The block state and the unlock code it brought live in the "ervox_antifurto"
 * preferences, so a logout does not lift a block. Wrong unlock attempts are counted on the
 * Flutter-side key flutter.antifurto_pin_erros, which SessionManager clears on logout.
 */
package com.jallerex.ervox

import alerts.XiaomiPermissions
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.provider.Settings
import android.util.Log

/**
 * Antifurto: alarme audível ou silencioso, bloqueio com código de desbloqueio
 * e contagem das tentativas de senha erradas.
 */
object AntiTheftController {
    private const val TAG = "Antifurto"
    private const val PREFS = "ervox_antifurto"
    // Flutter's shared_preferences keeps ints as Long under the "flutter." prefix.
    private const val PIN_ERROS = "flutter.antifurto_pin_erros"

    fun handleCommand(ctx: Context, data: Map<String, String>) {
        val mensagem = data["mensagem"].orEmpty()
        val fone = data["fone"]
        val ramal = data["ramal"]
        when (data["comando"]) {
            "alarme" -> {
                val silencioso = data["silencioso"] == "true"
                AlarmeActivity.companion.launch(ctx, mensagem, silencioso, data["persistente"] == "true", fone, ramal)
                if (!silencioso) playSound(ctx)
            }
            "parar" -> AlarmeActivity.stopAlarm()
            "bloquear" -> {
                // Saved before the alarm starts, because AlarmeActivity reads isBlocked to add the
                // unlock panel.
                prefs(ctx).edit().putBoolean("bloqueado", true).putString("codigo", data["codigo"]).apply()
                val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                if (dpm.isAdminActive(ErvoxDeviceAdmin.companion.getComponentName(ctx))) {
                    try { dpm.lockNow() } catch (e: Exception) { Log.w(TAG, "lockNow: $e") }
                }
                // A screen already up would be reused without the panel, so it is closed first.
                // The blocked screen stays until the code is typed or an unblock arrives.
                AlarmeActivity.stopAlarm()
                AlarmeActivity.companion.launch(ctx, mensagem, true, true, fone, ramal)
            }
            "desbloquear" -> {
                unblock(ctx)
                AlarmeActivity.stopAlarm()
            }
            else -> Log.w(TAG, "Comando desconhecido: ${data["comando"]}")
        }
    }

    fun isBlocked(ctx: Context): Boolean = prefs(ctx).getBoolean("bloqueado", false)

    /** Código de desbloqueio trazido pelo último bloqueio (null se não veio nenhum). */
    fun getUnlockCode(ctx: Context): String? = prefs(ctx).getString("codigo", null)

    fun unblock(ctx: Context) {
        prefs(ctx).edit().remove("bloqueado").remove("codigo").apply()
    }

    /** Conta uma senha errada e devolve o total de erros seguidos. */
    fun registerWrongPin(ctx: Context): Long {
        val p = flutterPrefs(ctx)
        val erros = p.getLong(PIN_ERROS, 0L) + 1
        p.edit().putLong(PIN_ERROS, erros).apply()
        return erros
    }

    fun resetPinCounter(ctx: Context) {
        flutterPrefs(ctx).edit().remove(PIN_ERROS).apply()
    }

    /** Estado em uma linha: admin ativo, sobreposição permitida e AppOps da MIUI. */
    fun buildDiagnostics(ctx: Context): String {
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = dpm.isAdminActive(ErvoxDeviceAdmin.companion.getComponentName(ctx))
        return "admin=$admin sobreposicao=${Settings.canDrawOverlays(ctx)} miui=${XiaomiPermissions.describeState(ctx)}"
    }

    // Loops the app's alarm tone; AlarmeActivity's dismiss stops and releases it.
    private fun playSound(ctx: Context) {
        var novo: MediaPlayer? = null
        try {
            AlarmeActivity.getPlayer()?.release()
            novo = MediaPlayer()
            novo.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            novo.setDataSource(ctx, Uri.parse("android.resource://${ctx.packageName}/raw/ervox_alarme"))
            novo.isLooping = true
            novo.prepare()
            novo.start()
            AlarmeActivity.setPlayer(novo)
        } catch (e: Exception) {
            Log.w(TAG, "som: $e")
            try { novo?.release() } catch (_: Exception) {}
        }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun flutterPrefs(ctx: Context) = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
}
