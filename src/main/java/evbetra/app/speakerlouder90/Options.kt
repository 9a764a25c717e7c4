/*
 * Turns the stored notification choice into a mode number: only the stored string "0" gives mode
 * 1, and any other value gives mode 0.
 */
package evbetra.app.speakerlouder90

import evbetra.app.speakerlouder90.utils.SessionManager

object Options {

    /**
     * The settings dialog stores its choice index under "notification": 0 ("during active mode")
     * is mode 1, shown only while boosting; 1 ("always") is mode 0.
     */
    fun getNotificationMode(session: SessionManager): Int =
        if (session.getString("notification") == "0") 1 else 0
}
