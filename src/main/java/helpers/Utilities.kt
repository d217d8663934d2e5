/*
 * Helpers for the default shared preferences and for masking strings.
 */
package helpers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object Utilities {
    fun getSharedPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun maskedString(value: String): String {
        // Keeps the last four characters and stars the rest, so 5551111 gives ***1111. Strings of
        // four characters or fewer come back whole.
        return "*".repeat(maxOf(0, value.length - 4)) + value.takeLast(4)
    }
}
