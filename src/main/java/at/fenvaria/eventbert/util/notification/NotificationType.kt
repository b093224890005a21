/*
 * Kinds of notification, as a plain enum with four constants.
 */
package at.fenvaria.eventbert.util.notification

enum class NotificationType {
        PUSH,
        REMINDER,
        LOCATION,
        SYNC
}
