package at.fenvaria.eventbert

import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts the app in Robolectric against the stand-in server and prints what the screen
 * shows. -Devent=<title> chooses that event in the event chooser as a tap would, and the run goes on through the
 * initial sync to the main screen; -Dlanguage=<name> picks the event's language where it has several. Not part of
 * the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AppRun().launch().use { run ->
            run.settle(3000)
            println(run.screen())
            val event = System.getProperty("event") ?: return
            if (run.tapRow(run.top.findViewById<RecyclerView>(R.id.eventCodeRecyclerView), event)) {
                run.top.findViewById<Button>(R.id.loginButton).performClick()
                run.settle(500)
                System.getProperty("language")?.let { run.tapDialogItem(it) }
                run.until { run.top is MainActivity }
                run.settle(5000)
                println(run.screen())
            } else println("no event \"$event\" on the screen")
        }
    }
}
