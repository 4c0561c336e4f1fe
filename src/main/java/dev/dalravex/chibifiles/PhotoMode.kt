package dev.dalravex.chibifiles

/** How the photos screen is browsing. */
enum class PhotoMode { ALBUMS, ALBUM, DATE }
