package dev.dalravex.chibifiles

/** Une bannière (image + lien) avec sa durée de rotation. */
data class BannerSlot(val url: String, val imageUrl: String, val rotateMs: Long)
