/*
 * Orders notifications newest first by comparing the second argument's timestamp with the first's.
 */
package me.belsalin.www.tsdm.utils

import me.belsalin.www.tsdm.jsonData.MessageData

class NotificationComparator : Comparator<MessageData.Notification> {
    override fun compare(o1: MessageData.Notification, o2: MessageData.Notification): Int =
            o2.timestamp.compareTo(o1.timestamp)
}
