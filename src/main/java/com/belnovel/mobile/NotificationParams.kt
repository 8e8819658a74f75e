package com.belnovel.mobile

import android.app.Notification

/**
 * The notification, and its id, that a foreground service of the SDK shows while it works.
 */
data class NotificationParams(val id: Int, val notification: Notification?)
