package ru.torravo.lk

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTestBase() {
    private val apkUrl = "https://community.example/app/update.apk"
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(File("stubs/files/update.apk").readBytes())
        .joinToString("") { "%02X".format(it) }

    private val installer get() = activity.packageManager.packageInstaller

    private fun allowInstalls(allowed: Boolean) = shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)

    @Test
    fun updateIsDownloadedCheckedAndInstalled() {
        allowInstalls(true)
        val finished = mutableListOf<Boolean>()
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished.add(success) }
        })
        bridge.downloadAndInstallUpdate(apkUrl, sha256, "1.0.1")
        assertTrue(awaitScript("Загрузка версии 1.0.1: 100%").contains("__onAppUpdateProgress(100, "))
        awaitScript("Установка…")
        awaitScript("Не удалось установить обновление") // Robolectric's installer reports with no status
        assertEquals(listOf(true), finished)

        // The installer's answers, as the platform sends them to the session's status receiver.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        activity.sendBroadcast(status(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        awaitScript("Подтвердите установку")
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity.action)
        activity.sendBroadcast(status(PackageInstaller.STATUS_SUCCESS))
        awaitScript("Обновление установлено")
    }

    private fun status(code: Int) =
        Intent(AppUpdater.ACTION_INSTALL_STATUS).setPackage(activity.packageName).putExtra(PackageInstaller.EXTRA_STATUS, code)

    @Test
    fun wrongHashInstallsNothing() {
        allowInstalls(true)
        bridge.downloadAndInstallUpdate(apkUrl, "00" + sha256.drop(2), "1.0.1")
        assertTrue(awaitScript("контрольная сумма не совпадает").contains("__onAppUpdateProgress(-1, "))
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test
    fun installWaitsForUnknownSourcesPermission() {
        allowInstalls(false)
        bridge.downloadAndInstallUpdate(apkUrl, sha256.lowercase(), "1.0.1")
        awaitScript("Разрешите установку")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.torravo.lk", settings.dataString)

        controller.pause().resume()
        assertTrue(installer.allSessions.isEmpty())
        allowInstalls(true)
        controller.pause().resume()
        assertEquals(1, installer.allSessions.size)
    }
}
