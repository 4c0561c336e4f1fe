package dev.dalravex.chibifiles

// Entries of the kind shown by the current Media screen.
internal fun AppVm.loadMedia(s: Screen): List<MediaEntry> = MediaRepo.media(ctx, (s as Screen.Media).kind)
