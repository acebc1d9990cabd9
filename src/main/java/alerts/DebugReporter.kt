/*
 * Sends one diagnostic line to the backend's debug heartbeat endpoint as a GET with the origin and
 * the message URL-encoded. Each report runs on its own thread, so the caller never waits on the
 * network, and any failure is swallowed.
 */
package alerts

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object DebugReporter {

    /** Manda o diagnóstico ao servidor em outra thread; erros são ignorados. */
    fun sendDebugAsync(src: String, msg: String) {
        Thread {
            try {
                val url = URL("https://api.acme.example/api/v1/debug/heartbeat?src=" +
                    URLEncoder.encode(src, "UTF-8") + "&msg=" + URLEncoder.encode(msg, "UTF-8"))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // Reading responseCode sends the GET; the body is never read.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
                // offline/ignorar
            }
        }.start()
    }
}
