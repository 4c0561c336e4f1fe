package dev.dalravex.chibifiles

// Entries for the photo browser.
internal fun AppVm.loadPhotos(): List<PhotoEntry> = MediaRepo.photos(ctx)
