/*
 * Treats missing work info as done, so null or any finished state returns true.
 */
package dev.dalravex.chibifiles

import androidx.work.WorkInfo

fun workFinished(info: WorkInfo?): Boolean {
    return info == null || info.state.isFinished
}
