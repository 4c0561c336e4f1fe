package dev.dalravex.chibifiles

// App theme choice: follow the system, or force light or dark.
enum class ThemeMode { SYSTEM, LIGHT, DARK }
