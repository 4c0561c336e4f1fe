package dev.dalravex.chibifiles

/** The media lists the home screen opens. */
enum class MediaKind { AUDIO, VIDEO, DOCS, DOWNLOADS, RECENT }
