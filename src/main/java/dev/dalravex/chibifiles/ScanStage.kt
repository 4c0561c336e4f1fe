package dev.dalravex.chibifiles

/** Stages of the scan flow. */
enum class ScanStage { CAMERA, CROP, FILTER, PAGES }
