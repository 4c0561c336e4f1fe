package dev.dalravex.chibifiles

import android.content.Context
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new Application, but lifecycle's view-model factory, the
 * database and FileProvider's roots keep the first one: forget them before the activity starts. Animations are switched off
 * (the home tiles' endless ones would keep Compose from ever being idle).
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AppDb.resetForTests()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Context>().contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }
}
