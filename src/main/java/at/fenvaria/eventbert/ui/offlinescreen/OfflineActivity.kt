/*
 * Shows a built-in offline screen and puts a dialog on top of it whose button starts MainActivity.
 * When SyncManager has styling, the screen background and the status bar take its nav bar
 * background color before the dialog is shown. The status bar icon shade then follows the
 * styling's dark mode flag.
 */
package at.fenvaria.eventbert.ui.offlinescreen

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import at.fenvaria.eventbert.MainActivity
import at.fenvaria.eventbert.R
import at.fenvaria.eventbert.apiclient.SyncManager

/**
 * static offline screen defined inside app
 * shows a dialog that leads back to the MainActivity
 */
class OfflineActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.offline_activity_layout)

        // Styling is optional: without it the layout keeps its own background and the status bar
        // is left untouched.
        if(SyncManager.getStyling() != null) {
            val background: Int = Color.parseColor(SyncManager.getStyling()?.navBarBackgroundColor)
            findViewById<LinearLayout>(R.id.offline_layout).setBackgroundColor(background)
            // A window only paints a custom status bar color while it draws the system bar
            // backgrounds, so this flag must be set before setStatusBarColor runs.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            setStatusBarColor()
        }

        val customDialogClass = CustomDialog(this)
        // Not cancelable, so back presses and outside touches do not close it, and its button is
        // the way out.
        customDialogClass.setCancelable(false)
        customDialogClass.window!!.setBackgroundDrawableResource(R.color.offline_dialog_background)
        customDialogClass.show()
    }

    /**
     * Paints the status bar in the same color as the screen background. It then picks the icon
     * shade: only statusBarDarkMode == true gives light icons for a dark bar, while false or null
     * styling gives dark icons.
     */
    private fun setStatusBarColor() {
        window.statusBarColor = Color.parseColor(SyncManager.getStyling()?.navBarBackgroundColor)
        // the status bar text color has to match the status bar background
        if(SyncManager.getStyling()?.statusBarDarkMode == true) {
            // dark status bar
            Log.d(javaClass.simpleName, "statusBarColor darkmode TRUE")
            WindowInsetsControllerCompat(window, findViewById(android.R.id.content))
                .isAppearanceLightStatusBars = false
        }
        else {
            // light status bar
            Log.d(javaClass.simpleName, "statusBarColor darkmode FALSE")
            WindowInsetsControllerCompat(window, findViewById(android.R.id.content))
                .isAppearanceLightStatusBars = true
        }
    }

    /**
     * Keeps the owning activity so the button can start MainActivity from it.
     */
    class CustomDialog(val activity: Activity) :
        Dialog(activity) {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.offline_dialog_layout)
            val dismissButton = findViewById<TextView>(R.id.offline_dialog_button)
            dismissButton.setOnClickListener{
                val intent: Intent = Intent(context, MainActivity::class.java)
                activity.startActivity(intent)
            }
        }
    }
}
