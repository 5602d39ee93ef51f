// Stand-in for the two outside servers the app talks to, which can't be had here: the LK site
// (lk.torravo.ru) and the community server (community.example). It listens on 127.0.0.1:443 over
// HTTPS with the self-signed certificate in stubs/stub.p12 and tells the hosts apart by the Host
// header; stubs/hosts points both names at it. Files it serves live in stubs/files.
package ru.torravo.lk.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StubServer {
    private const val SESSION = "lk_session"
    private val password = "changeit".toCharArray()
    private val sessions = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/stub.p12").inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex ->
                try {
                    handle(ex)
                } catch (e: Exception) {
                    sendText(ex, 500, e.toString())
                } finally {
                    ex.close()
                }
            }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val path = ex.requestURI.path
        val query = form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes()
        if (host == "community.example") {
            if (path.startsWith("/app/")) return file(ex, path.removePrefix("/app/"))
            val json = JSONObject()
                .put("method", ex.requestMethod)
                .put("path", path)
                .put("query", JSONObject(query as Map<*, *>))
                .put("body", String(body))
            return send(ex, 200, "application/json", json.toString().toByteArray())
        }
        when (path) {
            "/login" -> {
                val login = form(String(body))["login"].orEmpty()
                if (ex.requestMethod != "POST" || login.isBlank()) {
                    return sendText(ex, 400, "Введите логин")
                }
                val token = UUID.randomUUID().toString()
                sessions[token] = login
                ex.responseHeaders.add("Set-Cookie", "$SESSION=$token; Path=/; HttpOnly")
                redirect(ex, 302, "/account")
            }
            "/account" -> {
                val name = sessions[cookie(ex)] ?: return redirect(ex, 302, "/login")
                sendText(ex, 200, "Вы вошли как $name")
            }
            "/logout" -> {
                sessions.remove(cookie(ex))
                ex.responseHeaders.add("Set-Cookie", "$SESSION=deleted; Path=/; Max-Age=0")
                sendText(ex, 200, "Вы вышли")
            }
            "/redirect" -> redirect(ex, query["status"]?.toIntOrNull() ?: 302, query["to"] ?: "/")
            "/echo" -> {
                val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
                sendText(ex, 200, "${ex.requestMethod} $type ${String(body)}")
            }
            else ->
                if (path.startsWith("/files/")) file(ex, path.removePrefix("/files/"))
                else sendText(ex, 404, "Нет такой страницы: $path")
        }
    }

    private fun cookie(ex: HttpExchange): String =
        (ex.requestHeaders.getFirst("Cookie") ?: "").split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION=") }?.substringAfter('=') ?: ""

    private fun form(raw: String?): Map<String, String> =
        (raw ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun file(ex: HttpExchange, name: String) {
        val f = File("stubs/files", name)
        if (name.contains("..") || !f.isFile) {
            return sendText(ex, 404, "Нет файла: $name")
        }
        ex.responseHeaders.add("Content-Disposition", "inline; filename=\"$name\"")
        send(ex, 200, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream", f.readBytes())
    }

    private fun redirect(ex: HttpExchange, status: Int, location: String) {
        ex.responseHeaders.add("Location", location)
        ex.sendResponseHeaders(status, -1)
    }

    private fun sendText(ex: HttpExchange, status: Int, text: String) =
        send(ex, status, "text/plain; charset=utf-8", text.toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
