/*
 * Robolectric tests that store contact JSON in the default preferences, build an
 * AlertMessageSender and then check three things: what the shadow SmsManager recorded, which log
 * lines appeared and which notification was posted last. The numeric ids are string resources
 * resolved through getString, so the assertions compare formatted text.
 */
package app.webhook.sender

import android.app.Activity
import android.app.NotificationManager
import android.os.Build
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import helpers.Utilities
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AlertMessageSenderTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds one contact object in the JSON shape of SmsContact, with the booleans left unquoted.
     */
    private fun contact(number: String, alert: String = "Help", enabled: Boolean = true, location: Boolean = false) =
            """{"phoneNumber":"$number","alertMessage":"$alert","isEnabled":$enabled,"sendLocation":$location}"""

    // Robolectric's default SmsManager cannot divide a message; one bound to a subscription can.
    private fun sender(vararg contacts: String, subscribed: Boolean = true): AlertMessageSender {
        // With no contacts, null is stored, and the first test uses this as its no-settings case.
        val json = if (contacts.isEmpty()) null else contacts.joinToString(",", "[", "]")
        // commit writes synchronously, so the settings are in place before the sender is
        // constructed.
        Utilities.getSharedPrefs(context).edit().putString("PHONE_NUMBER_SETTINGS", json).commit()
        // Setting mSubId to 1 through reflection binds the manager to a subscription. Passing
        // subscribed = false leaves it unbound.
        return AlertMessageSender(context).also { if (subscribed) ReflectionHelpers.setField(it.smsManager, "mSubId", 1) }
    }

    private fun sms() = shadowOf(context.getSystemService(SmsManager::class.java))
    private fun logs() = ShadowLog.getLogs().map { it.msg }
    private fun logged(id: Int) = logs().contains(context.getString(id))
    /**
     * Compares the title and text of the last posted notification with the two given resources, in
     * that order.
     */
    private fun assertNotified(vararg ids: Int) = assertEquals(ids.map { context.getString(it) },
            shadowOf(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.last()).run { listOf(contentTitle, contentText) })

    @Test
    fun withoutSettingsNothingIsSentAndWithoutSmsManagerTheUserIsNotified() {
        sender().run { sendAlertMessage("Test"); sendLocationAlertMsg("Location") }
        // With no stored settings, neither alert kind sends a text.
        assertNull(sms().lastSentTextMessageParams)

        // Once the SmsManager service is removed, the next sender's lookup gets null, and the test
        // expects a log line and a notification.
        Shadow.extract<ShadowContextImpl>(context.baseContext).removeSystemService(context.getSystemServiceName(SmsManager::class.java))
        sender(subscribed = false)
        assertTrue(logged(2131689577))
        assertNotified(2131689834, 2131689833)
    }

    @Test
    fun alertGoesOutInPartsOrInOnePartWithSentIntentsAfterTheTestMessage() {
        // The first alert is 21 characters repeated 10 times, which is 210 and more than one SMS
        // holds, so it is divided. The second alert, Help, fits in one part.
        sender(contact("5551111", "Help needed at home. ".repeat(10)), contact("5552222")).sendAlertMessage("Test")

        val multipart = sms().lastSentMultipartTextMessageParams
        // Two parts are expected, each with its own sent intent.
        assertEquals(listOf("5551111", 2, 2), listOf(multipart.destinationAddress, multipart.parts.size, multipart.sentIntents.filterNotNull().size))
        val single = sms().lastSentTextMessageParams
        assertEquals(listOf("5552222", "Help", true), listOf(single.destinationAddress, single.text, single.sentIntent != null))
        val logs = logs()
        assertTrue(logs.contains(context.getString(2131689622, "***1111")))
        // The second recipient's line must be logged before the line for 2131689621.
        assertTrue(logs.indexOf(context.getString(2131689623, "***2222")) in 0 until logs.indexOf(context.getString(2131689621)))
    }

    @Test
    fun locationGoesOnlyToEnabledRecipientsThatAskForItWithoutSentIntent() {
        // Only the first contact is enabled, asks for location and has a number, so it alone
        // should get the text.
        sender(contact("5551111", location = true), contact("5552222"), contact("5553333", enabled = false, location = true),
                contact("", location = true)).sendLocationAlertMsg("At 1,2")

        val sent = sms().lastSentTextMessageParams
        // Location messages carry no sent intent.
        assertEquals(listOf("5551111", "At 1,2", null), listOf(sent.destinationAddress, sent.text, sent.sentIntent))
        // Exactly two lines are expected under this tag: the masked recipient first, then the
        // closing line.
        assertEquals(listOf(context.getString(2131689618, "***1111"), context.getString(2131689628)),
                ShadowLog.getLogsForTag("sendLocationAlertMsg").map { it.msg })
    }

    @Test
    fun sentReceiverReportsSuccessAndFailureWithTheResultCodeOnce() {
        sender(contact("5551111"), contact("5552222")).sendAlertMessage("")
        for (code in listOf(Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE)) {
            // The same sent intent is fired once for each result code.
            sms().lastSentTextMessageParams.sentIntent.send(context, code, null)
            // Idling the main looper delivers the broadcast to the receiver before the next code
            // is sent.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // RESULT_OK is -1 and RESULT_ERROR_GENERIC_FAILURE is 1, so each outcome is logged exactly
        // once.
        assertEquals(listOf("SMS sent, result code -1", "SMS failed, result code 1"),
                ShadowLog.getLogsForTag("SmsSentReceiver").map { it.msg })
    }

    @Test
    fun failedSendsAreLoggedAndNotifiedAndSkippedRecipientsGetNothing() {
        // Unbound, the SmsManager throws in divideMessage, after each test message.
        sender(contact("5551111"), contact("5552222"), contact("5553333", enabled = false), contact(""),
                contact("5554444", alert = ""), subscribed = false).sendAlertMessage("Test")

        // The disabled contact, the contact without a number and the contact with an empty alert
        // must not be the last plain send.
        assertEquals("5552222", sms().lastSentTextMessageParams.destinationAddress)
        val errors = ShadowLog.getLogs().filter { it.type == Log.ERROR }
        // Exactly two errors are expected, one for each eligible recipient, and the second one
        // names ***2222.
        assertTrue(errors.size == 2 && errors[1].msg.startsWith(context.getString(2131689584, "***2222", "")))
        assertTrue(logged(2131689628))
        assertNotified(2131689827, 2131689825)
    }

    @Test
    fun belowApi33AFailedContextCompatRegistrationIsOnlyLogged() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 32 through reflection and restored in finally, so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            sender(contact("5551111")).sendAlertMessage("")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // The registration failure is only logged, and the alert still goes out.
        assertTrue(logged(2131689582))
        assertEquals("Help", sms().lastSentTextMessageParams.text)
    }
}
