package dev.dalravex.chibifiles

// Content type used when none is given: always null.
object PhotosScreenFallbackNoType : Function1<Any?, Nothing?> { override operator fun invoke(item: Any?): Nothing? = null }
