/*
 * Sends HTTP requests for a WebView through HttpURLConnection and keeps its own name-to-value
 * cookie jar, which is loaded from SharedPreferences at construction and saved again after any
 * response with Set-Cookie headers. execute adds retries on top of executeOnce, which follows
 * redirects by hand so that each hop passes the host check and has its cookies merged before the
 * next hop sends them. The JSON entry points turn header JSON and Base64 bodies into calls and
 * turn the result back into a JSON string. A separate community fetch normalises and allow-lists a
 * path, then sends it to one fixed host without the jar. fetchBinaryWebResource wraps execute in a
 * WebResourceResponse and turns any failure into a 502.
 */
package ru.torravo.lk

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.webkit.WebResourceResponse
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLException
import org.json.JSONObject

class DirectLkHttpClient(context: Context) {

    /**
     * Outcome of one logical request after redirects. Header keys are lowercased and keep only the
     * last value. For status 400 and above the body comes from the error stream, and a redirect
     * without Location gives empty headers and an empty body.
     */
    data class HttpResult(
        val status: Int,
        val finalUrl: String,
        val headers: Map<String, String>,
        val body: ByteArray
    )

    /**
     * The whole jar is stored as one JSON string under "jar_json" in this private preferences
     * file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("torravo_lk_cookies", Context.MODE_PRIVATE)
    /**
     * Maps cookie name to value only, with no domain, path or expiry, so every stored cookie goes
     * to every allowed host.
     */
    private val cookies = ConcurrentHashMap<String, String>()

    // Desktop Chrome user agent sent with every request
    private val userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    init {
        // Runs during construction, so hasCookies and the first request already see the saved jar.
        loadPersistedCookies()
    }

