/*
 * Detects Xiaomi/MIUI devices and reads MIUI-specific AppOps by reflection, giving allowed, denied
 * or unknown for each. The permission checks all answer permitted off MIUI. Except
 * isLockScreenAllowed, they also treat an unreadable op as permitted, so only an explicit denial
 * gives false. openPermissionSettings works separately, trying a fallback list of screens in
 * order.
 */
package alerts

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.util.Locale

/**
 * Conveniência específica de Xiaomi/MIUI: detecção do aparelho, leitura dos
 * AppOps proprietários da MIUI e atalho para a tela de permissões do app.
 */
object XiaomiPermissions {

  /**
   * Tenta abrir a tela de permissões da MIUI para o próprio app.
   *
   * As intents são tentadas em ordem até uma abrir. A última é a tela de
   * detalhes do app nas configurações padrão do Android.
   */
  fun openPermissionSettings(ctx: Context) {
    val pkg = ctx.packageName

    val intents = arrayOf(
      Intent("miui.intent.action.APP_PERM_EDITOR")
        .setClassName(
          "com.miui.securitycenter",
          "com.miui.permcenter.permissions.PermissionsEditorActivity"
        )
        .putExtra("extra_pkgname", pkg),

      Intent("miui.intent.action.APP_PERM_EDITOR")
        .setClassName(
          "com.miui.securitycenter",
          "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
        )
        .putExtra("extra_pkgname", pkg),

      Intent("miui.intent.action.APP_PERM_EDITOR")
        .putExtra("extra_pkgname", pkg),

      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$pkg")
      )
    )

    // The first intent that starts without throwing wins. If all of them fail, the method returns
    // without opening anything. NEW_TASK is added because ctx may not be an activity.
    for (intent in intents) {
      try {
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return
      } catch (_: Exception) {
        // Activity indisponível neste aparelho. Tenta a próxima.
      }
    }
  }

  /**
   * Detecção leve de MIUI sem depender de classes proprietárias: pela marca ou
   * pela propriedade de versão da MIUI.
   */
  fun isMiui(): Boolean {
    // Lowercased with Locale.ROOT so matching does not depend on the device language. A hit in
    // either manufacturer or brand is enough.
    val marcaEModelo = (Build.MANUFACTURER + " " + Build.BRAND).lowercase(Locale.ROOT)

    return marcaEModelo.contains("xiaomi") ||
      marcaEModelo.contains("redmi") ||
      marcaEModelo.contains("poco") ||
      try {
        // Propriedade de versão da MIUI.
        val systemProperties = Class.forName("android.os.SystemProperties")
        // SystemProperties is reached by reflection. Any failure counts as not MIUI, and so does
        // an empty or missing property.
        val getMethod = systemProperties.getMethod("get", String::class.java)
        val miuiVersionName = getMethod.invoke(null, "ro.miui.ui.version.name") as? String
        miuiVersionName.isNullOrEmpty().not()
      } catch (_: Exception) {
        false
      }
  }

  // Lê um AppOp (inclusive os proprietários da MIUI) por reflexão; null se não
  // der para ler.
  fun checkAppOp(ctx: Context, op: Int): Boolean? {
    return try {
      val appOps = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      // The int-op overload of checkOpNoThrow is called by reflection so MIUI op codes can be
      // passed. Any exception, including a missing method or a non-Int return, gives null.
      val mode = AppOpsManager::class.java
        .getMethod("checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java)
        .invoke(appOps, op, android.os.Process.myUid(), ctx.packageName) as Int
      // Only MODE_ALLOWED counts as true; every other mode gives false.
      mode == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Popup em segundo plano permitido (AppOp 10021 da MIUI)? Fora da MIUI, ou
   * se não der para ler, considera permitido.
   */
  fun isPopupAllowed(ctx: Context): Boolean = !isMiui() || checkAppOp(ctx, 10021) != false

  /**
   * Exibição sobre a tela bloqueada permitida (AppOp 10020 da MIUI)?
   * Fora da MIUI, true; null = não dá para ler.
   */
  fun isLockScreenAllowed(ctx: Context): Boolean? {
    // Unlike isLockScreenPermitted, this keeps null for an unreadable op, so callers can tell
    // unknown from denied.
    if (!isMiui()) return true
    return checkAppOp(ctx, 10020)
  }

  /** Popup em segundo plano e exibição sobre a tela bloqueada permitidos? */
  fun canShowBlockingUi(ctx: Context): Boolean = isPopupAllowed(ctx) && isLockScreenPermitted(ctx)

  /**
   * Autorização para exibir acima da tela bloqueada (AppOp 10020). Fora da
   * MIUI, ou se não der para ler, considera permitido.
   */
  fun isLockScreenPermitted(ctx: Context): Boolean {
    // A null result passes, because only false fails the != false test.
    return !isMiui() || checkAppOp(ctx, 10020) != false
  }

  /**
   * Diagnóstico compacto dos AppOps da MIUI (null = não foi possível ler).
   */
  fun describeState(ctx: Context): String {
    // Ops that cannot be read appear as null in the returned text.
    if (!isMiui()) return "nao_xiaomi"
    val popup = checkAppOp(ctx, 10021)
    val tela = checkAppOp(ctx, 10020)
    return "popup_fundo=$popup tela_bloqueio=$tela"
  }
}
