/*
 * The native callback LinphoneEngine calls at the end of every call state change, with the call,
 * its new state and the core's message. ErvoxForegroundService sets itself as the listener while it
 * runs.
 */
package calls

import org.linphone.core.Call

interface CallStateListener {
    fun onCallStateChanged(call: Call, state: Call.State, message: String)
}