    @Synchronized
    private fun loadPersistedCookies() {
        // A missing key means nothing is stored. Corrupt JSON is swallowed, and entries read
        // before the failure stay in the jar.
        val raw = prefs.getString("jar_json", null) ?: return
        try {
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.optString(k, "")
                // Blank names or values are skipped, so they never reach the Cookie header.
                if (k.isNotBlank() && v.isNotBlank()) cookies[k] = v
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    private fun persistCookies() {
        val obj = JSONObject()
        for ((k, v) in cookies) obj.put(k, v)
        // The new JSON replaces the whole stored jar, and apply writes it in the background.
        prefs.edit().putString("jar_json", obj.toString()).apply()
    }

    @Synchronized
    fun hasCookies(): Boolean = cookies.isNotEmpty()

    @Synchronized
    fun getCookieHeader(): String {
        return formatCookieHeader()
    }

    @Synchronized
    fun clearCookies() {
        cookies.clear()
        // The stored copy is removed as well, so a later instance does not load the old cookies
        // again.
        prefs.edit().remove("jar_json").apply()
    }

    @Synchronized
    private fun formatCookieHeader(): String {
        // For a jar {sid=1, lang=ru} this gives "sid=1; lang=ru", in map iteration order. An empty
        // jar gives "", and the caller then sends no Cookie header.
        return cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    @Synchronized
    private fun mergeSetCookies(conn: HttpURLConnection) {
        // Header names are compared ignoring case because servers and the connection may spell
        // Set-Cookie differently. The status line has a null key, which the null-safe check drops.
        val headers = conn.headerFields ?: return
        val raw = headers.entries
            .filter { it.key?.equals("Set-Cookie", ignoreCase = true) == true }
            .flatMap { it.value ?: emptyList() }
        if (raw.isEmpty()) return

        for (cookie in raw) {
            // Attributes after the first semicolon (Path, Expires, HttpOnly) are dropped. For
            // "sid=abc; Path=/; HttpOnly" the result is key "sid" and value "abc".
            val pair = cookie.substringBefore(';')
            val idx = pair.indexOf('=')
            // An index of -1 (no '=') or 0 (empty name) skips the cookie.
            if (idx <= 0) continue
            val key = pair.substring(0, idx).trim()
            val value = pair.substring(idx + 1).trim()
            if (key.isEmpty()) continue
            // An empty value or the literal "deleted" removes the cookie. Expiry dates are never
            // read, so they do not remove it.
            if (value.isEmpty() || value == "deleted") {
                cookies.remove(key)
            } else {
                cookies[key] = value
            }
        }
        // Saves after every response that had any Set-Cookie header, even if each entry was
        // skipped.
        persistCookies()
    }

    private fun isAllowedTorravoHost(hostRaw: String?): Boolean {
        // Case and a trailing root dot are normalised before matching. "lk.torravo.ru." passes,
        // while "xsamstu.ru" fails because the suffix must start with a dot.
        val host = (hostRaw ?: "").lowercase().trimEnd('.')
        // Matches the bare domain or any subdomain, and nothing else.
        return host == "torravo.ru" || host.endsWith(".torravo.ru") ||
               host == "samstu.ru" || host.endsWith(".samstu.ru")
    }

    /** Понятное сообщение об ошибке сети для пользователя (без технического стека). */
    fun toUserFriendlyError(err: Throwable?): String {
        // A null error or a null message gives "", which leads to the generic message at the end.
        val raw = err?.message ?: ""
        // A message counts as already readable if it has a character in the Cyrillic Unicode block
        // and none of the listed English network phrases.
        val looksRussian = raw.any { it.code in 0x0400..0x04FF } &&
            !raw.contains("Unable to resolve", true) &&
            !raw.contains("failed to connect", true) &&
            !raw.contains("timeout", true)

        // Checks run in order and the first match wins. A "timed out" text in any exception type
        // gets the timeout message.
        if (err is SocketTimeoutException || raw.contains("timed out", true)) {
            return "Сервер отвечает слишком долго. Повторите попытку через пару секунд."
        }
        if (err is UnknownHostException ||
            raw.contains("Unable to resolve host", true) ||
            raw.contains("No address associated", true)
        ) {
            return "Нет подключения к интернету. Проверьте сеть и повторите попытку."
        }
        if (err is ConnectException ||
            err is SocketException ||
            err is EOFException ||
            err is SSLException
        ) {
            return "Не удалось связаться с сервером. Проверьте интернет и повторите попытку."
        }
        // A Cyrillic message that matched no network case is passed to the user unchanged.
        if (looksRussian) return raw
        return "Проблема с подключением к сети. Повторите попытку чуть позже."
    }

    private fun formatRussianNetError(err: IOException): IOException {
        // Keeps the original exception as the cause, so only the message changes.
        return IOException(toUserFriendlyError(err), err)
    }

    fun execute(
        urlStr: String,
        method: String = "GET",
        headersMap: Map<String, String> = emptyMap(),
        bodyBytes: ByteArray? = null
    ): HttpResult {
        val methodUpper = method.uppercase()
        // Безопасные (idempotent) запросы повторяем при ошибке сети; POST/PUT не дублируем
        val maxAttempts = if (methodUpper == "GET" || methodUpper == "HEAD") 2 else 1
        var lastIo: IOException? = null
        // A GET or HEAD gets two attempts with 400 ms between them. Only IOException is retried,
        // so SecurityException and the redirect-limit IllegalStateException leave at once.
        for (attempt in 0 until maxAttempts) {
            try {
                return executeOnce(urlStr, methodUpper, headersMap, bodyBytes)
            } catch (e: IOException) {
                lastIo = e
                if (attempt + 1 < maxAttempts) {
                    try {
                        Thread.sleep(400)
                    } catch (_: InterruptedException) {
                    }
                }
            }
        }
        // lastIo is set here, because the loop runs at least once and each pass either returns or
        // stores the exception.
        throw formatRussianNetError(lastIo!!)
    }

    private fun executeOnce(
        urlStr: String,
        method: String = "GET",
        headersMap: Map<String, String> = emptyMap(),
        bodyBytes: ByteArray? = null
    ): HttpResult {
        var currentUrl = urlStr
        // A relative path is resolved against the LK https origin. "api/x" and "/api/x" both
        // become that origin plus "/api/x".
        if (!urlStr.startsWith("http", ignoreCase = true)) {
            val cleanPath = if (urlStr.startsWith("/")) urlStr else "/$urlStr"
            currentUrl = "https://lk.torravo.ru$cleanPath"
        }

        // Allows seven requests in all: the first one plus up to six redirects.
        var requestsLeft = 7
        var currentMethod = method.uppercase()
        val currentHeaders = headersMap.toMutableMap()
        var currentBody = bodyBytes

        while (requestsLeft-- > 0) {
            var url = URL(currentUrl)
            val host = url.host.lowercase()
            // The host check runs on every hop, before any connection is opened, so jar cookies
            // are only sent to torravo.ru or samstu.ru hosts.
            if (!isAllowedTorravoHost(host)) {
                throw SecurityException("Недопустимый домен перенаправления: ${url.protocol}://$host")
            }
            if (url.protocol.equals("http", ignoreCase = true)) {
                // Upgrade plain http to https
                currentUrl = "https://" + currentUrl.substring("http://".length)
                url = URL(currentUrl)
            } else if (!url.protocol.equals("https", ignoreCase = true)) {
                throw SecurityException("Неподдерживаемый протокол: ${url.protocol}://$host")
            }

            val conn = url.openConnection() as HttpURLConnection
            // Redirects are turned off so every hop passes the host check and has its cookies
            // merged before it goes on.
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 20000
            conn.readTimeout = 25000
            conn.requestMethod = currentMethod

            // Standard browser headers
            conn.setRequestProperty("User-Agent", userAgent)
            conn.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.9,en;q=0.5")

            // Inject our custom cookies
            val cookieHeader = formatCookieHeader()
            if (cookieHeader.isNotEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader)
            }

            // Apply user provided headers (excluding Host, Cookie, Content-Length which we manage)
            for ((k, v) in currentHeaders) {
                val kl = k.lowercase()
                // Callers cannot replace the jar's Cookie header or set Host or Content-Length.
                if (kl == "host" || kl == "content-length" || kl == "cookie") continue
                conn.setRequestProperty(k, v)
            }

            // Write body for methods other than GET/HEAD
            if (currentMethod != "GET" && currentMethod != "HEAD" && currentBody != null && currentBody.isNotEmpty()) {
                conn.doOutput = true
                conn.outputStream.use { out ->
                    out.write(currentBody)
                }
            }

            // Reading responseCode sends the request. Any IOException here goes up to execute's
            // retry loop.
            val statusCode = conn.responseCode
            // Cookies are merged before the redirect check, so cookies from 3xx responses apply to
            // the next hop.
            mergeSetCookies(conn)

            // Handle redirects natively so cookies persist between steps
            if (statusCode in 300..399) {
                val loc = conn.getHeaderField("Location")
                conn.disconnect()
                if (loc.isNullOrBlank()) {
                    // A redirect without Location is returned as the final result, with empty
                    // headers and body.
                    return HttpResult(statusCode, currentUrl, emptyMap(), ByteArray(0))
                }
                currentUrl = URL(url, loc).toString()
                // Preserve method on 307/308; otherwise convert to GET
                if (statusCode != 307 && statusCode != 308) {
                    currentMethod = "GET"
                    currentBody = null
                    // Only these two spellings of the header are removed. Other casings stay.
                    currentHeaders.remove("Content-Type")
                    currentHeaders.remove("content-type")
                }
                continue
            }

            // Read final response
            val stream = if (statusCode >= 400) conn.errorStream else conn.inputStream
            val out = ByteArrayOutputStream()
            stream?.use { it.copyTo(out) }

            val finalHeaders = mutableMapOf<String, String>()
            val hdrs = conn.headerFields ?: emptyMap()
            for ((k, vList) in hdrs) {
                if (k != null && !vList.isNullOrEmpty()) {
                    // For a header with several values, only the last one is kept.
                    finalHeaders[k.lowercase()] = vList.last()
                }
            }

            conn.disconnect()
            return HttpResult(statusCode, currentUrl, finalHeaders, out.toByteArray())
        }

        // Reached only when all seven requests were redirects.
        throw IllegalStateException("Слишком много перенаправлений от lk.torravo.ru")
    }

    // Executes the request and returns the result as a JSON object string
    fun executeToJsonString(urlStr: String, method: String, headersJson: String, bodyBase64: String): String {
        // Invalid header JSON is ignored and the request is sent without extra headers. optString
        // turns non-string values into strings.
        val headersMap = mutableMapOf<String, String>()
        if (headersJson.isNotBlank()) {
            try {
                val obj = JSONObject(headersJson)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    headersMap[k] = obj.optString(k, "")
                }
            } catch (_: Exception) {}
        }

        val body = if (bodyBase64.isNotBlank()) {
            // An invalid Base64 body throws out of this method before any request is made.
            Base64.decode(bodyBase64, Base64.DEFAULT)
        } else null

        val res = execute(urlStr, method, headersMap, body)
        val resHeadersObj = JSONObject()
        for ((k, v) in res.headers) {
            resHeadersObj.put(k, v)
        }
        // NO_WRAP keeps the Base64 body on one line inside the JSON.
        return JSONObject()
            .put("status", res.status)
            .put("finalUrl", res.finalUrl)
            .put("headers", resHeadersObj)
            .put("bodyBase64", Base64.encodeToString(res.body, Base64.NO_WRAP))
            .toString()
    }

    /**
     * Запрос к разрешённым путям community-сервера; результат возвращается строкой JSON.
     */
    fun communityFetchToJsonString(
        pathAndQuery: String,
        method: String,
        headersJson: String,
        bodyBase64: String
    ): String {
        var rel = pathAndQuery
        if (!rel.startsWith("/")) rel = "/$rel"
        // Dot segments are resolved first, so the check below sees the path that the server serves.
        val path = rel.substringBefore('?')
        val segments = ArrayList<String>()
        // drop(1) skips the empty piece before the leading slash. "/app/../api/admin/x?y" gives
        // the segments [api, admin, x] and then "/api/admin/x?y". A ".." at the root removes
        // nothing.
        for (s in path.split('/').drop(1)) {
            if (s == "..") segments.removeLastOrNull() else if (s != ".") segments.add(s)
        }
        // A trailing "." or ".." segment keeps a trailing slash, so "/app/." becomes "/app/".
        if (path.endsWith("/.") || path.endsWith("/..")) segments.add("")
        // The query part after the path is added back unchanged.
        rel = "/" + segments.joinToString("/") + rel.removePrefix(path)
        // Every entry is a prefix match except "/api/sync/pair", which must match exactly.
        val allowed =
            rel.startsWith("/app/") ||
                rel.startsWith("/api/holiday/") ||
                rel.startsWith("/api/cloud-library") ||
                rel.startsWith("/api/admin/") ||
                rel.startsWith("/api/client/") ||
                rel == "/api/sync/pair"
        if (!allowed) {
            throw SecurityException("Недопустимый путь для communityFetch: $rel")
        }

        val headersMap = mutableMapOf<String, String>()
        if (headersJson.isNotBlank()) {
            try {
                val obj = JSONObject(headersJson)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    headersMap[k] = obj.optString(k, "")
                }
            } catch (_: Exception) {
            }
        }

        val body = if (bodyBase64.isNotBlank()) Base64.decode(bodyBase64, Base64.DEFAULT) else null
        // A blank method becomes GET.
        val methodUpper = method.uppercase().ifBlank { "GET" }

        val candidates = listOf("https://community.example$rel")

        for (candidate in candidates) {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(candidate)
                conn = url.openConnection() as HttpURLConnection
                // Here the connection follows redirects itself, and finalUrl reports the candidate
                // and not the redirect target. The cookie jar is never sent to this host.
                conn.instanceFollowRedirects = true
                // Timeouts are shorter than in executeOnce.
                conn.connectTimeout = 3500
                conn.readTimeout = 8000
                conn.requestMethod = methodUpper
                conn.setRequestProperty("User-Agent", userAgent)

                for ((k, v) in headersMap) {
                    val kl = k.lowercase()
                    if (kl == "host" || kl == "content-length") continue
                    conn.setRequestProperty(k, v)
                }

                if (methodUpper != "GET" && methodUpper != "HEAD" && body != null && body.isNotEmpty()) {
                    conn.doOutput = true
                    conn.outputStream.use { it.write(body) }
                }

                val statusCode = conn.responseCode
                val stream = if (statusCode >= 400) conn.errorStream else conn.inputStream
                val out = ByteArrayOutputStream()
                stream?.use { it.copyTo(out) }

                val finalHeaders = mutableMapOf<String, String>()
                val hdrs = conn.headerFields ?: emptyMap()
                for ((k, vList) in hdrs) {
                    if (k != null && !vList.isNullOrEmpty()) {
                        finalHeaders[k.lowercase()] = vList.last()
                    }
                }

                val resHeadersObj = JSONObject()
                for ((k, v) in finalHeaders) {
                    resHeadersObj.put(k, v)
                }
                return JSONObject()
                    .put("status", statusCode)
                    .put("finalUrl", candidate)
                    .put("headers", resHeadersObj)
                    .put("bodyBase64", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
                    .toString()
            } catch (_: Exception) {
            } finally {
                try {
                    conn?.disconnect()
                } catch (_: Exception) {
                }
            }
        }

        // Thrown once every candidate has failed. The cause is dropped.
        throw IllegalStateException("Сервер сейчас недоступен. Повторите попытку позже.")
    }

