/*
 * Serves the Flutter method channel "ervox/location": it checks and enables device location, opens
 * the system location screen, and returns one location fix as a map. When a settings dialog is
 * needed, activateLocation stores the channel Result in pendingResult, and the host activity must
 * forward its activity results to onActivityResult so that the Result gets its reply.
 * getCurrentLocation returns a recent cached fix when there is one. Otherwise it registers
 * main-looper listeners and a 25 s timeout that compete through a shared done flag, so only one
 * reply is sent. Each step also sends a diagnostic message over the network on its own thread.
 */
package alerts

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Canal de plataforma `ervox/location`.
 *
 * - Metodos: `ativar` (dialogo Google Play ou configuracoes), `status`,
 *   `openLocationSettings` (vai direto a tela de Location do sistema),
 *   `getCurrentLocation`.
 */
public object LocationChannel {
  // ─── Plugin registration ───────────────────────────────────────────

  private var pendingResult: MethodChannel.Result? = null
  /**
   * The host activity must pass results with this code to onActivityResult, or a stored
   * pendingResult never receives a reply.
   */
  private const val SETTINGS_REQUEST_CODE = 7301

  /**
   * Registra o handler do canal no engine.
   */
  public fun registerChannel(engine: FlutterEngine, activity: Activity?) {
    // The activity is captured once at registration, so a null activity makes every method except
    // status reply no_activity; status then reports ligada=false.
    MethodChannel(engine.dartExecutor.binaryMessenger, "ervox/location").setMethodCallHandler { call, result ->
      when (call.method) {
        "ativar" -> { activateLocation(activity, result) }
        "status" -> { result.success(getStatus(activity)) }
        "openLocationSettings" -> { openLocationSettings(activity, result) }
        "getCurrentLocation" -> { getCurrentLocation(activity, result) }
        else -> result.notImplemented() } } }

