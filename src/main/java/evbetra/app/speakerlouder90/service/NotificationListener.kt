package evbetra.app.speakerlouder90.service

import android.service.notification.NotificationListenerService

/** Granting this listener access lets the media controls read the players' active sessions. */
class NotificationListener : NotificationListenerService()
