/*
 * Forwards every broadcast it receives to Nearby.onSystem, without filtering or using the context.
 */
package dev.dalravex.chibifiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Системные broadcast'ы: пересылаем в Nearby. */
class SystemReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Nearby.onSystem(intent)
}
