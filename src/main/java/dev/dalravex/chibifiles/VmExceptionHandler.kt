package dev.dalravex.chibifiles

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

// Catches coroutine exceptions that reach the VM scope. Logs them via CrashLog
// and shows them to the user as a message.
internal class VmExceptionHandler(private val vm: AppVm) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // The log entry is written before the message is set.
        CrashLog.log(vm.ctx, "vmScope", exception)
        // Replaces any current message. The fixed prefix is joined to ErrText's readable text.
        vm.message = T.s(R.string.s_613) + ErrText.human(exception)
    }
}
