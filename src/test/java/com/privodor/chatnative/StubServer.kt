package com.privodor.chatnative

import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server of stubs/ once for the test JVM, on the port the build sets
 * (ayw.stubPort; BuildConfig's URLs point there), and reads what it prints.
 */
object StubServer {
    private val port = System.getProperty("ayw.stubPort", "18777").toInt()
    private val log = File("target/stub-server.log")
    val baseUrl get() = "http://127.0.0.1:$port/"

    @Synchronized
    fun ensureStarted() {
        if (reachable()) return
        log.parentFile.mkdirs()
        val process = ProcessBuilder("node", "server.js", "--port", "$port")
            .directory(File("stubs"))
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 20_000
        while (!reachable()) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start: ${log.readText()}" }
            Thread.sleep(100)
        }
    }

    /** The last verification code the server printed for [user]. */
    fun lastLoginCode(user: String): String? =
        Regex("LOGIN CODE ${Regex.escape(user)} (\\d{6})").findAll(log.readText()).lastOrNull()?.groupValues?.get(1)

    fun post(path: String, json: String): Int {
        val connection = URL(baseUrl + path.trimStart('/')).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        return connection.responseCode.also { connection.disconnect() }
    }

    private fun reachable(): Boolean = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}

/** Runs the main looper's due work until [condition] holds, for view models on Dispatchers.Main. */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
