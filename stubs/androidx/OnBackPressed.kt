// Stand-in for androidx.activity's back-press classes, which the registries reached here do not
// serve: the callbacks added last and enabled handle a back press first, else the fallback runs.
package androidx.activity

import android.app.Activity

abstract class OnBackPressedCallback(var isEnabled: Boolean) {
  abstract fun handleOnBackPressed()
}

class OnBackPressedDispatcher(private val fallback: Runnable) {
  private val callbacks = ArrayList<OnBackPressedCallback>()

  fun addCallback(owner: Activity, callback: OnBackPressedCallback) {
    callbacks.add(callback)
  }

  fun onBackPressed() {
    callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback.run()
  }
}
