/*
 * Hides the soft keyboard through the window's input mode, and does nothing without a window.
 */
package com.briderio.utility

import android.app.Activity
import android.view.WindowManager

fun Activity.dismissKeyboard(){
  window?.setSoftInputMode(
    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
}
