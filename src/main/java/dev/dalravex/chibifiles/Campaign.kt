package dev.dalravex.chibifiles

/** Une campagne pub (carrousel d'images). */
data class Campaign(
    val id: String, val url: String, val images: List<String>, val rotateMs: Long
)
