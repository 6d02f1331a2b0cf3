/*
 * Holds one level as immutable data: start, target, tiles by grid position, stars, vortices, size,
 * time limit, map visibility, wind, initial rotation and enemies.
 */
package de.renlezo.shipnav.commonshipnav.model

data class Level(
    val startPos: IntVector,
    val targetPos: IntVector,
    val tiles: Map<IntVector, TileType>,
    val starPositions: List<IntVector>,
    val vortexPositions: List<IntVector>,
    val size: IntVector,
    val givenTimeInSeconds: Int,
    val showMap: Boolean,
    val windDirection: Double,
    val windSpeed: Double,
    val playerShipInitialRotation: Double,
    val enemies: List<Enemy>
)
