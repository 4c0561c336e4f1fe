@file:Suppress("INVISIBLE_REFERENCE")

package dev.dalravex.chibifiles

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/** The compose rule that every test class starts [MainActivity] with, its composition run on [MainThreadTestDispatcher]. */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(MainThreadTestDispatcher())

/**
 * Without a dispatcher of its own, the compose rule runs composition and its effects unconfined: an effect that comes
 * back from `withContext(Dispatchers.IO)` goes on on the IO thread, and the rule's continuation wrapper applies the
 * global snapshot there, taking state that the test has just written on the main thread. Until that thread has told the
 * recomposer, Compose's idle check sees neither pending changes nor pending work and reports idle, so a dialog that the
 * test has just opened is not found yet; and the apply observers run on the IO thread while the main thread lays out.
 * As in the app, where Compose's main dispatcher runs effects, a coroutine resumed off the main thread is posted to the
 * main looper here, which every wait for idle runs. On the main thread it runs at once, as unconfined; one resumed while
 * another runs waits until that one is done. The rule wraps this dispatcher in its own interceptor and puts that one in
 * the context as well; [minusKey] lets it take this one's place, as any other interceptor would. The library's
 * constructor and [AbstractCoroutineContextKey.isSubKey] are internal, hence the suppression.
 */
class MainThreadTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayDeque<Runnable>()
    private var running = false

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(block); return }
        queue.addLast(block)
        if (running) return
        running = true
        try {
            while (queue.isNotEmpty()) queue.removeFirst().run()
        } finally { running = false }
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is AbstractCoroutineContextKey<*, *> && key.isSubKey(ContinuationInterceptor)) EmptyCoroutineContext
        else super.minusKey(key)
}
