package dev.dalravex.chibifiles

/** States of the in-app updater. */
enum class UpdState { IDLE, DOWNLOADING, DOWNLOAD_ERROR, HASH_BAD, SIGN_BAD, NEED_PERMISSION, INSTALLING }
