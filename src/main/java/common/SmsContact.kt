/*
 * One alert recipient. The defaults give an empty, enabled contact without location.
 */
package common

data class SmsContact(
        val phoneNumber: String = "",
        val alertMessage: String = "",
        val isEnabled: Boolean = true,
        val sendLocation: Boolean = false
)
