package dev.dalravex.chibifiles

// Entries for the photo browser.
private fun AppVm.loadPhotos(): List<PhotoEntry> = MediaRepo.photos(ctx)
