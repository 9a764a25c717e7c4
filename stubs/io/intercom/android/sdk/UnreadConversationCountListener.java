/* Stand-in for Intercom (a support-chat service with its own servers). */
package io.intercom.android.sdk;

public interface UnreadConversationCountListener {
    void onCountUpdate(int unreadCount);
}
