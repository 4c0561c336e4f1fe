package dev.dalravex.chibifiles

/** Health check of the configured PC. */
fun Features.pcHealthy(): Boolean = PcSend.health(pc)
