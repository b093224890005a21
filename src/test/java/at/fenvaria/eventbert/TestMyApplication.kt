package at.fenvaria.eventbert

import android.Manifest
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of the process start, which Robolectric leaves out: Android installs the manifest's content
 * providers (Firebase's, androidx-startup's with WorkManager, the process lifecycle) before
 * MyApplication.onCreate. Robolectric uses this class in MyApplication's place (its Test<Application> rule).
 */
class TestMyApplication : MyApplication() {
    override fun onCreate() {
        // the manifest's normal permissions, which Android grants at install (Firebase Analytics needs them to run)
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$packageName.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "$packageName.lifecycle-process")
        super.onCreate()
    }
}
