/*
 * Installs downloaded app updates through a PackageInstaller session, either on request or
 * unattended while the screen is off and the device is idle. watchScreen registers a screen
 * receiver. That receiver schedules periodicCheck a minute after screen-off, and the check repeats
 * every 10 min while an update stays pending. checkAutoInstall gates on foreground state,
 * self-install rights and idleness before calling installApk. The session result reaches
 * onInstallStatus, which opens or notifies the confirmation screen or clears installInProgress.
 * Non-silent installs fall back to the system installer when no status arrives within 20 s.
 */
package alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.content.FileProvider
import com.jallerex.ervox.InstalacaoReceiver
import java.io.File
import androidx.core.app.NotificationCompat

object UpdateInstaller {

    /**
     * Makes watchScreen register its receiver only once per process.
     */
    private var watching = false

    /**
     * Set by watchScreen; until then periodicCheck does nothing.
     */
    private var appContext: Context? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set through setForeground. While it is true, no automatic install starts, and a confirmation
     * screen may be opened directly instead of notified.
     */
    @Volatile private var inForeground = false

    /**
     * Keeps automatic checks from committing a new session while one is outstanding. It is cleared
     * on failure, on fallback and on handing over a confirmation, but not on STATUS_SUCCESS.
     */
    @Volatile private var installInProgress = false

    /**
     * Reset after each commit and set by any status broadcast, so fallbackInstall can tell whether
     * the session answered in time.
     */
    @Volatile private var statusReceived = false

    /**
     * Also the request code of the confirmation PendingIntent, so a new confirmation replaces the
     * previous notification and its intent.
     */
    private const val NOTIF_ID = 8811

