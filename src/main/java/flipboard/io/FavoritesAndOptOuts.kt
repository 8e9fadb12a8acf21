package flipboard.io

import flipboard.service.Section

/**
 * @param userFavorites List of favorites
 * @param userOptOuts List of opt outs
 */
data class FavoritesAndOptOuts(val userFavorites: List<Section>, val userOptOuts: List<Section>)
