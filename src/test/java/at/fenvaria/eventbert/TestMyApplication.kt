package at.fenvaria.eventbert

import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric

/**
 * The host's part of the process start, which Robolectric leaves out: Android installs the manifest's content
 * providers (Firebase's, androidx-startup's with WorkManager, the process lifecycle) before
 * MyApplication.onCreate. Robolectric uses this class in MyApplication's place (its Test<Application> rule).
 */
class TestMyApplication : MyApplication() {
    override fun onCreate() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$packageName.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "$packageName.lifecycle-process")
        super.onCreate()
    }
}
