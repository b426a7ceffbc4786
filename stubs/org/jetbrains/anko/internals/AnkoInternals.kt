// A small stand-in written for this project, replacing the Anko library's internal intent
// builder (`AnkoInternals.internalStartActivity`), with only what the app calls.
package org.jetbrains.anko.internals

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.Serializable

object AnkoInternals {

    /** Starts [activity] from [ctx] with [params] as extras: Int values, or Serializable ones (models, lists). */
    @JvmStatic
    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) {
        val intent = Intent(ctx, activity)
        for ((key, value) in params) {
            when (value) {
                is Int -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw IllegalArgumentException("Intent extra $key has an unsupported type")
            }
        }
        ctx.startActivity(intent)
    }
}
