package dev.dalravex.chibifiles

/**
 * Single source of truth for how big the bottom ad banner draws.
 */
object AdLayout {
  // Compact height: 8% of the height, clamped so the banner never falls
  // below 28dp nor grows past the portrait height.
  const val MIN_DP = 28
  /**
   * Example: a 400dp-tall screen gets 400*8/100 = 32dp, while at 300dp the 24dp result is raised
   * to MIN_DP.
   */
  const val PORTRAIT_DP = 50 // portrait fixed height

  /** Short screens, or landscape screens shorter than 600dp. */
  fun isCompactHeight(hDp: Int, wDp: Int): Boolean =
    (hDp in 1..479) || (wDp > hDp && hDp in 1..599)

  /** The banner height at this surface size. */
  fun heightDp(hDp: Int, wDp: Int): Int =
    if (isCompactHeight(hDp, wDp)) ((hDp * 8 / 100).coerceIn(MIN_DP, PORTRAIT_DP)) else PORTRAIT_DP
}
