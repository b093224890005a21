package at.fenvaria.eventbert

import android.app.Application
import android.view.ContextThemeWrapper
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.glide.GlideImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/**
 * Inflates every layout of the app (the R.layout fields whose file is in src/main/res/layout) in the app's theme,
 * so that a missing view class, resource or attribute fails.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutsInflateTest {

    @Test
    fun everyLayoutInflatesInAppTheme() {
        // Tests may run from the module directory or from the project root, so both paths are
        // tried.
        val layoutDir = listOf("src/main/res/layout", "../src/main/res/layout").map { File(it) }.first { it.isDirectory }
        val appLayouts = layoutDir.list()!!.map { it.removeSuffix(".xml") }.toSet()
        // R.layout also holds library layouts, so only the fields named after files in the layout
        // directory are kept.
        val fields = R.layout::class.java.fields.filter { it.name in appLayouts }
        // Fails if a layout file has no R field, so a file cannot be silently left out.
        assertEquals(appLayouts, fields.map { it.name }.toSet())

        // an activity's inflater, because map_fragment holds a static <fragment>
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // The app's theme is laid over the activity, so theme attributes resolve as they do in the
        // app.
        val context = ContextThemeWrapper(activity, R.style.AppTheme)
        val inflater = activity.layoutInflater.cloneInContext(context)
        // as QuizFragment does before its quiz screens show a BigImageView
        BigImageViewer.initialize(GlideImageLoader.with(activity.applicationContext))

        val failures = fields.mapNotNull { field ->
            try {
                // The FrameLayout supplies layout params for the root without attaching the view
                // to it.
                inflater.inflate(field.getInt(null), FrameLayout(context), false)
                null
            } catch (e: Exception) {
                "${field.name}: ${generateSequence(e as Throwable) { it.cause }.last()}"
            }
        }
        // Every failing layout is reported at once instead of only the first.
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
