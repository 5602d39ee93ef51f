package ru.torravo.lk

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.WindowInsetsController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest : AppTestBase() {

    private fun lightBars() =
        activity.window.insetsController!!.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS != 0

    @Test
    fun startOpensAppPageWithBridgeAndDarkBars() {
        assertEquals("https://appassets.torravo.local/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(Color.parseColor("#0b0f17"), activity.window.statusBarColor)
        assertFalse(lightBars())
    }

    @Test
    fun servesPageFilesFromAssets() {
        val page = intercept("https://appassets.torravo.local/index.html")!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().toString(Charsets.UTF_8).contains("<html"))
        assertEquals(page.mimeType, intercept("https://appassets.torravo.local/")!!.mimeType)

        val missing = intercept("https://appassets.torravo.local/nope.js")!!
        assertEquals(404, missing.statusCode)
        assertEquals("Not found: nope.js", missing.data.readBytes().toString(Charsets.UTF_8))

        assertNull(intercept("https://appassets.torravo.local/a/../index.html"))
        assertNull(intercept("https://lk.torravo.ru/index.html"))
    }

    @Test
    fun appInfoReportsManifestVersion() {
        val info = JSONObject(bridge.getAppInfo())
        assertEquals(1L, info.getLong("versionCode"))
        assertEquals("1.0.0", info.getString("versionName"))
        assertEquals("ru.torravo.lk", info.getString("packageName"))
    }

    @Test
    fun outsideLinksOpenInAnotherApp() {
        bridge.openExternalUrl("https://example.org/a")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        val client = shadowOf(webView).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/b")))
        assertEquals("https://example.org/b", shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://appassets.torravo.local/x.html")))
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(webView).downloadListener.onDownloadStart("https://lk.torravo.ru/f.pdf", "", "", "application/pdf", 1)
        assertEquals("https://lk.torravo.ru/f.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun statusBarThemeFollowsPage() {
        bridge.setStatusBarTheme(true)
        assertEquals(Color.parseColor("#f1f5f9"), activity.window.navigationBarColor)
        assertTrue(lightBars())
        bridge.setStatusBarTheme(false)
        assertEquals(Color.parseColor("#0b0f17"), activity.window.statusBarColor)
        assertFalse(lightBars())
    }

    @Test
    fun appIconChoiceSwitchesAliases() {
        val pm = activity.packageManager
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(activity, "ru.torravo.lk.MainActivity$alias"))
        assertEquals("gta", bridge.getAppIcon())

        assertTrue(bridge.setAppIcon("cat"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Cat"))
        for (other in listOf("Gta", "Ladya", "Rocket")) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(other))
        }
        assertEquals("cat", bridge.getAppIcon())

        assertTrue(bridge.setAppIcon("dragon"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("Gta"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("Cat"))
        assertEquals("gta", bridge.getAppIcon())
    }

    @Test
    fun backPressAsksPageFirst() {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__torravoHandleBack"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(true)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(activity.isFinishing)
    }
}
