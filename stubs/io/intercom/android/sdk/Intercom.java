/* Stand-in for Intercom (a support-chat service with its own servers): no server, so no conversations and nothing unread. */
package io.intercom.android.sdk;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Intercom {
    private static final Intercom CLIENT = new Intercom();

    private final Set<UnreadConversationCountListener> listeners = new LinkedHashSet<>();

    private Intercom() {}

    public static Intercom client() {
        return CLIENT;
    }

    /**
     * Only logs, where the real client opens a screen.
     */
    public void displayConversationsList() {
        Log.i("Intercom", "displayConversationsList: no conversations");
    }

    /**
     * Always zero; registered listeners are never called.
     */
    public int getUnreadConversationCount() {
        return 0;
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    /** No push messages arrive without the service. */
    public void handlePushMessage() {}
}
