/*
 * Sends SMS alerts to the contacts stored as JSON in shared preferences. The constructor reads the
 * SMS manager and the contact list once. If there is no SMS manager, it logs that and posts a
 * notification, and both send methods then do nothing. sendAlertMessage goes through each enabled
 * contact that has a number and a message. It registers the sent-result receiver once per process
 * through the companion's receiverContext, sends an optional test text, then sends the alert in
 * one or more parts with a sent PendingIntent. sendLocationAlertMsg sends a given text only to
 * enabled contacts that have sendLocation set.
 */
package app.webhook.sender

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import common.DebugLogger
import common.SmsContact
import compat.ReceiverCompat
import helpers.Utilities
import platform.PlatformUtils
import sms.SmsSentReceiver

class AlertMessageSender {
    private val context: Context
    val smsManager: SmsManager?
    private val notifier: NotificationHelper
    /**
     * Read once in the constructor, so later preference changes only take effect in a new
     * instance. If the key is missing, the list is empty and both send loops do nothing.
     */
    private val phoneNumbers: List<SmsContact>

    constructor(context : Context) {
        this.context = context
        smsManager = PlatformUtils.getSmsManager(context)
        val preferences = Utilities.getSharedPrefs(context)
        notifier = NotificationHelper(context, 9)

        val phoneNumberSettings = preferences.getString("PHONE_NUMBER_SETTINGS", null)
        phoneNumbers = if (phoneNumberSettings == null) {
            ArrayList()
        } else {
            Gson().fromJson<List<SmsContact>>(
                    phoneNumberSettings,
                    object : TypeToken<List<SmsContact>>() {
                    }.type
            )
        }

        // Without an SMS manager the instance is still built, but every send call returns at once,
        // so this notification is the only sign that alerts will not go out.
        if (smsManager == null) {
            DebugLogger.info("AlertMessageSender", context.getString(2131689577))

            notifier.sendNotification(context.getString(2131689834), context.getString(2131689833), NotificationCompat.PRIORITY_MAX, false)
        }
    }

    fun sendAlertMessage(testWarningMessage: String) {
        if(smsManager != null) {
            DebugLogger.info("sendAlertMessage", context.getString(2131689617))
            val returnedIntent = Intent(SENT_SMS_ACTION)

            returnedIntent.setPackage(context.packageName)
            // One PendingIntent with request code 0 and FLAG_UPDATE_CURRENT is shared by every
            // contact and every part. The intent is limited to this package, so the
            // SENT_SMS_ACTION broadcast stays inside the app.
            val returnedPIntent = PendingIntent.getBroadcast(context, 0, returnedIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Checks run in this order: disabled contacts are skipped, then an empty number is
            // only logged, then an empty alert message is skipped. All of these happen before any
            // receiver registration or send for that contact.
            for(p in phoneNumbers){
                val alertMessage = p.alertMessage
                val phoneNumber = p.phoneNumber

                if(!p.isEnabled){
                    continue
                }

                if(phoneNumber != "") {
                    if(alertMessage.isEmpty()) {
                        continue
                    }

                    DebugLogger.info("sendAlertMessage", context.getString(2131689622, Utilities.maskedString(phoneNumber)))
                    // Listen for the result of the sent SMS
                    try {
                        // receiverContext is in the companion, so once one registration succeeds,
                        // later sends skip registering, even from other instances. If registration
                        // throws, receiverContext stays unset and the next contact tries again.
                        if (receiverContext === context.applicationContext) {
                            // Already registered by an earlier send.
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ReceiverCompat.registerReceiver(
                                    context.applicationContext,
                                    SmsSentReceiver(),
                                    IntentFilter(SENT_SMS_ACTION)
                            )
                        } else {
                            ContextCompat.registerReceiver(
                                    context.applicationContext,
                                    SmsSentReceiver(),
                                    IntentFilter(SENT_SMS_ACTION),
                                    ContextCompat.RECEIVER_NOT_EXPORTED
                            )
                        }
                        receiverContext = context.applicationContext
                    } catch (e: Exception) {
                        DebugLogger.error("sendAlertMessage", context.getString(2131689582), e)
                    }

                    // A failure for one contact is logged and shown as a notification, and the
                    // loop goes on to the next contact.
                    try {
                        //Send test warning message
                        if (testWarningMessage != "") {
                            DebugLogger.info("sendAlertMessage", context.getString(2131689623, Utilities.maskedString(phoneNumber)))
                            // The test text is sent before the alert and with no sent or delivery
                            // intents, so its result never reaches the receiver.
                            smsManager.sendTextMessage(p.phoneNumber, null, testWarningMessage, null, null)
                        }

                        //Send warning message
                        val msgParts = smsManager.divideMessage(alertMessage)
                        // divideMessage splits the text to fit SMS length limits. For example,
                        // three parts give a list of three copies of the same PendingIntent, one
                        // for each part, since the multipart call takes one intent per part.
                        if (msgParts.size > 1) {
                            DebugLogger.info("sendAlertMessage", context.getString(2131689619, msgParts.size))

                            val pendingIntentList = ArrayList<PendingIntent?>(msgParts.size)
                            for (i in msgParts.indices) pendingIntentList.add(returnedPIntent)

                            smsManager.sendMultipartTextMessage(
                                    p.phoneNumber, null, msgParts,
                                    pendingIntentList, null
                            )
                        } else {
                            DebugLogger.info("sendAlertMessage", context.getString(2131689621))
                            smsManager.sendTextMessage(
                                    p.phoneNumber, null,
                                    p.alertMessage, returnedPIntent, null
                            )
                        }
                    } catch (e: Exception) {
                        DebugLogger.error("sendAlertMessage", context.getString(2131689584, Utilities.maskedString(phoneNumber), e.localizedMessage), e)
                        notifier.sendNotification(context.getString(2131689827), context.getString(2131689825), NotificationCompat.PRIORITY_MAX, false)
                    }
                } else {
                    DebugLogger.info("sendAlertMessage", context.getString(2131689628))
                }
            }
        }
    }

    fun sendLocationAlertMsg(locationMessage: String) {
        if(smsManager != null) {
            for(p in phoneNumbers){
                val phoneNumber = p.phoneNumber

                if(!p.isEnabled){
                    continue
                }

                if(phoneNumber != "") {
                    try {
                        // The location text goes only to contacts with sendLocation set. Unlike
                        // the alert path, it uses no sent intent and no receiver, and errors are
                        // only logged, not shown as notifications.
                        if (p.sendLocation) {
                            DebugLogger.info("sendLocationAlertMsg", context.getString(2131689618, Utilities.maskedString(phoneNumber)))
                            smsManager.sendTextMessage(p.phoneNumber, null, locationMessage, null, null)
                        }
                    }catch (e: Exception) {
                        DebugLogger.error("sendLocationAlertMsg", context.getString(2131689583, Utilities.maskedString(phoneNumber)), e)
                    }
                } else {
                    DebugLogger.info("sendLocationAlertMsg", context.getString(2131689628))
                }
            }
        }
    }

    companion object {
        const val SENT_SMS_ACTION = "SMS_SENT"

        /**
         * Holds the application context used for the single registration, and is null until a
         * registration succeeds.
         */
        private var receiverContext: Context? = null
    }
}
