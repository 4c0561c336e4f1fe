package dev.dalravex.chibifiles

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlin.coroutines.ContinuationInterceptor
import org.junit.rules.ExternalResource

/**
 * Robolectric gives each test a new Application, but lifecycle's view-model factory, the
 * database and FileProvider's roots keep the first one: forget them before the activity starts. Animations are switched off
 * (the home tiles' endless ones would keep Compose from ever being idle). Between tests Robolectric resets the main
 * Choreographer, then empties the main looper; a background thread still at work from the last test (a state write
 * wakes Compose's main dispatcher, which asks for a frame) can post in between. Its messages are dropped, but the flags
 * they would have cleared stay set: a Choreographer that counts a frame as scheduled never schedules one again, so no
 * new window is ever laid out and the activity's launch fails; a dispatcher that counts its run as posted never runs
 * again, so state written on a background thread never reaches the screen. What those messages would have done is done
 * here: the Choreographer asks for the frame it counts as scheduled (nothing if none is), and the dispatcher runs.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        AppDb.resetForTests()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<Context>().contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        Choreographer::class.java.getDeclaredMethod("doScheduleVsync").apply { isAccessible = true }
            .invoke(Choreographer.getInstance())
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        Handler(Looper.getMainLooper()).post(AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
            .apply { isAccessible = true }.get(ui) as Runnable)
    }
}
