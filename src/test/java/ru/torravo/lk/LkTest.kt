package ru.torravo.lk

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.torravo.lk.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class LkTest : AppTestBase() {

    private fun login(name: String) =
        lkFetch("login", "https://lk.torravo.ru/login", "POST", "login=$name", """{"Content-Type":"application/x-www-form-urlencoded"}""")

    @Test
    fun lkFetchLogsInThroughRedirect() {
        val res = login("ivanov")
        assertEquals(200, res.getInt("status"))
        assertEquals("https://lk.torravo.ru/account", res.getString("finalUrl"))
        assertTrue(res.getJSONObject("headers").getString("content-type").startsWith("text/plain"))
        assertEquals("Вы вошли как ivanov", bodyOf(res))
    }

    @Test
    fun lkFetchRefusesHopToForeignHost() {
        val res = lkFetch("r1", "/redirect?status=302&to=https://evil.example/steal")
        assertEquals("Недопустимый домен перенаправления: https://evil.example", res.getString("error"))
    }

    @Test
    fun redirectKeepsMethodOn307AndTurnsIntoGetOn302() {
        val json = """{"Content-Type":"text/plain"}"""
        val kept = lkFetch("r307", "/redirect?status=307&to=/echo", "POST", "a=1", json)
        assertEquals("POST text/plain a=1", bodyOf(kept))
        val changed = lkFetch("r302", "/redirect?status=302&to=/echo", "POST", "a=1", json)
        assertEquals("GET  ", bodyOf(changed))
    }

    @Test
    fun plainHttpAndRelativePathsGoToLkOverHttps() {
        assertEquals("https://lk.torravo.ru/echo", lkFetch("h1", "http://lk.torravo.ru/echo").getString("finalUrl"))
        assertEquals("https://lk.torravo.ru/echo", lkFetch("h2", "echo").getString("finalUrl"))
    }

    @Test
    fun proxyServesLkFileAndFailsWith502WhenServerIsDown() {
        val file = intercept("https://appassets.torravo.local/api/proxy?path=%2Ffiles%2Fraspisanie.pdf")!!
        assertEquals(200, file.statusCode)
        assertEquals("application/pdf", file.mimeType)
        assertEquals("inline; filename=\"raspisanie.pdf\"", file.responseHeaders["Content-Disposition"])
        assertEquals("private, max-age=300", file.responseHeaders["Cache-Control"])
        assertTrue(String(file.data.readBytes()).startsWith("%PDF"))

        StubServer.stop()
        try {
            val down = intercept("https://appassets.torravo.local/api/proxy?path=/files/raspisanie.pdf")!!
            assertEquals(502, down.statusCode)
            assertEquals(
                "Не удалось связаться с сервером. Проверьте интернет и повторите попытку.",
                String(down.data.readBytes()),
            )
        } finally {
            StubServer.start()
        }
    }

    @Test
    fun communityFetchAnswersAllowedPathsOnly() {
        bridge.communityFetch("c1", "api/client/ping?x=1", "post", "", base64("{\"a\":1}"))
        val res = resolved("c1")
        assertEquals(200, res.getInt("status"))
        assertEquals("https://community.example/api/client/ping?x=1", res.getString("finalUrl"))
        val echo = JSONObject(bodyOf(res))
        assertEquals("POST /api/client/ping 1 {\"a\":1}", "${echo["method"]} ${echo["path"]} ${echo.getJSONObject("query")["x"]} ${echo["body"]}")

        bridge.communityFetch("c2", "/api/sync/pair/extra", "GET", "", "")
        assertEquals("Недопустимый путь для communityFetch: /api/sync/pair/extra", resolved("c2").getString("error"))
        bridge.communityFetch("c3", "/app/../api/users", "GET", "", "")
        assertEquals("Недопустимый путь для communityFetch: /api/users", resolved("c3").getString("error"))
    }

    @Test
    fun cookieJarSurvivesRestartAndEmptiesOnLogoutOrClear() {
        assertFalse(bridge.hasLkCookies())
        login("petrov")
        assertTrue(bridge.getLkCookies().startsWith("lk_session="))

        startApp()
        assertTrue(bridge.hasLkCookies())
        assertEquals("Вы вошли как petrov", bodyOf(lkFetch("a1", "/account")))

        lkFetch("out", "/logout")
        assertFalse(bridge.hasLkCookies())
        assertEquals("https://lk.torravo.ru/login", lkFetch("a2", "/account").getString("finalUrl"))

        login("petrov")
        bridge.clearLkCookies()
        assertEquals("", bridge.getLkCookies())
        startApp()
        assertFalse(bridge.hasLkCookies())
    }
}
