/*
 * Hosts a web UI, served from bundled assets under a fixed local host, inside a full-screen
 * WebView, and links it to native code. Page scripts call the TorravoAndroid bridge for HTTP
 * requests, cookies, app info, updates, status-bar colours and launcher icons. Long requests run
 * on worker threads and answer by calling window functions back on the UI thread. The WebView
 * client serves asset files, passes /api/proxy requests to the HTTP client, and sends other hosts'
 * links to external apps.
 */
package ru.torravo.lk

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import org.json.JSONObject
import java.net.URLDecoder
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

  private lateinit var webView: WebView
  private lateinit var lkClient: DirectLkHttpClient
  private lateinit var updater: AppUpdater

  @SuppressLint("SetJavaScriptEnabled")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The HTTP client and updater must exist before the page loads, because bridge calls and
    // update progress use them.
    lkClient = DirectLkHttpClient(this)
    // Progress callbacks may arrive off the UI thread, so each is posted with runOnUiThread before
    // calling evaluateJavascript. JSONObject.quote turns the text into an escaped JS string
    // literal.
    updater =
      AppUpdater(this) { progress, text ->
        runOnUiThread {
          webView.evaluateJavascript(
            "window.__onAppUpdateProgress && window.__onAppUpdateProgress(${progress}, ${JSONObject.quote(text)});",
            null,
          )
        }
      }

    val wv = WebView(this)
    wv.layoutParams =
      ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
    wv.setBackgroundColor(Color.parseColor("#0b0f17"))
    wv.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      databaseEnabled = true
      allowFileAccess = false
      // File access stays off: pages come from assets through shouldInterceptRequest, not from
      // file URLs.
      allowContentAccess = true
      useWideViewPort = true
      loadWithOverviewMode = true
      mediaPlaybackRequiresUserGesture = false
      mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
    }
    wv.addJavascriptInterface(JsBridge(), "TorravoAndroid")
    wv.webChromeClient =
      object : WebChromeClient() {
        // A 1x1 bitmap replaces the WebView's default video poster. It is built lazily on first
        // request and reused.
        private val darkPoster: Bitmap by lazy {
          Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.parseColor("#020308"))
          }
        }

        override fun getDefaultVideoPoster(): Bitmap = darkPoster
      }
    wv.webViewClient = LocalAssetWebViewClient()
    // Downloads are handed to whatever app handles ACTION_VIEW. If no app can take the URL, the
    // exception is dropped and nothing happens.
    wv.setDownloadListener { url, _, _, _, _ ->
      try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
      } catch (_: Exception) {
      }
    }
    webView = wv
    setContentView(wv)
    setStatusBarColors(false)

    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
          // The page gets the first chance to handle Back. evaluateJavascript returns the JS
          // result serialized as JSON, so only a literal true counts as handled. Otherwise WebView
          // history is used, and the activity finishes when there is none.
          webView.evaluateJavascript("window.__torravoHandleBack ? window.__torravoHandleBack() : false;") { raw ->
            if (raw != "true") {
              if (webView.canGoBack()) webView.goBack() else finish()
            }
          }
        }
      },
    )

    // This URL never reaches the network: LocalAssetWebViewClient intercepts APP_HOST and answers
    // from assets/web.
    webView.loadUrl("https://$APP_HOST/index.html")
  }

  override fun onResume() {
    super.onResume()
    updater.resumePendingInstallIfAllowed()
  }

  private fun setStatusBarColors(isLight: Boolean) {
    val color = Color.parseColor(if (isLight) "#f1f5f9" else "#0b0f17")
    window.statusBarColor = color
    window.navigationBarColor = color
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    insetsController.isAppearanceLightStatusBars = isLight
    insetsController.isAppearanceLightNavigationBars = isLight
  }

  companion object {
    private const val APP_HOST = "appassets.torravo.local"
  }

  /**
   * Bridge methods run on a WebView background thread, not the UI thread. Any method that touches
   * views or the WebView therefore goes through runOnUiThread.
   */
  inner class JsBridge {
    @JavascriptInterface
    fun lkFetch(
      reqId: String,
      fullUrl: String,
      method: String,
      headersJson: String,
      bodyBase64: String,
      asBase64: Boolean,
    ) {
      // Each call gets its own thread, so the bridge thread is never blocked by network I/O. The
      // page matches the answer to its request by reqId, and both values are quoted as JS string
      // literals. A thrown exception becomes a JSON object with an error field, so the page always
      // gets a reply.
      thread(start = true, name = "TorravoLkHttp") {
        val payload =
          try {
            lkClient.executeToJsonString(fullUrl, method, headersJson, bodyBase64)
          } catch (e: Exception) {
            JSONObject().put("error", lkClient.toUserFriendlyError(e)).toString()
          }
        runOnUiThread {
          webView.evaluateJavascript(
            "window.__torravoLkResolve && window.__torravoLkResolve(${JSONObject.quote(reqId)}, ${JSONObject.quote(payload)});",
            null,
          )
        }
      }
    }

    @JavascriptInterface
    fun communityFetch(
      reqId: String,
      pathAndQuery: String,
      method: String,
      headersJson: String,
      bodyBase64: String,
    ) {
      // Same reply path as lkFetch, including the same resolve function. Only the client method
      // differs: this one takes a path and query rather than a full URL.
      thread(start = true, name = "TorravoCommunityHttp") {
        val payload =
          try {
            lkClient.communityFetchToJsonString(pathAndQuery, method, headersJson, bodyBase64)
          } catch (e: Exception) {
            JSONObject().put("error", lkClient.toUserFriendlyError(e)).toString()
          }
        runOnUiThread {
          webView.evaluateJavascript(
            "window.__torravoLkResolve && window.__torravoLkResolve(${JSONObject.quote(reqId)}, ${JSONObject.quote(payload)});",
            null,
          )
        }
      }
    }

    @JavascriptInterface
    fun hasLkCookies(): Boolean = lkClient.hasCookies()

    @JavascriptInterface
    fun getLkCookies(): String = lkClient.getCookieHeader()

    @JavascriptInterface
    fun clearLkCookies() {
      lkClient.clearCookies()
    }

    @JavascriptInterface
    fun getAppInfo(): String {
      // versionCode is read as a long on API 28 and later, and from the deprecated int field below
      // that.
      val pInfo = packageManager.getPackageInfo(packageName, 0)
      val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pInfo.longVersionCode
      } else {
        @Suppress("DEPRECATION")
        pInfo.versionCode.toLong()
      }
      return JSONObject()
        .put("versionCode", versionCode)
        .put("versionName", pInfo.versionName ?: "1.0.0")
        .put("packageName", packageName)
        .put("osVersion", "Android ${Build.VERSION.RELEASE ?: ""}")
        .put("sdkInt", Build.VERSION.SDK_INT)
        .put("deviceModel", "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim())
        .toString()
    }

    @JavascriptInterface
    fun downloadAndInstallUpdate(apkUrl: String, sha256: String, versionName: String) {
      updater.downloadAndInstall(apkUrl, sha256, versionName)
    }

    @JavascriptInterface
    fun openExternalUrl(url: String) {
      runOnUiThread {
        try {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
        }
      }
    }

    @JavascriptInterface
    fun setStatusBarTheme(isLight: Boolean) {
      runOnUiThread { setStatusBarColors(isLight) }
    }

    @JavascriptInterface
    fun getAppIcon(): String {
      val prefs = getSharedPreferences("torravo_ui_prefs", MODE_PRIVATE)
      val value = prefs.getString("app_icon_id", "gta") ?: "gta"
      // A stored value of classic is reported as gta. A missing preference also yields gta.
      return if (value == "classic") "gta" else value
    }

    @JavascriptInterface
    fun setAppIcon(iconId: String): Boolean {
      val aliases =
        mapOf(
          "gta" to "ru.torravo.lk.MainActivityGta",
          "cat" to "ru.torravo.lk.MainActivityCat",
          "ladya" to "ru.torravo.lk.MainActivityLadya",
          "rocket" to "ru.torravo.lk.MainActivityRocket",
        )
      // Any unknown id falls back to gta, so the !! lookup below always finds an entry.
      val selectedId = if (aliases.containsKey(iconId)) iconId else "gta"
      return try {
        val pm = packageManager
        // The chosen launcher alias is enabled first, and every other alias is then disabled.
        // DONT_KILL_APP keeps the process alive while the components change.
        pm.setComponentEnabledSetting(
          ComponentName(packageName, aliases[selectedId]!!),
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP,
        )
        aliases.filterKeys { it != selectedId }.forEach { (_, component) ->
          pm.setComponentEnabledSetting(
            ComponentName(packageName, component),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
          )
        }
        // The choice is saved only after every component change succeeds. Any exception returns
        // false before this point, so the stored id is left as it was.
        getSharedPreferences("torravo_ui_prefs", MODE_PRIVATE)
          .edit()
          .putString("app_icon_id", selectedId)
          .apply()
        true
      } catch (_: Exception) {
        false
      }
    }
  }

  inner class LocalAssetWebViewClient : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
      val uri = request.url ?: return null
      // Requests to other hosts return null, so the WebView loads them itself.
      if (!APP_HOST.equals(uri.host, ignoreCase = true)) return null
      val path = uri.path ?: "/"
      if (path == "/api/proxy") {
        // getQueryParameter already decodes once, and URLDecoder decodes the value a second time.
        // If decoding fails, the value is kept as it stood.
        var target = uri.getQueryParameter("path") ?: ""
        try {
          target = URLDecoder.decode(target, "UTF-8")
        } catch (_: Exception) {
        }
        return lkClient.fetchBinaryWebResource(target)
      }
      val rel = if (path == "/" || path.isEmpty()) "index.html" else path.removePrefix("/")
      // Any relative path containing .. returns null instead of being opened under web/.
      if (rel.contains("..")) return null
      return try {
        val input = assets.open("web/$rel")
        val mime = guessMime(rel)
        if (mime == "video/mp4") {
          // MP4 assets are read fully into memory so that byte ranges can be cut from the array.
          // Without a Range header, the whole file is sent as 200 and Accept-Ranges advertises
          // seeking.
          val bytes = input.use { it.readBytes() }
          val total = bytes.size
          val rangeHeader = request.requestHeaders["Range"] ?: request.requestHeaders["range"]
          if (rangeHeader.isNullOrBlank() || !rangeHeader.startsWith("bytes=")) {
            return WebResourceResponse(
              mime,
              null,
              200,
              "OK",
              mapOf(
                "Accept-Ranges" to "bytes",
                "Content-Length" to total.toString(),
                "Cache-Control" to "no-cache",
              ),
              bytes.inputStream(),
            )
          }
          // Only the first range of a list is used. Example: total 1000 and bytes=100- gives start
          // 100 and end 999, so 900 bytes are sent with Content-Range bytes 100-999/1000. With
          // bytes=500-200, end is raised to start, so one byte is sent.
          val rangeSpec = rangeHeader.removePrefix("bytes=").substringBefore(',')
          val parts = rangeSpec.split('-')
          val start = parts.getOrNull(0)?.trim()?.toIntOrNull()?.coerceIn(0, (total - 1).coerceAtLeast(0)) ?: 0
          val end = (parts.getOrNull(1)?.trim()?.toIntOrNull() ?: (total - 1)).coerceIn(start, (total - 1).coerceAtLeast(start))
          val chunkLen = (end - start + 1).coerceAtLeast(0)
          val chunk = bytes.copyOfRange(start, start + chunkLen)
          WebResourceResponse(
            mime,
            null,
            206,
            "Partial Content",
            mapOf(
              "Accept-Ranges" to "bytes",
              "Content-Range" to "bytes $start-$end/$total",
              "Content-Length" to chunkLen.toString(),
              "Cache-Control" to "no-cache",
            ),
            chunk.inputStream(),
          )
        } else {
          WebResourceResponse(
            mime,
            if (mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json")) "utf-8" else null,
            input,
          )
        }
      } catch (_: Exception) {
        // A missing asset, or any other exception while reading or slicing, becomes a 404 with the
        // relative path in a plain-text body.
        WebResourceResponse(
          "text/plain",
          "utf-8",
          404,
          "Not Found",
          emptyMap(),
          "Not found: $rel".toByteArray(Charsets.UTF_8).inputStream(),
        )
      }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
      val uri = request.url ?: return false
      val host = uri.host ?: return false
      // Links to APP_HOST stay in the WebView. Any other host opens through ACTION_VIEW, and true
      // is returned so the WebView does not navigate even if no app can open the link. URIs
      // without a host return false and are left to the WebView.
      if (APP_HOST.equals(host, ignoreCase = true)) return false
      try {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
      } catch (_: Exception) {
      }
      return true
    }

    private fun guessMime(path: String): String =
      when {
        path.endsWith(".html", ignoreCase = true) -> "text/html"
        path.endsWith(".mjs", ignoreCase = true) || path.endsWith(".js", ignoreCase = true) -> "application/javascript"
        path.endsWith(".css", ignoreCase = true) -> "text/css"
        path.endsWith(".json", ignoreCase = true) || path.endsWith(".webmanifest", ignoreCase = true) -> "application/json"
        path.endsWith(".png", ignoreCase = true) -> "image/png"
        path.endsWith(".jpg", ignoreCase = true) || path.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
        path.endsWith(".webp", ignoreCase = true) -> "image/webp"
        path.endsWith(".mp4", ignoreCase = true) -> "video/mp4"
        path.endsWith(".svg", ignoreCase = true) -> "image/svg+xml"
        else -> "application/octet-stream"
      }
  }
}