    private class ScreenOffReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Every screen event first cancels a pending check. Turning the screen on therefore
            // aborts the wait, and repeated screen-off events don't stack checks.
            mainHandler.removeCallbacks(periodicCheck)
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                // 1 min depois da tela apagar, tenta atualizar.
                mainHandler.postDelayed(periodicCheck, 60_000)
            }
        }
    }

    private val periodicCheck = object : Runnable {
        override fun run() {
            val ctx = appContext ?: return
            checkAutoInstall(ctx)
            // Tela ainda apagada e atualização pendente: checa de novo a cada 10 min.
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Rescheduling stops once the screen is on or no ready update file remains; the next
            // screen-off starts the cycle again.
            if (!pm.isInteractive && findUpdateFile(ctx) != null) {
                mainHandler.postDelayed(this, 600_000)
            }
        }
    }

    fun setForeground(foreground: Boolean) { inForeground = foreground }

    fun watchScreen(context: Context) {
        if (watching) return
        watching = true
        val ctx = context.applicationContext
        appContext = ctx
        // watching is already true at this point, so a failed registration isn't retried by later
        // calls.
        try {
            ctx.registerReceiver(ScreenOffReceiver(), IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            })
        } catch (e: Exception) {
            Log.w("Instalador", "vigiar: $e")
        }
    }

    /**
     * true quando a tela está apagada, o áudio está em modo normal sem música
     * e não há chamada ativa.
     */
    private fun isDeviceIdle(ctx: Context): Boolean {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return !pm.isInteractive &&
            am.mode == AudioManager.MODE_NORMAL &&
            !am.isMusicActive &&
            !CallNotifier.hasActiveCallNotification(ctx)
    }

    /**
     * true quando o app pode se atualizar sem confirmação: Android 12+,
     * permissão para instalar pacotes e o próprio app registrado como instalador.
     */
    fun canSelfInstall(ctx: Context): Boolean {
        // API 31 is Android 12, where USER_ACTION_NOT_REQUIRED exists. Unattended updates also
        // need this package to be its own recorded installer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        if (!ctx.packageManager.canRequestPackageInstalls()) return false
        return try {
            ctx.packageManager.getInstallSourceInfo(ctx.packageName)
                .installingPackageName == ctx.packageName
        } catch (_: Exception) {
            false
        }
    }

    fun findUpdateFile(ctx: Context): File? {
        val prefs = ctx.getSharedPreferences("ervox_atualizacao", Context.MODE_PRIVATE)
        // A missing saved target reads as 0, which never passes the version check.
        val target = prefs.getLong("code", 0L)
        val installed = try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        } catch (_: Exception) { Long.MAX_VALUE }
        if (target <= 0 || target <= installed) return null
        val st = AppUpdater.getDownloadStatus(ctx, target)
        val path = st["path"] as? String ?: return null
        val file = File(path)
        // The file is returned only when AppUpdater reports the download as pronto and the file
        // still exists.
        return file.takeIf { st["estado"] == "pronto" && it.exists() }
    }

     fun checkAutoInstall(ctx: Context) {
        val app = ctx.applicationContext
        // Checks run from cheapest to costliest: in-memory flags, then package permissions, then
        // device state, then the saved download.
        if (installInProgress || inForeground) return
        // Só se atualiza sozinho quando o aparelho permite e está ocioso.
        if (!canSelfInstall(app)) return
        if (!isDeviceIdle(app)) return
        val f = findUpdateFile(app) ?: return
        Log.i("Instalador", "atualizando sozinho: ${f.name}")
        installApk(app, f, silent = true)
    }

    private const val APK_NAME = "ervox.apk"

    fun installApk(context: Context, file: File, silent: Boolean): Boolean {
        try {
            val ctx = context.applicationContext
            // Set before any session work so a concurrent check can't begin a second install; the
            // catch clears it again.
            installInProgress = true
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            )
            params.setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Silent mode asks the system to skip confirmation. A confirmation request can
                // still come back as STATUS_PENDING_USER_ACTION, which onInstallStatus handles.
                params.setRequireUserAction(
                    if (silent)
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    else
                        PackageInstaller.SessionParams.USER_ACTION_UNSPECIFIED
                )
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            session.use {
                // The whole APK is streamed into one session entry of its exact length, and fsync
                // flushes it before commit. A failed copy abandons the session and its staged data.
                try {
                    session.openWrite(APK_NAME, 0, file.length()).use { out ->
                        file.inputStream().use { it.copyTo(out) }
                        session.fsync(out)
                    }
                } catch (e: Exception) { session.abandon(); throw e }
                val intent = Intent(ctx, InstalacaoReceiver::class.java)
                    .setAction(installAction())
                    .putExtra("calado", silent)
                // Using the session id as request code keeps each session's PendingIntent
                // distinct. From S on it must be mutable, because the installer adds the status
                // extras to it.
                val pi = PendingIntent.getBroadcast(
                    ctx, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            PendingIntent.FLAG_MUTABLE else 0)
                )
                session.commit(pi.intentSender)
            }
            statusReceived = false
            if (!silent) {
                // se em 20s não voltou status algum, abre o instalador do sistema.
                Handler(Looper.getMainLooper()).postDelayed(
                    { fallbackInstall(ctx, file) }, 20_000
                )
            }
            return true
        } catch (e: Exception) {
            Log.w("Instalador", "instalar: $e")
            installInProgress = false
            return false
        }
    }

    private fun fallbackInstall(ctx: Context, file: File) {
        // A status that arrived within the 20 s means the session was handled, so the system
        // installer is not opened.
        if (statusReceived) return
        installInProgress = false
        openSystemInstaller(ctx, file)
    }

    private fun openSystemInstaller(ctx: Context, file: File): Boolean {
        return try {
            // The authority, package name plus .atualizacao, has to match a FileProvider declared
            // for the app whose paths cover the update file, or getUriForFile throws and false is
            // returned.
            val uri = FileProvider.getUriForFile(
                ctx, "${ctx.packageName}.atualizacao", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w("Instalador", "sistema: $e")
            false
        }
    }

    /** Action do broadcast com o status da instalação. */
    fun installAction(): String = AppPackages.qualifyName("INSTALACAO")

    /** Recebe o status da sessão de instalação. */
    fun onInstallStatus(context: Context, intent: Intent) {
        // Any status marks the session as answered, which turns the pending fallback into a no-op.
        statusReceived = true
        // A missing status extra is treated as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)
        val calado = intent.getBooleanExtra("calado", false)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val extra = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // Without the confirmation intent there is nothing to show, so the install is
                // dropped and automatic checks may retry.
                if (extra == null) { installInProgress = false; return }
                extra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // app em primeiro plano e instalação não silenciosa: abre a confirmação direto; senão, notificação.
                if (inForeground && !calado) {
                    try { context.startActivity(extra) } catch (e: Exception) {
                        Log.w("Instalador", "confirmar: $e")
                    }
                } else {
                    notifyInstallReady(context, extra)
                }
                // Once confirmation is in the user's hands, automatic checks are allowed to run
                // again.
                installInProgress = false
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Log.i("Instalador", "atualizado")
            }
            else -> {
                installInProgress = false
                Log.w("Instalador", "falhou ($status): " +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
            }
        }
    }

    private fun notifyInstallReady(ctx: Context, confirmIntent: Intent) {
        try {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when absent; before Android O there is no channel to
            // create.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                nm.getNotificationChannel("ervox_atualizacao_v3") == null) {
                nm.createNotificationChannel(NotificationChannel(
                    "ervox_atualizacao_v3", "Atualização do app",
                    NotificationManager.IMPORTANCE_DEFAULT
                ))
            }
            // Immutable, because the system's confirmation intent is passed along unchanged.
            val pi = PendingIntent.getActivity(
                ctx, NOTIF_ID, confirmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            nm.notify(NOTIF_ID,
                NotificationCompat.Builder(ctx, "ervox_atualizacao_v3")
                    .setSmallIcon(ResourceIds.notificationIcon)
                    .setContentTitle("Atualização do ERVOX pronta")
                    .setContentText("Toque para instalar.")
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .build())
        } catch (e: Exception) {
            Log.w("Instalador", "aviso: $e")
        }
    }
}
