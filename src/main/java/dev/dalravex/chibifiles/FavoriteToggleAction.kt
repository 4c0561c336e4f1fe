/*
 * Callback that toggles favorite status for the entity's path and title.
 */
package dev.dalravex.chibifiles

class FavoriteToggleAction(private val features: Features, private val entity: FavoriteEntity) : () -> Unit {
    override fun invoke() { features.toggleFavorite(entity.path, entity.title) }
}
