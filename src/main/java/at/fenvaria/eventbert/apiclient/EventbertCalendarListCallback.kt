/*
 * Declares the calendar list hooks: success carries no data, and failure carries only the error.
 */
package at.fenvaria.eventbert.apiclient

interface EventbertCalendarListCallback {
  abstract fun onEventbertCalendarListCallbackSuccess(
  )

  abstract fun onEventbertCalendarListCallbackFailure(
      t: Throwable
  )
}
