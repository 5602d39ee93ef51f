// Stand-in for androidx.appcompat's AppCompatActivity, which the registries reached here do not
// serve: a plain Activity with the members that MainActivity calls. A back press goes to
// onBackPressedDispatcher, as in androidx.
package androidx.appcompat.app

import android.app.Activity
import androidx.activity.OnBackPressedDispatcher

open class AppCompatActivity : Activity() {
  val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    onBackPressedDispatcher.onBackPressed()
  }
}
