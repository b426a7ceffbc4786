// A small stand-in written for this project, replacing the Anko library's `toast` helper.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

/** Shows [message] as a short Toast and returns it. */
fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
