package ru.torravo.lk

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ru.torravo.lk.stub.StubServer
import java.util.Base64

/** Starts MainActivity as Android does, with the stand-in servers of stubs/ running, and drives it as its page would. */
abstract class AppTestBase {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var webView: WebView
    lateinit var bridge: MainActivity.JsBridge

    @Before
    fun startApp() {
        StubServer.start()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        bridge = shadowOf(webView).getJavascriptInterface("TorravoAndroid") as MainActivity.JsBridge
    }

    /** Runs the UI thread's tasks one by one until the app evaluates JavaScript that contains marker. */
    fun awaitScript(marker: String): String {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < deadline) {
            if (looper.isIdle) {
                Thread.sleep(5)
                continue
            }
            looper.runOneTask()
            val js = shadowOf(webView).lastEvaluatedJavascript ?: continue
            if (js.contains(marker)) return js
        }
        throw AssertionError("no script with $marker; last: ${shadowOf(webView).lastEvaluatedJavascript}")
    }

    /** The JSON that lkFetch or communityFetch hands to window.__torravoLkResolve for reqId. */
    fun resolved(reqId: String): JSONObject {
        val js = awaitScript("__torravoLkResolve(${JSONObject.quote(reqId)}")
        val args = JSONArray("[" + js.substringAfter("__torravoLkResolve(").substringBeforeLast(");") + "]")
        return JSONObject(args.getString(1))
    }

    fun lkFetch(reqId: String, url: String, method: String = "GET", body: String = "", headers: String = ""): JSONObject {
        bridge.lkFetch(reqId, url, method, headers, base64(body), false)
        return resolved(reqId)
    }

    fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

    fun bodyOf(result: JSONObject) = String(Base64.getDecoder().decode(result.getString("bodyBase64")))

    fun intercept(url: String, headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request(url, headers))

    fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }
}
