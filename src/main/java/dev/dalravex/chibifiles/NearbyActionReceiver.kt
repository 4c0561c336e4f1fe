/*
 * Turns the accept and reject notification buttons into Nearby.answer(true or false), then hides
 * the drop notification for any action received.
 */
package dev.dalravex.chibifiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Кнопки уведомления "принять / отклонить" (pending drop). */
class NearbyActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            NearbyNotify.ACTION_ACCEPT -> Nearby.answer(true)
            NearbyNotify.ACTION_REJECT -> Nearby.answer(false)
        }
        NearbyNotify.hide(context)
    }
}