    fun fetchBinaryWebResource(relPath: String): WebResourceResponse {
        return try {
            // A leading slash is added if missing, and the path is always requested from the LK
            // origin.
            val target = "https://lk.torravo.ru" + (if (relPath.startsWith("/")) relPath else "/$relPath")
            
            // Request with the LK site as referer
            val res = execute(
                urlStr = target,
                method = "GET",
                headersMap = mapOf("Referer" to "https://lk.torravo.ru/site"),
                bodyBytes = null
            )

            // Parameters after ';' are dropped, so "application/pdf; name=x" becomes
            // "application/pdf". A missing or blank type becomes "application/octet-stream".
            val ct = res.headers["content-type"] ?: "application/octet-stream"
            val mime = ct.substringBefore(';').trim().ifBlank { "application/octet-stream" }
            
            val respHeaders = mutableMapOf<String, String>()
            // Only Content-Disposition is copied from the upstream headers. Caching is set to five
            // minutes in every case.
            respHeaders["Cache-Control"] = "private, max-age=300"
            if (res.headers.containsKey("content-disposition")) {
                respHeaders["Content-Disposition"] = res.headers["content-disposition"]!!
            }

            // The status is clamped to 200..599, so a 3xx without Location passes as is. The
            // reason text is only "OK" or "Error".
            WebResourceResponse(
                mime, // mimeType
                null, // encoding (null for binary)
                res.status.coerceIn(200, 599),
                if (res.status < 400) "OK" else "Error",
                respHeaders,
                res.body.inputStream()
            )
        } catch (e: Exception) {
            // Any exception, including a bad host, a redirect limit or a network error, becomes a
            // 502 whose body is the exception message.
            WebResourceResponse(
                "text/plain",
                "utf-8",
                502,
                "Bad Gateway",
                emptyMap(),
                (e.message ?: "Proxy error").toByteArray(Charsets.UTF_8).inputStream()
            )
        }
    }
}
