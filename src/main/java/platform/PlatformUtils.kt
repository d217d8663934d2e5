/*
 * Gets the SmsManager from the system service on Android S and later, and from getDefault before
 * that. The lookup can yield null.
 */
package platform

import android.content.Context
import android.os.Build
import android.telephony.SmsManager

object PlatformUtils {
    fun getSmsManager(context: Context): SmsManager? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            SmsManager.getDefault()
        }
    }
}
