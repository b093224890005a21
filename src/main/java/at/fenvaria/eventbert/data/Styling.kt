/*
 * Room entity for the "styling" table that holds colour strings and sizes for drawing an event's
 * screens. Each colour getter runs the stored string through Color.parseColor on every read, only
 * to check it, and returns either the stored string or a fixed hex fallback, so callers always get
 * a string that parses. Sizes, title, logo and eventApp are plain values without checks.
 * statusBarDarkMode is likewise given a default, so none of these getters returns null.
 */
package at.fenvaria.eventbert.data

import android.graphics.Color
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Class to store style preferences for displaying this event.
 *
 **/
@Entity(tableName = "styling")
class Styling(
    @PrimaryKey val id: Long,
    val title: String,
    navBarTintColor: String,
    navBarBackgroundColor: String,
    navBarTitleColor: String,
    val navBarTitleFontSize: Int,

    tabBarTintColor: String,
    tabBarBackgroundColor: String,
    tabBarBarTintColor: String,
    tabBarItemTextColor: String,
    val tabBarItemFontSize: Int,

    agendaEventTextColor: String,
    val agendaEventTextSize: Int,
    val agendaHourHeight: Int,

    splashScreenBackgroundColor: String?,
    val splashScreenLogo: String?,

    settingsButtonColor: String?,
    statusBarDarkMode: Boolean?,

    val eventApp: EventApp?,

    onboardingBackgroundColor: String?,
    onboardingTitleColor: String?,
    onboardingTextColor: String?
) {

    /**
     * Hex fallbacks returned by the colour getters when the stored value is null or cannot be
     * parsed; COLOR_BLUE is used only for tabBarTintColor.
     */
    companion object {
        const val COLOR_BLACK = "#000000"
        const val COLOR_WHITE = "#ffffff"
        const val COLOR_BLUE = "#0000EE"
    }

    /**
     * The Int from parseColor is thrown away, so a valid value such as "#ff0000" is returned
     * unchanged, while an unknown value such as "12ab" (no leading '#', not a colour name) throws
     * IllegalArgumentException and yields black.
     */
    val navBarTintColor: String = navBarTintColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_BLACK
            } catch (npe: NullPointerException) {
                COLOR_BLACK
            }
        }

    /**
     * Same check as navBarTintColor, falling back to white.
     */
    val navBarBackgroundColor: String = navBarBackgroundColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_WHITE
            } catch (npe: NullPointerException) {
                COLOR_WHITE
            }
        }

    val navBarTitleColor: String = navBarTitleColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_BLACK
            } catch (npe: NullPointerException) {
                COLOR_BLACK
            }
        }

    /**
     * The only getter that falls back to COLOR_BLUE.
     */
    val tabBarTintColor: String = tabBarTintColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_BLUE
            } catch (npe: NullPointerException) {
                COLOR_BLUE
            }
        }

    val tabBarBackgroundColor: String = tabBarBackgroundColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_WHITE
            } catch (npe: NullPointerException) {
                COLOR_WHITE
            }
        }

    /**
     * Falls back to white, like the tab bar background.
     */
    val tabBarBarTintColor: String = tabBarBarTintColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_WHITE
            } catch (npe: NullPointerException) {
                COLOR_WHITE
            }
        }

    val tabBarItemTextColor: String = tabBarItemTextColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_BLACK
            } catch (npe: NullPointerException) {
                COLOR_BLACK
            }
        }

    val agendaEventTextColor: String = agendaEventTextColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_BLACK
            } catch (npe: NullPointerException) {
                COLOR_BLACK
            }
        }

    /**
     * The backing field may be null, but the getter never returns null: a null value or an invalid
     * one both yield white.
     */
    val splashScreenBackgroundColor: String? = splashScreenBackgroundColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_WHITE
            } catch (npe: NullPointerException) {
                COLOR_WHITE
            }
        }

    /**
     * Nullable like the splash colour, with black as the fallback for null and invalid values
     * alike.
     */
    val settingsButtonColor: String? = settingsButtonColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (iae: IllegalArgumentException) {
                COLOR_BLACK
            } catch (npe: NullPointerException) {
                COLOR_BLACK
            }
        }

    /**
     * A missing flag is read as false, so callers never see null here.
     */
    val statusBarDarkMode: Boolean? = statusBarDarkMode
        get() {
            return field ?: false
        }

    /**
     * Both catch branches return white, so the order of the catches has no effect here.
     */
    val onboardingBackgroundColor: String? = onboardingBackgroundColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (npe: NullPointerException) {
                COLOR_WHITE
            } catch (iae: IllegalArgumentException) {
                COLOR_WHITE
            }
        }

    /**
     * Unlike the other getters, the fallback depends on the failure: null yields white, while an
     * invalid value such as "#12" (neither 7 nor 9 characters) yields black.
     */
    val onboardingTitleColor: String? = onboardingTitleColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (npe: NullPointerException) {
                COLOR_WHITE
            } catch (iae: IllegalArgumentException) {
                COLOR_BLACK
            }
        }

    /**
     * Same split as onboardingTitleColor: null gives white, an unparseable string gives black.
     */
    val onboardingTextColor: String? = onboardingTextColor
        get() {
            return try {
                Color.parseColor(field)
                field
            } catch (npe: NullPointerException) {
                COLOR_WHITE
            } catch (iae: IllegalArgumentException) {
                COLOR_BLACK
            }
        }
}
