/*
 * Checks a remote endpoint for a newer version code on a background thread, downloads the APK
 * through DownloadManager, and notifies the user and a Flutter channel when it is ready. State for
 * the single tracked download lives in the "ervox_atualizacao" preferences (id, code, versao, sha,
 * dados, completo), and requestDownload, getDownloadStatus, deleteApk and cleanupStaleDownload
 * hold the object's lock while reading or rewriting it. getDownloadStatus combines those
 * preferences with the DownloadManager row to return one of "nenhum", "baixando", "esperando" or
 * "pronto". notifyReadyIfDownloaded handles a finished download and acts only for the stored id.
 */
package alerts

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.jallerex.ervox.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject

/**
 * Checa a atualização em background (requisição direta ao servidor)
 * e baixa o APK pelo DownloadManager.
 */
object AppUpdater {

    @Volatile
    private var callback: MethodChannel? = null

    fun startInBackground(context: Context) {
        // Uses a plain new thread because checkRemoteVersion does blocking network I/O; each call
        // starts another thread, with no check for one already running.
        Thread(Runnable { checkRemoteVersion(context) }).start()
    }

    /** Consulta a versão remota e decide a ação. */
    private fun checkRemoteVersion(context: Context) {
        // Any exception from the connection, the JSON parsing or requestDownload reaches the
        // catch, which still shows a generic update notification.
        try {
            val http = java.net.URL("https://app-updates.example/api/v1/app/versao")
                .openConnection() as java.net.HttpURLConnection
            http.connectTimeout = 8000
            http.readTimeout = 8000
            // ANDROID_ID may be null; the empty string is sent instead, so the header is always
            // set.
            val deviceId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            ) ?: ""
            http.setRequestProperty("X-Device-Id", deviceId)
            val json = JSONObject(http.inputStream.bufferedReader().use { it.readText() })
            http.disconnect()

            // optLong returns 0 when the key is missing, so a reply without version_code is
            // compared as code 0.
            val remoteCode = json.optLong("version_code")
            // Example: remote 42 against installed 42 returns here; remote 43 continues.
            if (remoteCode <= getInstalledVersionCode(context)) return  // sem update

            val remoteVersion = json.optString("version")
            val url = json.optString("url")
            // An empty sha256 makes verifyApk skip the hash comparison later.
            val sha = json.optString("sha256")

            // Pede o download sem permitir rede medida.
            val result = requestDownload(context, url, remoteCode, remoteVersion, false, sha)
            // Branches are tested in order: a verified APK starts the installer; a refused or
            // invalid download ("nenhum") only notifies; a "baixando" or "esperando" state
            // notifies only on a metered network, otherwise nothing is shown.
            when {
                result["estado"] == "pronto" -> {
                    showNotification(
                        context,
                        "ERVOX $remoteVersion pronto para instalar",
                        "Toque para atualizar."
                    )
                    // Posted to the main looper because this code runs on the background thread.
                    Handler(Looper.getMainLooper()).post { launchInstaller(context) }
                }
                result["estado"] == "nenhum" ->
                    showNotification(
                        context,
                        "Nova versão do ERVOX",
                        "A versão $remoteVersion está disponível. Toque para atualizar."
                    )
                isMeteredNetwork(context) ->
                    showNotification(
                        context,
                        "Nova versão do ERVOX",
                        "A versão $remoteVersion baixa sozinha quando você entrar no Wi-Fi. " +
                            "Toque para baixar agora."
                    )
            }
        } catch (e: Exception) {
            // Falha na checagem (offline, resposta inválida): avisa mesmo assim.
            android.util.Log.w("AtualizacaoFundo", "push: $e")
            showNotification(context, "Nova versão do ERVOX", "Toque para atualizar.")
        }
    }

    fun launchInstaller(context: Context) {
        UpdateInstaller.checkAutoInstall(context)
    }

    fun launchInstallerNow(context: Context) {
        // Does nothing when findUpdateFile returns null.
        UpdateInstaller.findUpdateFile(context)?.let { UpdateInstaller.installApk(context, it, false) }
    }

    /**
     * Errors from the channel are swallowed; the notification has already told the user.
     */
    fun notifyDownloaded() {
        try {
            callback?.invokeMethod("baixada", null)
        } catch (e: Exception) {
            // interface não responde: a notificação já avisou
        }
    }

    /** Inicia o download do APK, se preciso, e devolve o estado. */
    fun requestDownload(
        context: Context,
        url: String,
        versionCode: Long,
        versionName: String,
        allowMetered: Boolean,
        sha256: String
    ): Map<String, Any> {
        // The lock covers the status read, the cleanup and the enqueue, so two callers cannot both
        // enqueue for one version; getDownloadStatus re-enters the same monitor, which
        // synchronized allows.
        synchronized(this) {
        val prefs = getPreferences(context)
        val status = getDownloadStatus(context, versionCode)
        // A new download starts when the state is not "pronto" and either nothing is tracked
        // ("nenhum") or the caller now allows metered data while the stored download did not.
        // Example: state "esperando", allowMetered true, dados false restarts it. If dados is
        // already true, the current state is returned unchanged.
        val startNew = status["estado"] != "pronto" && (status["estado"] == "nenhum" || allowMetered && !prefs.getBoolean("dados", false))
        if (!startNew) return status

        val uri = Uri.parse(url)
        // Rejects non-HTTPS URLs, hosts outside AllowedHosts.hosts and versions not newer than the
        // installed one, returning "nenhum" before any existing download is touched.
        if (uri.scheme != "https" || !AllowedHosts.hosts.contains(uri.host) || versionCode <= getInstalledVersionCode(context)) {
            return mapOf("estado" to "nenhum")
        }

        // Cancela download anterior e limpa APKs antigos.
        val oldId = prefs.getLong("id", -1)
        // Removing the old id first keeps a single active download; errors are ignored because the
        // row may already be gone.
        if (oldId >= 0) try { getDownloadManager(context).remove(oldId) } catch (e: Exception) {}
        // getExternalFilesDir can return null when external storage is unavailable; then nothing
        // is enqueued.
        val dir = getApkDir(context) ?: return mapOf("estado" to "nenhum")
        // Empties the apk folder so that only the new version's file will be there.
        dir.listFiles()?.forEach { it.delete() }

        // Metered use follows allowMetered and roaming is always refused; the file name embeds the
        // version code, which getApkFile rebuilds to find the file later.
        val request = DownloadManager.Request(uri)
            .setTitle("Atualização do ERVOX")
            .setDescription("Versão $versionName")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(allowMetered)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalFilesDir(context, "apk", "ERVOX-$versionCode.apk")

        val id = getDownloadManager(context).enqueue(request)
        // completo false forces the next status read to verify the file again; dados stores the
        // metered permission that the startNew test compares against.
        prefs.edit()
            .putLong("id", id)
            .putLong("code", versionCode)
            .putString("versao", versionName)
            .putString("sha", sha256)
            .putBoolean("dados", allowMetered)
            .putBoolean("completo", false)
            .apply()
        // Returns the fresh state, normally "baixando" or "esperando" for the id just enqueued.
        return getDownloadStatus(context, versionCode)
        }
    }

    /** Avisa que a atualização está pronta quando o download [id] é o atual. */
    fun notifyReadyIfDownloaded(context: Context, id: Long) {
        val prefs = getPreferences(context)
        // The -2 default matches neither a real id nor the -1 used elsewhere, so a missing stored
        // id never matches; ids of other downloads are ignored.
        if (id < 0 || id != prefs.getLong("id", -2)) return
        // valida hash/versão antes de pedir instalação
        val code = prefs.getLong("code", 0)
        // getDownloadStatus runs the package, version and hash checks and sets completo on
        // success.
        val status = getDownloadStatus(context, code)
        // No notice when this version is already installed.
        if (status["estado"] == "pronto" && code > getInstalledVersionCode(context)) {
            showNotification(
                context,
                "ERVOX ${prefs.getString("versao", "")} pronto para instalar",
                "A atualização já foi baixada. Toque para instalar."
            )
            // The two posts run in order on the main thread: the installer first, then the Flutter
            // notice.
            Handler(Looper.getMainLooper()).post { launchInstallerNow(context) }
            // avisa a interface Flutter
            Handler(Looper.getMainLooper()).post { notifyDownloaded() }
        }
    }

    /**
     * Returns the path whether or not the file exists; callers check existence.
     */
    fun getApkFile(context: Context, versionCode: Long): File? {
        val dir = getApkDir(context) ?: return null
        return File(dir, "ERVOX-$versionCode.apk")
    }

    fun showNotification(context: Context, title: String, text: String) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            // Request code and notification id 8810 are fixed, so each new notice replaces the
            // previous one, and cleanupStaleDownload cancels the same id.
            val channelId = "ervox_atualizacao_v3"
            // Channels exist only from API 26; the channel is created once and reused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        channelId, "Atualização do app", NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            // Tapping opens MainActivity, reusing the top instance because of SINGLE_TOP.
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context, 8810, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(ResourceIds.notificationIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
            manager.notify(8810, notification)
        } catch (e: Exception) {
            // Failures are only logged, so callers never get an exception from here.
            android.util.Log.w("AtualizacaoFundo", "aviso: $e")
        }
    }

    /** Apaga o APK dado e, se estiver na pasta de downloads, esquece o download. */
    fun deleteApk(context: Context, file: File) {
        // Same lock as requestDownload, so a delete cannot interleave with a new enqueue.
        synchronized(this) {
            try { file.delete() } catch (e: Exception) {}
            val prefs = getPreferences(context)
            val apkDir = getApkDir(context)
            // Only a file inside the apk folder removes the tracked download and clears all stored
            // state; files elsewhere are deleted without touching preferences.
            if (file.parentFile == apkDir) {
                val id = prefs.getLong("id", -1)
                if (id >= 0) try { getDownloadManager(context).remove(id) } catch (e: Exception) {}
                prefs.edit().clear().apply()
            }
        }
    }

    /** Verifica pacote, versão e SHA-256 antes da instalação. */
    fun verifyApk(context: Context, file: File, versionCode: Long, sha256: String): Boolean {
        return try {
            // Package name and version code must match before the hash is computed.
            if (!isValidApkFor(context, file, versionCode)) return false
            // The hex comparison ignores case; an empty expected hash accepts any file that passed
            // the package check.
            sha256.isEmpty() || sha256Of(file).equals(sha256, true)
        } catch (e: Exception) { false }
    }

    /** SHA-256 do arquivo, em hexa minúsculo. */
    fun sha256Of(file: File): String {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // Reads 64 KiB chunks until read returns -1, so a large APK is never loaded whole into
            // memory.
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                md.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits; the 32-byte digest yields 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Estado do download da versão pedida. */
    fun getDownloadStatus(context: Context, versionCode: Long): Map<String, Any> {
        // getColumnIndexOrThrow throws if the column is missing.
        fun column(cursor: Cursor, name: String): Long =
            cursor.getLong(cursor.getColumnIndexOrThrow(name))
        synchronized(this) {
        val prefs = getPreferences(context)
        // A different stored code means the tracked download belongs to another release, so
        // "nenhum" is returned without a query.
        if (prefs.getLong("code", 0) != versionCode) return mapOf("estado" to "nenhum")
        val id = prefs.getLong("id", -1)
        val manager = getDownloadManager(context)
        // With no stored id (-1) the query finds no row and control falls through to the file
        // checks.
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                // Successful rows are not matched here; they fall through to the file checks
                // below.
                when (column(cursor, DownloadManager.COLUMN_STATUS).toInt()) {
                    DownloadManager.STATUS_RUNNING,
                    DownloadManager.STATUS_PAUSED,
                    DownloadManager.STATUS_PENDING -> {
                        // Running always counts as "baixando"; pending or paused counts as
                        // "baixando" too when metered data was allowed or the current network is
                        // unmetered, otherwise "esperando".
                        if (column(cursor, DownloadManager.COLUMN_STATUS).toInt() == DownloadManager.STATUS_RUNNING ||
                            prefs.getBoolean("dados", false) || !isMeteredNetwork(context)) {
                            return mapOf(
                                "estado" to "baixando",
                                "feito" to column(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                                "total" to column(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            )
                        }
                        return mapOf("estado" to "esperando")
                    }
                    // A failed download reports "nenhum", so requestDownload will start over.
                    DownloadManager.STATUS_FAILED -> return mapOf("estado" to "nenhum")
                }
            }
        }
        val apkFile = getApkFile(context, versionCode)
        // A file already verified (completo) is rechecked only for package and version, skipping
        // the hash.
        if (prefs.getBoolean("completo", false) && isValidApkFor(context, apkFile, versionCode)) {
            return mapOf("estado" to "pronto", "path" to apkFile!!.path)
        }
        // The first time a successful download is seen, the full check including SHA-256 runs and
        // the result is cached in completo.
        if (isDownloadSuccessful(context, id) && apkFile != null) {
            if (verifyApk(context, apkFile, versionCode, prefs.getString("sha", "") ?: "")) {
                prefs.edit().putBoolean("completo", true).apply()
                return mapOf("estado" to "pronto", "path" to apkFile.path)
            }
        }
        // "nenhum" also covers a successful download whose file failed verification, so the next
        // requestDownload replaces it.
        return mapOf("estado" to "nenhum")
        }
    }

    /**
     * Returns false when the id has no row, for example after remove.
     */
    fun isDownloadSuccessful(context: Context, id: Long): Boolean {
        val manager = getDownloadManager(context)
        manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                    DownloadManager.STATUS_SUCCESSFUL
            }
            return false
        }
    }

    fun isValidApkFor(context: Context, file: File?, versionCode: Long): Boolean {
        if (file == null || !file.isFile) return false
        // A parse error becomes null, which counts as invalid.
        val info: PackageInfo? = try {
            context.packageManager.getPackageArchiveInfo(file.path, 0)
        } catch (e: Exception) { null }
        if (info == null) return false
        // From API 28 longVersionCode is read; older devices use the int field.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                   else info.versionCode.toLong()
        // Example: a file with this app's package and code 43 passes only when 43 is asked for.
        return info.packageName == context.packageName && code == versionCode
    }

    fun cleanupStaleDownload(context: Context) {
        try {
            // Clears state only once the stored code is no longer newer than the installed one.
            synchronized(this) {
        val prefs = getPreferences(context)
        val code = prefs.getLong("code", 0)
        // Code 0 means nothing is stored; a code above the installed one is a pending update and
        // is kept. Example: stored 43, installed 43 is cleaned.
        if (code == 0L || code > getInstalledVersionCode(context)) return
        val id = prefs.getLong("id", -1)
        if (id >= 0) getDownloadManager(context).remove(id)
        // Deletes every file in the apk folder, then forgets all stored state and cancels
        // notification 8810.
        getApkDir(context)?.listFiles()?.forEach { it.delete() }
        prefs.edit().clear().apply()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(8810)
            }
        } catch (e: Exception) {
            android.util.Log.w("AtualizacaoFundo", "limpar: $e")
        }
    }

    /**
     * Reflects the network active at call time only.
     */
    fun isMeteredNetwork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.isActiveNetworkMetered
    }

    fun getInstalledVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
               else info.versionCode.toLong()
    }

    /**
     * The same app-specific "apk" folder that setDestinationInExternalFilesDir writes into.
     */
    fun getApkDir(context: Context) = context.getExternalFilesDir("apk")

    fun getDownloadManager(context: Context): DownloadManager {
        return context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    /**
     * One preferences file holds the only tracked download; clearing it forgets id, version and
     * hash together.
     */
    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("ervox_atualizacao", Context.MODE_PRIVATE)
    }

    /** Registra o canal Flutter avisado quando o download termina. */
    fun registerCallback(channel: MethodChannel?) {
        // Passing null unregisters; notifyDownloaded then does nothing.
        callback = channel
    }
}
