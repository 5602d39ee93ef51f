// Stand-in for androidx.core's WindowCompat, which the registries reached here do not serve: the
// light-bars flags go to the window's own insets controller.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS

object WindowCompat {
  @JvmStatic
  fun getInsetsController(window: Window, view: View) = WindowInsetsControllerCompat(window)
}

class WindowInsetsControllerCompat(private val window: Window) {
  var isAppearanceLightStatusBars: Boolean
    get() = isSet(APPEARANCE_LIGHT_STATUS_BARS)
    set(value) = set(APPEARANCE_LIGHT_STATUS_BARS, value)

  var isAppearanceLightNavigationBars: Boolean
    get() = isSet(APPEARANCE_LIGHT_NAVIGATION_BARS)
    set(value) = set(APPEARANCE_LIGHT_NAVIGATION_BARS, value)

  private fun isSet(flag: Int) = window.insetsController!!.systemBarsAppearance and flag != 0

  private fun set(flag: Int, on: Boolean) {
    window.insetsController!!.setSystemBarsAppearance(if (on) flag else 0, flag)
  }
}
