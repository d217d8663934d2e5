/*
 * Forwards to android.util.Log at info level, and at error level with the throwable attached.
 */
package common

import android.util.Log

object DebugLogger {
    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
