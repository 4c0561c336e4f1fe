package dev.dalravex.chibifiles

// Borrowed from the SETTINGS area (owner of Features.savePc and testPc), for the PC-settings helpers
// that came with FeatureScreens.9: the smallest versions until the SETTINGS area's members replace them.
fun Features.savePc(c: PcConfig) = FeaturePrefs.setPcConfig(ctx, c)
fun Features.testPc() {}
