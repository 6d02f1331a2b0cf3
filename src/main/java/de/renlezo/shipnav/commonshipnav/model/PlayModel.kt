/*
 * Holds the whole mutable state of one level being played: status flags, steering and acceleration
 * inputs, timers, the player ship, enemies, tiles, collectibles, map colours and wind. Every field
 * has a default, so an empty constructor call gives a blank state that callers then fill and
 * update in place.
 */
package de.renlezo.shipnav.commonshipnav.model

import de.renlezo.shipnav.commongame.model.GameColor
import de.renlezo.shipnav.commongame.model.GameObject
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavPlayPresenter

/**
 * As a data class, equals, hashCode and copy cover every constructor property, and copy is
 * shallow, so a copied model shares the same lists and maps with the original. Stars, vortexes and
 * currents are val, so their list references stay fixed and only their contents change.
 */
data class PlayModel (
        var levelComplete: Boolean = false,
        var levelFailed: Boolean = false,
        var failReason: ShipnavPlayPresenter.FailReason = ShipnavPlayPresenter.FailReason.COLLISION,
        var levelPaused: Boolean = false,
        var levelFinished: Boolean = false,
        var levelFinishedAnimationRemainingSeconds: Double = 0.0,
        var steeringRotation: Double = 0.0,
        var accelerationSpeed: Double = 0.0,
        var collisions: Int = 0,
        var passedTimeInSeconds: Int = 0,
        var remainingTimeInSeconds: Int = 0,
        var lastUpdateTimeInSeconds: Long = 0,
        var playerShipSinking: Boolean = false,
        var playerShipSinkAnimationPos: Double = 0.0,
        var playerShip: GameObject? = null,
        var enemies: MutableList<EnemyGameObject> = mutableListOf(),
        var finishAnimationObjects: MutableList<FinishAnimationObject> = mutableListOf(),
        var tiles: List<GameObject> = mutableListOf(),
        var backgoundTiles: List<GameObject> = mutableListOf(),
        val stars: MutableList<GameObject> = mutableListOf(),
        val vortexes: MutableList<GameObject> = mutableListOf(),
        val currents: MutableList<GameObject> = mutableListOf(),
        var collectedStars: Int = 0,
        var setCollectAllStarsFirstMessageEnd: Long = 0,
        var targetPos: GameObject?  = null,
        var levelTimeInSeconds: Int = 0,
        var showMap: Boolean = true,
        var levelSize: IntVector = IntVector(0, 0),
        var mapColors: Map<GameVector, GameColor> = mutableMapOf(),
        var mapColorsSerializable: Map<String, GameColor> = mutableMapOf(),
        var levelIndex: Int = 0,
        var windDirection: Double = 0.0,
        var windSpeed: Double = 0.0
)