  /**
   * Verifica as configuracoes de localizacao pelo SettingsClient:
   * - ja ligada --> success(L_ATIVA);
   * - `ResolvableApiException` --> abre o dialogo do sistema, resposta
   *   diferida em [onActivityResult];
   * - demais falhas --> abre a tela de configuracoes.
   */
  public fun activateLocation(activity: Activity?, result: MethodChannel.Result) {
    if (activity == null) { result.error("no_activity", "no activity", null); return }
    if (isLocationEnabled(activity)) { result.success(L_ATIVA); return }
    // Opens the system location settings and replies "configuracoes". It is used when a failure
    // cannot be resolved, when the resolution dialog fails to start, and when building the request
    // throws.
    val fallback: () -> Unit = {
      try {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        result.success("configuracoes")
      } catch (e: Exception) {
        result.error("open_failed", e.message, null)
      }
    }
    try {
      // This request only describes the needed accuracy to the settings check; no updates are
      // requested here.
      val request = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 10_000L).build()
      val client = LocationServices.getSettingsClient(activity)
      val settingsRequest = LocationSettingsRequest.Builder().addLocationRequest(request).setAlwaysShow(true).build()
      val onSuccess: (LocationSettingsResponse) -> Unit = { response -> replyEnabled(result, response) }
      client.checkLocationSettings(settingsRequest).addOnSuccessListener(onSuccess).addOnFailureListener { e ->
        if (e is ResolvableApiException) {
          try {
            // A still-pending earlier call is answered "recusou" before it is replaced, so no
            // stored Result is left without a reply.
            pendingResult?.success(L_RECUSOU)
            pendingResult = result
            // The reply is deferred; onActivityResult sends it once the dialog closes.
            e.startResolutionForResult(activity, SETTINGS_REQUEST_CODE)
            return@addOnFailureListener
          } catch (_: Exception) {
            // Cleared so that a later onActivityResult cannot reply a second time to the Result
            // that fallback answers.
            pendingResult = null
            fallback()
            return@addOnFailureListener
          }
        }
        fallback()
      }
    } catch (_: Throwable) { fallback() } }

    /**
     * FLAG_ACTIVITY_NEW_TASK is set on the intent; the reply is true once startActivity returns,
     * whatever the user then does.
     */
    public fun openLocationSettings(activity: Activity?, result: MethodChannel.Result) {
        try {
            if (activity == null) {
                result.error("no_activity", "no activity", null)
                return
            }
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            result.error("open_failed", e.message, null)
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────

    public fun getStatus(activity: Activity?): Map<String, Any> =
    if (activity == null) mapOf("ligada" to false) else mapOf("ligada" to isLocationEnabled(activity))

  /**
   * On API 28 and later this reads the master location switch. Earlier versions count location as
   * on if either GPS or network is enabled. A missing service or any exception gives false.
   */
  public fun isLocationEnabled(context: Context): Boolean {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        lm.isLocationEnabled
      } else {
        @Suppress("DEPRECATION")
        lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
      }
    } catch (_: Exception) { false }
  }

  /**
   * Reply sent when location ends up enabled; it is also the text used as the key in getStatus.
   */
  private const val L_ATIVA: String = "ligada"

  private const val L_RECUSOU: String = "recusou"


    /**
     * Hook de onActivityResult para o codigo 7301
     * (reply diferido a partir de ResolvableApiException).
     *
     * Retorna `true` se a chamada foi consumida.
     */
    public fun onActivityResult(
      requestCode: Int,
      activity: Activity,
    ): Boolean =
      when (requestCode) {
        // The reply comes from the current location state rather than from the dialog's result
        // code, so any path that turns location on counts as "ligada".
        SETTINGS_REQUEST_CODE -> {
          // Responde o resultado guardado conforme o estado atual da localizacao.
          pendingResult?.success(
              if (isLocationEnabled(activity)) L_ATIVA else L_RECUSOU,
          )
          // Clearing prevents a second activity result from replying again to the same Result.
          pendingResult = null
          true
        }
        else -> false
      }


  /**
   * The lint warning is suppressed because the permission is checked by hand below.
   */
  @SuppressLint("MissingPermission")
    public fun getCurrentLocation(activity: Activity?, result: MethodChannel.Result) {
        logDebug("getCurrentLocation_chamado")
        Log.i("LocationChannel", "getCurrentLocation: chamado")

        if (activity == null) {
            logDebug("no_activity")
            Log.w("LocationChannel", "no_activity")
            result.error("no_activity", "no activity", null)
            return
        }

        // Either fine or coarse permission is enough to continue.
        val hasPerm = ContextCompat.checkSelfPermission(
            activity, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    activity, Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

        logDebug("perm_granted=$hasPerm")
        Log.i("LocationChannel", "permissao concedida: $hasPerm")

        if (!hasPerm) {
            result.error("permission_denied", "Sem permissão de localização", null)
            return
        }

        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) {
            result.error("no_lm", "LocationManager null", null)
            return
        }

        // Loga quais providers estao ligados — essencial pra diagnosticar timeout
        val gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        logDebug("providers_GPS=${gpsOn}_NET=$netOn")
        Log.i("LocationChannel", "providers ativos: GPS=$gpsOn NETWORK=$netOn")

        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        var lastKnownBest: Location? = null
        // Picks the cached fix with the smallest accuracy radius among enabled providers,
        // including passive. For example, GPS at 30 m beats network at 500 m. A SecurityException
        // skips only that provider.
        for (p in providers) {
            try {
                if (!lm.isProviderEnabled(p)) continue
                val loc = lm.getLastKnownLocation(p)
                if (loc != null && (lastKnownBest == null || loc.accuracy < lastKnownBest!!.accuracy)) {
                    lastKnownBest = loc
                }
            } catch (_: SecurityException) { /* skip */ }
        }
        // Builds a log tag such as "gps_acc12_idade40s" (provider, accuracy in metres, age in
        // seconds), or "null" when there is no cached fix.
        val tag = lastKnownBest?.let { "${it.provider}_acc${it.accuracy.toInt()}_idade${(System.currentTimeMillis() - it.time) / 1000}s" } ?: "null"
        logDebug("lastKnown=$tag")
        Log.i("LocationChannel", "best lastKnown: $tag")

        // Se lastKnown recente (< 5min), ja retorna sem request novo.
        // Senao registra listeners e espera ate 25s por um fix novo; no
        // timeout devolve o lastKnown, se houver.
        if (lastKnownBest != null && System.currentTimeMillis() - lastKnownBest!!.time < 300_000L) {
            // A fix taken 240,000 ms ago passes the 300,000 ms limit and is returned here; one
            // taken 360,000 ms ago falls through to live listeners.
            logDebug("usando_lastKnown_recente")
            Log.i("LocationChannel", "usando lastKnown (recente)")
            result.success(locationToMap(lastKnownBest!!)); return
        }

        // Filtra so providers que estao ligados
        val activeProviders = providers.filter {
            // Passive is excluded because it produces no fixes of its own, so waiting on it alone
            // would only end in the timeout.
            it != LocationManager.PASSIVE_PROVIDER && lm.isProviderEnabled(it)
        }
        if (activeProviders.isEmpty()) {
            // With no active provider, a stale cached fix is still preferred over an error.
            if (lastKnownBest != null) result.success(locationToMap(lastKnownBest!!))
            else result.error("no_provider", "Nenhum provider de localização ativo (verifique se GPS esta ligado)", null)
            return
        }

        // The listeners and the timeout both run on the main looper, so done is only ever read and
        // written on one thread.
        val handler = Handler(Looper.getMainLooper())
        var done = false
        val listeners = mutableListOf<LocationListener>()

        // Unregisters every listener and falls back to the cached fix, however old it is, or
        // replies with the timeout error.
        val timeout = Runnable {
            if (done) return@Runnable
            done = true
            logDebug("TIMEOUT_25s_lastKnown=${lastKnownBest != null}")
            Log.w("LocationChannel", "timeout 25s — sem fix novo. lastKnown=${lastKnownBest != null}")
            listeners.forEach { try { lm.removeUpdates(it) } catch (_: Exception) {} }
            if (lastKnownBest != null) result.success(locationToMap(lastKnownBest!!))
            else result.error("timeout", "GPS sem fix em 25s — saia ao ar livre ou aproxime-se de uma janela", null)
        }

        // The first fix from any provider wins, whatever its accuracy; later fixes and the timeout
        // find done set and return.
        val finish: (Location) -> Unit = finish@{ fix ->
            if (done) return@finish
            done = true
            logDebug("fix_recebido_${fix.provider}_acc${fix.accuracy.toInt()}")
            Log.i("LocationChannel", "fix recebido: ${fix.provider} acc=${fix.accuracy}")
            listeners.forEach { try { lm.removeUpdates(it) } catch (_: Exception) {} }
            result.success(locationToMap(fix))
        }

        logDebug("registrando_listeners_${activeProviders.joinToString("+")}")
        Log.i("LocationChannel", "registrando listeners em: $activeProviders")
        var denied: SecurityException? = null
        activeProviders.forEach { provider ->
            val listener = ForwardingLocationListener(finish)
            // A listener is tracked for removal only after its registration succeeds; a provider
            // that refuses (GPS with coarse permission only) is skipped.
            try { lm.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper()); listeners.add(listener) }
            catch (e: SecurityException) { denied = e }
        }
        if (listeners.isEmpty() && denied != null) { result.error("permission_denied", denied?.message, null); return }

        // The timeout is never cancelled; after a fix it runs later and returns at once because
        // done is already true.
        handler.postDelayed(timeout, LOCATION_TIMEOUT_MS)
    }

  /**
   * Envia a mensagem de diagnostico em uma thread propria.
   */
  public fun logDebug(msg: String) {
    // Each message gets a new thread, which keeps network I/O off the caller's thread. Messages
    // may arrive out of order.
    Thread { postHeartbeat(msg) }.start()
  }

  /**
   * Heartbeat de diagnostico — GET no endpoint de debug; falhas sao ignoradas.
   */
  private fun postHeartbeat(msg: String) {
    try {
      val encoded = URLEncoder.encode(msg, "UTF-8")
      val url = URL("https://telemetry.example/api/v1/debug/heartbeat?src=loc&msg=$encoded")
      val conn = url.openConnection() as HttpURLConnection
      conn.connectTimeout = 3000
      conn.readTimeout = 3000
      // Reading responseCode is what actually sends the GET; the response body is never read.
      conn.responseCode
      conn.disconnect()
    } catch (_: Exception) { }
  }

  /**
   * The settings response is ignored; reaching this listener alone means location already meets
   * the request.
   */
  private fun replyEnabled(
    result: MethodChannel.Result,
    response: LocationSettingsResponse,
  ) {
        result.success(L_ATIVA)
  }

  /**
   * Upper bound, in milliseconds, on waiting for a live fix before falling back.
   */
  private const val LOCATION_TIMEOUT_MS = 25_000L

  /**
   * Repassa cada fix recebido para [onLocation].
   */
  class ForwardingLocationListener(
    private val onLocation: (Location) -> Unit,
  ) : LocationListener {
    /**
     * Every fix is passed on; finish keeps only the first.
     */
    override fun onLocationChanged(location: Location) {
      onLocation(location)
    }
    /**
     * The provider callbacks do nothing, so a provider being switched off mid-wait is left to the
     * timeout.
     */
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
  }

  /**
   * Accuracy is widened from float to double for the channel. "simulada" uses isMock on API 31 and
   * later and isFromMockProvider before that, and becomes false if the check throws.
   */
  public fun locationToMap(loc: Location): Map<String, Any> =
    mapOf(
        "lat" to loc.latitude,
        "lng" to loc.longitude,
        "accuracy" to loc.accuracy.toDouble(),
        "time" to loc.time,
        "simulada" to try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else loc.isFromMockProvider } catch (_: Exception) { false },
    )
}
