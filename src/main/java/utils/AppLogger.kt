/*
 * Writes debug-level messages to Logcat under the given tag.
 */
package utils

import android.util.Log

object AppLogger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
