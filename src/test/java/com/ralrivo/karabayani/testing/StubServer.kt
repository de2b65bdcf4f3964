/*
 * Runs an external Python server as a child process for tests and talks to it over plain HTTP on
 * the loopback address. The process starts on the first read of port and is then shared by every
 * test in the JVM. start resets its data to the seed and points the app at it, while state and
 * post reach its admin endpoints.
 */
package com.ralrivo.karabayani.testing

import android.content.Context
import com.ralrivo.karabayani.core.AppConfig
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Starts stubs/campaign_server.py once per test JVM and points the app's server URL setting at it.
 */
object StubServer {

    val port: Int by lazy {
        val process = ProcessBuilder("python3", "stubs/campaign_server.py", "--port", "0", "--seed", "stubs/seed.json")
            .directory(File(System.getProperty("user.dir")))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // Port 0 lets the server choose a free port, which it reports as the first stdout line
        // after LISTENING; if no line arrives the call fails, and any other text makes toInt
        // throw.
        val line = process.inputStream.bufferedReader().readLine() ?: error("stand-in server did not start")
        line.removePrefix("LISTENING ").trim().toInt()
    }

    val baseUrl: String get() = "http://127.0.0.1:$port/backend/"

    /** Reloads the seed and points the app at the server. */
    fun start(context: Context) {
        post("/__admin/reset", "{}")
        AppConfig.setBaseUrl(context, baseUrl)
    }

    fun state(): JSONObject = JSONObject(request("GET", "/__admin/state", null))

    fun post(path: String, json: String): String = request("POST", path, json)

    /**
     * Only a non-null body turns on output with a JSON content type, so GET sends none.
     */
    private fun request(method: String, path: String, body: String?): String {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }
}
