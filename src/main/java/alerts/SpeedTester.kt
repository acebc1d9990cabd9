/*
 * Runs a multi-connection throughput test driven from the Flutter side over a method channel. A
 * start call spawns up to 16 daemon threads. Each thread loops HTTP download or upload requests
 * against a base URL and adds every byte moved to one shared counter. A progress call reads that
 * counter and the elapsed time. A stop call clears the running flag, which every thread checks
 * between requests and inside its read and write loops.
 */
package alerts

import kotlin.random.Random
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * SpeedTester — transferência nativa (download/upload) com múltiplas conexões
 * em paralelo; reporta os bytes transferidos.
 *
 * Canal MethodChannel "ervox/velocidade":
 *   iniciar({base, tipo, conexoes})   -> true | false (false = base sem https://)
 *   progresso()                       -> {bytes, ms}
 *   parar()
 */
object SpeedTester {
    /**
     * Shared by all worker threads, hence atomic; only start resets it to zero.
     */
    val bytesTransferred = AtomicLong(0)
    @Volatile var startTime = 0L
    // Each start gets a new flag, so threads of an earlier test stop on their own false flag.
    @Volatile var running = AtomicBoolean(false)
    val threads = mutableListOf<Thread>()

    fun attachToEngine(engine: FlutterEngine) {
        // Every call delivered to the lambda goes to handleCall along with its result object.
        MethodChannel(engine.dartExecutor.binaryMessenger, "ervox/velocidade")
            .setMethodCallHandler { call, result -> handleCall(call, result) }
    }

    fun handleCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "iniciar" -> {
                stop()
                val base = call.argument<String>("base") ?: ""
                if (!base.startsWith("https://")) { result.success(false); return }
                // Missing arguments default to a download test on 8 connections, and any tipo
                // other than upload runs the download loop.
                val tipo = call.argument<String>("tipo") ?: "download"
                val conexoes = call.argument<Int>("conexoes") ?: 8
                start(base, tipo, conexoes)
                result.success(true)
            }
            "progresso" -> {
                // The caller derives the rate from this pair: for example, 12,500,000 bytes after
                // 1000 ms is 100 Mbit/s.
                result.success(mapOf(
                    "bytes" to bytesTransferred.get(),
                    "ms" to (System.currentTimeMillis() - startTime),
                ))
            }
            "parar" -> {
                stop()
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun start(base: String, tipo: String, conexoes: Int) {
        bytesTransferred.set(0)
        val running = AtomicBoolean(true)
        this.running = running
        startTime = System.currentTimeMillis()
        // One 1 MiB buffer is prepared once and shared by every upload thread, so each POST body
        // is exactly 1,048,576 bytes.
        val chunk = ByteArray(1024 * 1024)
        Random.Default.nextBytes(chunk)
        // Clamps the connection count: 20 becomes 16, and 0 or a negative value becomes 1.
        val n = conexoes.coerceIn(1, 16)
        repeat(n) {
            val t = Thread { runTransfer(tipo, base, chunk, running) }
            // Daemon threads do not keep the process alive at exit.
            t.isDaemon = true
            threads.add(t)
            t.start()
        }
    }

    fun stop() {
        running.set(false)
        threads.clear()
    }

    fun runTransfer(tipo: String, base: String, chunk: ByteArray, running: AtomicBoolean) {
        val buf = ByteArray(64 * 1024)
        // Each pass opens a fresh connection, and the flag is also checked in the inner loops so a
        // stop ends the current transfer early.
        while (running.get()) {
            var conn: HttpURLConnection? = null
            try {
                if (tipo == "upload") {
                    val rnd = Random.Default.nextInt()
                    conn = (URL("$base/empty.php?r=$rnd").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        doOutput = true
                        connectTimeout = 8000
                        readTimeout = 15000
                        // Fixed-length streaming sends the body as it is written instead of
                        // buffering all of it first.
                        setFixedLengthStreamingMode(chunk.size)
                        setRequestProperty("Content-Type", "application/octet-stream")
                    }
                    conn.outputStream.use { os ->
                        var written = 0
                        // Writes in 64 KiB slices, 16 per chunk, and counts each slice as soon as
                        // it enters the stream.
                        while (written < chunk.size && running.get()) {
                            val n = minOf(buf.size, chunk.size - written)
                            os.write(chunk, written, n)
                            written += n
                            bytesTransferred.addAndGet(n.toLong())
                        }
                    }
                    // Reading the response lets the POST complete before the next one starts.
                    conn.inputStream.use { it.readBytes() }
                } else {
                    val rnd = Random.Default.nextInt()
                    conn = (URL("$base/garbage.php?r=$rnd&ckSize=100").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 8000
                        readTimeout = 15000
                        // Identity encoding keeps the counted bytes equal to the payload sent,
                        // with no compression.
                        setRequestProperty("Accept-Encoding", "identity")
                    }
                    conn.inputStream.use { inp ->
                        while (running.get()) {
                            val n = inp.read(buf)
                            // End of stream ends this request, and the outer loop then opens
                            // another.
                            if (n < 0) break
                            bytesTransferred.addAndGet(n.toLong())
                        }
                    }
                }
            } catch (_: Exception) {
                // Any failure pauses 150 ms before retrying, so an unreachable server does not
                // cause a tight loop.
                try { Thread.sleep(150) } catch (_: InterruptedException) {}
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
    }
}
