package dev.dalravex.chibifiles

// Maps a grid index to the key of the item at that index.
class PhotosScreenFallbackKey(private val k: Function1<Any?, Any?>, private val src: List<*>) : Function1<Int, Any?> {
    /**
     * src must be the grid's item list, or src[i] can throw.
     */
    override operator fun invoke(i: Int): Any? = k(src[i])
}
