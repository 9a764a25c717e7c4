/* Stand-in for Firebase Instance ID (needs a Firebase project and its servers): the id of this install. */
package com.google.firebase.iid;

/**
 * Lacks the real result's getToken.
 */
public final class InstanceIdResult {
    private final String id;

    InstanceIdResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
