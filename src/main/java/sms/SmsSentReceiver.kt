/*
 * Handles an SMS sent-status broadcast by logging the outcome together with its result code.
 */
package sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import common.DebugLogger

class SmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any code other than RESULT_OK is reported as failed, for example generic failure, which
        // is 1.
        val outcome = if (resultCode == Activity.RESULT_OK) "sent" else "failed"
        DebugLogger.info("SmsSentReceiver", "SMS $outcome, result code $resultCode")
    }
}
