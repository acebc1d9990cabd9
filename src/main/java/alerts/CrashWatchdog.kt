/*
 * Reports two kinds of failure: uncaught exceptions, through a default handler placed in front of
 * the previous one, and main-thread stalls. Stalls are found by a background thread that posts a
 * heartbeat to the main looper every 5 s and then checks how old it is. lastHeartbeat and frozen
 * are shared between the main thread and that watchdog thread. install only acts on its first
 * call.
 */
package alerts

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

object CrashWatchdog {

    @Volatile private var installed = false

    /**
     * Initialised at class load, so the first stall check measures from then and not from zero.
     */
    @Volatile private var lastHeartbeat = SystemClock.elapsedRealtime()

    /**
     * True from a reported stall until the matching recovery report, so each stall is reported
     * once.
     */
    @Volatile private var frozen = false

    /** Instala o handler de crash e a thread que vigia travas da main thread. */
    fun install() {
        if (installed) return
        installed = true
        // The previous handler is kept so the system's normal crash handling still runs after the
        // report.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            reportCrash(previous, thread, throwable)
        }
        startWatchdog()
    }

    /** Handler de crash: avisa e repassa ao handler anterior. */
    private fun reportCrash(previous: Thread.UncaughtExceptionHandler?, thread: Thread, throwable: Throwable) {
        try {
            // Only the top three frames and the first 120 characters of the message are sent,
            // which keeps the query string short.
            val top = throwable.stackTrace.take(3).joinToString(" < ")
            reportFailure("fechou ${throwable.javaClass.simpleName}: " +
                "${(throwable.message ?: "").take(120)} em $top thread=${thread.name}")
        } catch (_: Throwable) {
        } finally {
            // Placed in finally so a report that fails can never swallow the crash.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Roda a thread do watchdog: daemon, baixa prioridade, recupera de qualquer erro.  */
    private fun startWatchdog() {
        val main = Handler(Looper.getMainLooper())
        val t = Thread {
            while (true) {
                try {
                    main.post { tick() }
                    val antes = SystemClock.elapsedRealtime()
                    // After the sleep, a responsive main thread has already run the tick just
                    // posted, so the heartbeat is about 5 s old. An age over 10 s means ticks have
                    // gone unrun for at least two rounds.
                    Thread.sleep(5000)
                    val dormiu = SystemClock.elapsedRealtime() - antes
                    // A sleep stretched past 8 s means this thread itself was suspended; counting
                    // that gap would raise a false stall.
                    if (dormiu > 8000) {
                        // Thread pausada (celular dormiu), não é trava do app:
                        // reseta sem alertar.
                        lastHeartbeat = SystemClock.elapsedRealtime()
                        continue
                    }
                    val semFoto = SystemClock.elapsedRealtime() - lastHeartbeat
                    if (semFoto > 10000 && !frozen) {
                        frozen = true
                        // The main thread's top six frames at the moment of detection show where
                        // it is stuck.
                        val trava = Looper.getMainLooper().thread.stackTrace
                            .take(6).joinToString(" < ")
                        DebugReporter.sendDebugAsync("falha", "travou ${semFoto / 1000}s em $trava")
                    } else if (semFoto <= 10000 && frozen) {
                        frozen = false
                        DebugReporter.sendDebugAsync("falha", "voltou")
                    }
                } catch (_: InterruptedException) {
                    // Interruption is the only way the loop ends.
                    return@Thread
                } catch (_: Throwable) {
                    // sobrevive a qualquer erro
                }
            }
        }
        t.name = "ervox-vigia-trava"
        // Daemon, so it never keeps the process alive.
        t.isDaemon = true
        t.priority = Thread.MIN_PRIORITY
        t.start()
    }

    private fun tick() {
        lastHeartbeat = SystemClock.elapsedRealtime()
    }

    /** Manda o aviso numa thread própria e espera no máximo 2,5s por ela. */
    private fun reportFailure(message: String) {
        // Joining with a limit bounds the delay before the previous handler runs; a send that
        // hasn't finished is simply left behind.
        val sender = Thread { sendHeartbeat(message) }
        sender.start()
        try {
            sender.join(2500)
        } catch (_: Throwable) {
        }
    }

    private fun sendHeartbeat(message: String) {
        try {
            // The message plus uptime is URL-encoded into one query parameter. Reading
            // responseCode is what performs the request, and the two timeouts cap it at roughly 4
            // s.
            val enc = java.net.URLEncoder.encode(
                "$message er=${SystemClock.elapsedRealtime()}ms", "UTF-8")
            val url = java.net.URL(
                "https://painel.example/api/v1/debug/heartbeat?src=falha&msg=$enc")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 2000
            conn.readTimeout = 2000
            conn.responseCode
            conn.disconnect()
        } catch (_: Throwable) {
            // sem rede o aviso não vai.
        }
    }
}
