/*
 * Opens the Intercom conversations list whenever a view using this shared listener is clicked.
 */
package evbetra.app.speakerlouder90.activities

import android.view.View

import io.intercom.android.sdk.Intercom

internal object ConversationsClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        Intercom.client().displayConversationsList()
    }
}
