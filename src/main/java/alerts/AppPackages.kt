/*
 * Keeps the running package name and application context for other code to use. It also answers
 * questions about a paired sibling package, which it picks by comparing its own package name with
 * a fixed one.
 */
package alerts

import android.app.admin.DevicePolicyManager
import android.content.Context

object AppPackages {
    @Volatile var packageName: String = "com.jallerex.ervox"
    @Volatile var appContext: Context? = null

    /**
     * Prefixes action names with the package; for example, packageName a.b gives
     * a.b.DIRECT_CALL_OPEN, so each installed variant gets its own actions.
     */
    fun qualifyName(nome: String): String = "$packageName.$nome"

    fun initPackage(ctx: Context) {
        packageName = ctx.packageName
        // Stores the application context rather than the given one, so no activity is retained.
        appContext = ctx.applicationContext
    }

    fun isPackageInstalled(context: Context, pkg: String): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, which maps to false.
            context.packageManager.getPackageInfo(pkg, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Informações sobre o app irmão (o outro package). */
    fun getAdminInfo(ctx: Context): Map<String, Any> {
        val pkg = getOtherPackage(ctx)
        val instalado = isPackageInstalled(ctx, pkg)
        var admin = false
        if (instalado) {
            try {
                val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // A null admin list gives false through the == true comparison.
                admin = dpm.activeAdmins?.any { it.packageName == pkg } == true
            } catch (_: Exception) { }
        }
        return mapOf(
            "pacote" to pkg,
            "nome" to getDisplayName(ctx),
            "instalado" to instalado,
            "admin" to admin
        )
    }

    fun getDisplayName(ctx: Context): String {
        return if (ctx.packageName == "com.jallerex.sevox") "ACMEVOZ" else "ACMETEL"
    }

    fun getOtherPackage(ctx: Context): String {
        return if (ctx.packageName == "com.jallerex.sevox") "com.jallerex.ervox" else "com.jallerex.sevox"
    }

    fun isOtherAppInstalled(): Boolean {
        // Returns false until initPackage has run; when running as the other package it is always
        // false.
        val ctx = appContext ?: return false
        if (ctx.packageName != "com.jallerex.sevox") return false
        return isPackageInstalled(ctx, "com.jallerex.ervox")
    }

}
