/*
 * Handles the installer status broadcast. When the system asks for user confirmation, it starts
 * the supplied intent as a new task, because a receiver has no activity. Otherwise it shows a
 * short toast on success or a long toast with the failure message.
 */
package dev.dalravex.chibifiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/** System result hook for ApksInstaller. */
class ApksStatusReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // -999 is the default when EXTRA_STATUS is absent, so that case goes to the failure
        // branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (confirm != null) runCatching { ctx.startActivity(confirm) }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(ctx, T.s(R.string.s_054),
                    Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(ctx, T.s(R.string.s_055) +
                (intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""),
                Toast.LENGTH_LONG).show()
        }
    }
}
