/*
 * Unregisters a lifecycle observer when a Compose DisposableEffect is disposed.
 */
package dev.dalravex.chibifiles

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleDisposable(
  private val life: LifecycleOwner,
  private val obs: LifecycleEventObserver
) : DisposableEffectResult {
  /**
   * Removes only obs, from life's current lifecycle.
   */
  override fun dispose() { life.lifecycle.removeObserver(obs) }
}
