/*
 * Advances a ship-navigation level's moving parts each frame and converts a PlayModel to and from
 * a form whose objects are copied through GameUtil.copyWithoutResourceReferences. updateEnemies
 * sends each enemy by type: gates run a timed open/close state machine that slides them along
 * their rotation, and ships follow their path with turning capped by elapsed time. Currents, wind,
 * vortex and star rotation and the tutorial hands change the passed objects in place.
 * createSerializablePlayModel and unserializePlayModel form a pair: the first turns the color
 * map's vector keys into "x|y" strings, and the second restores image and font references from the
 * platform's id maps and rebuilds the vector keys.
 */
package de.renlezo.shipnav.commonshipnav.logic

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.logic.GameScreenLogic
import de.renlezo.shipnav.commongame.model.GameColor
import de.renlezo.shipnav.commongame.model.GameObject
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commongame.util.GameMathsUtil
import de.renlezo.shipnav.commongame.util.GameUtil
import de.renlezo.shipnav.commonshipnav.model.EnemyGameObject
import de.renlezo.shipnav.commonshipnav.model.EnemyType
import de.renlezo.shipnav.commonshipnav.model.FinishAnimationObject
import de.renlezo.shipnav.commonshipnav.model.GateState
import de.renlezo.shipnav.commonshipnav.model.IntVector
import de.renlezo.shipnav.commonshipnav.model.PlayModel
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants
import de.renlezo.shipnav.commonshipnav.model.TileType
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavPlayPresenter

class ShipNavPlayLogic(val platform: Platform) {

    /**
     * The tutorial objects stay visible while passedTimeInSeconds is at most 10 and are hidden
     * from 11 on.
     */
    private var secondsOfTutorial = 10
    /**
     * Hand movement per call to updateTutorialGameObjects, not scaled by elapsed time.
     */
    private var handSpeed = 0.15
    private var handMoveRange = 12
    private var minSpeedHandPos = 80.0
    /**
     * Computed once at construction, so the speed hand bounces between y 80 and 92; changing
     * minSpeedHandPos later would not move this bound.
     */
    private var maxSpeedHandPos = minSpeedHandPos+handMoveRange
    private var minDirectionHandPos = 25.0
    /**
     * The direction hand bounces between x 25 and 37 in the same way.
     */
    private var maxDirectionHandPos = minDirectionHandPos+handMoveRange

    /**
     * One GameScreenLogic is created per call and shared by all ships; enemies of any type other
     * than SHIP or GATE are left unchanged.
     */
    fun updateEnemies(enemies: List<EnemyGameObject>, secondsSinceLastUpdate: Double, distanceToConsiderPathPointReached: Double) {
        val gameScreenLogic = GameScreenLogic()
        for (entry in enemies) {
            if (entry.enemyType == EnemyType.SHIP) {
                updateEnemyShip(entry, secondsSinceLastUpdate, gameScreenLogic, distanceToConsiderPathPointReached)
            } else if (entry.enemyType == EnemyType.GATE) {
                updateGate(entry, secondsSinceLastUpdate)
            }
        }
    }

    /**
     * Gates without gateDetails are skipped. In OPEN and CLOSED only the countdown runs. In
     * OPENING and CLOSING the gate slides until the distance left is smaller than this frame's
     * step, then snaps to the end position so it cannot overshoot. For example, speed 40 at 0.05 s
     * gives a step of 2, so a gate 1.5 away snaps and its timer restarts.
     */
    private fun updateGate(gate: EnemyGameObject, secondsSinceLastUpdate: Double) {
        val details = gate.gateDetails ?: return
        when (details.state) {
            GateState.OPEN -> {
                // Whatever the countdown overshoots below zero is lost, because arrival at the end
                // position overwrites the timer.
                details.secondUntilStateChange -= secondsSinceLastUpdate
                if (details.secondUntilStateChange < 0) {
                    details.state = GateState.CLOSING
                }
            }
            GateState.CLOSED -> {
                details.secondUntilStateChange -= secondsSinceLastUpdate
                if (details.secondUntilStateChange < 0)
                    details.state = GateState.OPENING
            }
            GateState.OPENING -> {
                if (GameMathsUtil.getDistance(gate.gameObject.pos, details.openedPos) < details.gateSlidingSpeed * secondsSinceLastUpdate) {
                    details.state = GateState.OPEN
                    gate.gameObject.pos = details.openedPos
                    details.secondUntilStateChange = details.secondsGateOpen
                } else {
                    // Opening moves against the gate's rotation with a negative distance, and
                    // closing moves along it.
                    gate.gameObject.pos = GameMathsUtil.moveInDirection(gate.gameObject.pos, gate.gameObject.rotation, -details.gateSlidingSpeed * secondsSinceLastUpdate)
                }
            }
            GateState.CLOSING -> {
                if (GameMathsUtil.getDistance(gate.gameObject.pos, details.closedPos) < details.gateSlidingSpeed * secondsSinceLastUpdate) {
                    details.state = GateState.CLOSED
                    gate.gameObject.pos = details.closedPos
                    details.secondUntilStateChange = details.secondsGateClosed
                } else {
                    gate.gameObject.pos = GameMathsUtil.moveInDirection(gate.gameObject.pos, gate.gameObject.rotation, details.gateSlidingSpeed * secondsSinceLastUpdate)
                }
            }
        }
    }

    private fun updateEnemyShip(entry: EnemyGameObject, secondsSinceLastUpdate: Double, gameScreenLogic: GameScreenLogic, distanceToConsiderPathPointReached: Double) {
        // The turn limit is the per-second maximum times elapsed time; for example, 90 per second
        // over 0.1 s allows 9 this frame.
        val maxRotation = entry.gameObject.maximumRotationPerSecond * secondsSinceLastUpdate
        gameScreenLogic.updateGameObjectToFollowPath(entry.gameObject, distanceToConsiderPathPointReached, maxRotation)
    }

    fun toListOfGameObjects(items: List<EnemyGameObject>): List<GameObject> {
        // Returns the wrapped game objects themselves, so changes to the result's elements show up
        // in the enemies.
        return items.map { it.gameObject }
    }

    /**
     * Writes to standard output with a fixed prefix.
     */
    fun log(message: String) {
        println("ShipNavPlayLogic> $message")
    }

    fun updateVortexes(votexes: List<GameObject>, secondsSinceLastUpdate: Double) {
        for (entry in votexes){
            // Scaled by elapsed time: 500 per second, so 0.02 s turns a vortex by 10.
            entry.rotation = GameMathsUtil.rotate(entry.rotation, 500.0 * secondsSinceLastUpdate)
        }
    }

    fun updateStars(stars: List<GameObject>) {
        for (entry in stars){
            // Turns by a fixed 0.5 per call, independent of elapsed time.
            entry.rotation = GameMathsUtil.rotate(entry.rotation, 0.5)
        }
    }

    fun translateGridPosToPos(gridPosX: Int, gridPosY: Int): GameVector {
        // Grid cells scale by the presenter's tile size; for example, cell (3, 2) maps to
        // (3·TILE_SIZE_X, 2·TILE_SIZE_Y).
        return GameVector(gridPosX.toDouble()*ShipnavPlayPresenter.TILE_SIZE_X, gridPosY.toDouble()*ShipnavPlayPresenter.TILE_SIZE_Y)
    }

    /**
     * Requires playerShip to be set, because the !! throws otherwise. It resets every flag,
     * counter and timer so a level can be restarted on the same model.
     */
    fun initLevel(playModel: PlayModel, playerShipStartPos: IntVector) {
        playModel.levelComplete = false
        playModel.levelFailed = false
        playModel.levelPaused = false
        playModel.playerShip!!.pos = translateGridPosToPos(playerShipStartPos.x, playerShipStartPos.y)
        playModel.steeringRotation = 0.0
        playModel.accelerationSpeed = 0.0
        playModel.passedTimeInSeconds = 0
        playModel.remainingTimeInSeconds = playModel.levelTimeInSeconds
        playModel.playerShip!!.speed = 0.0
        playModel.collectedStars = 0
        // Integer division keeps whole seconds since the epoch.
        playModel.lastUpdateTimeInSeconds = System.currentTimeMillis() / 1000
    }

    fun createSerializablePlayModel(playLevelModel: PlayModel): PlayModel {
        // The copy() below creates the new model, and the assignments after it change only that
        // copy.
        val stars = GameUtil.copyWithoutResourceReferences(playLevelModel.stars)
        val vortexes = GameUtil.copyWithoutResourceReferences(playLevelModel.vortexes)
        val currents = GameUtil.copyWithoutResourceReferences(playLevelModel.currents)
        val tiles = GameUtil.copyWithoutResourceReferences(playLevelModel.tiles)
        val backgoundTiles = GameUtil.copyWithoutResourceReferences(playLevelModel.backgoundTiles)
        // mapColors is emptied in the copy because its content travels in mapColorsSerializable
        // instead.
        val result = playLevelModel.copy(tiles = tiles, backgoundTiles = backgoundTiles, stars = stars, vortexes = vortexes,  currents = currents, mapColors = emptyMap())
        result.playerShip = GameUtil.copyWithoutResourceReferences(playLevelModel.playerShip)

        val resultEnemies = mutableListOf<EnemyGameObject>()
        for (entry in playLevelModel.enemies){
            // The !! throws if the copy helper returns null for an enemy's object.
            val gameObjectCopy = GameUtil.copyWithoutResourceReferences(entry.gameObject)!!
            resultEnemies.add(entry.copy(gameObject = gameObjectCopy))
        }
        result.enemies = resultEnemies

        val resultFinishAnimationObjects = mutableListOf<FinishAnimationObject>()
        for (entry in playLevelModel.finishAnimationObjects){
            val gameObjectCopy = GameUtil.copyWithoutResourceReferences(entry.gameObject)!!
            resultFinishAnimationObjects.add(entry.copy(gameObject = gameObjectCopy))
        }
        result.finishAnimationObjects = resultFinishAnimationObjects

        result.targetPos = GameUtil.copyWithoutResourceReferences(playLevelModel.targetPos)

        //Map<GameVector, GameColor> -> Map<String, GameColor>
        result.mapColorsSerializable = toSerializableMap(playLevelModel.mapColors)
        return result
    }

    /**
     * Meant for a model built by createSerializablePlayModel. It changes the model in place, and
     * the platform's id maps must already hold every referenced image and font.
     */
    fun unserializePlayModel(model: PlayModel) {
        val idToImageMap = platform.getIdToImageMap()
        val idToFontMap = platform.getIdToFontMap()
        for (entry in model.enemies){
            GameUtil.setResourceReferences(entry.gameObject, idToImageMap, idToFontMap)
        }
        for (entry in model.finishAnimationObjects){
            GameUtil.setResourceReferences(entry.gameObject, idToImageMap, idToFontMap)
        }

        GameUtil.setResourceReferences(model.playerShip, idToImageMap, idToFontMap)
        GameUtil.setResourceReferences(model.tiles, idToImageMap, idToFontMap)
        GameUtil.setResourceReferences(model.backgoundTiles, idToImageMap, idToFontMap)
        GameUtil.setResourceReferences(model.stars, idToImageMap, idToFontMap)
        GameUtil.setResourceReferences(model.vortexes, idToImageMap, idToFontMap)
        GameUtil.setResourceReferences(model.currents, idToImageMap, idToFontMap)
        GameUtil.setResourceReferences(model.targetPos, idToImageMap, idToFontMap)
        //Map<String, GameColor> -> Map<GameVector, GameColor>
        model.mapColors = fromSerializableMap(model.mapColorsSerializable)
        // Cleared after rebuilding so the model does not hold the colors in both forms.
        model.mapColorsSerializable = emptyMap()
    }

    private fun toSerializableMap(mapColors: Map<GameVector, GameColor>): Map<String, GameColor> {
        val result = mutableMapOf<String, GameColor>()
        for (entry in mapColors.entries) {
            val key = entry.key
            val value = entry.value
            // Key format is the two Double strings joined by "|"; for example, (12.5, 40.0)
            // becomes "12.5|40.0".
            result.put(key.x.toString() + "|" + key.y.toString(), value)
        }
        return result
    }

    private fun fromSerializableMap(serializableMap: Map<String, GameColor>): Map<GameVector, GameColor> {
        val result = mutableMapOf<GameVector, GameColor>()
        for (entry in serializableMap.entries) {
            val key = entry.key
            val value = entry.value
            // Reverses toSerializableMap: "12.5|40.0" splits into "12.5" and "40.0" and becomes
            // GameVector(12.5, 40.0). A key without "|" or with non-numeric parts throws.
            val parts = key.split("|")
            val point = GameVector(parts[0].toDouble(), parts[1].toDouble())
            result.put(point, value)
        }
        return result
    }

    /**
     * moveX and moveY are expected in -1..1; displacement is the step times CURRENT_MOVE_FACTOR
     * times elapsed seconds. A missing player ship means nothing moves.
     */
    fun moveDueToCurrent(playModel: PlayModel, moveX: Int, moveY: Int, secondsSinceLastUpdate: Double) {
        if (playModel.playerShip == null)
            return
        playModel.playerShip?.let {
            it.pos = GameMathsUtil.add(playModel.playerShip?.pos, moveX*ShipNavConstants.CURRENT_MOVE_FACTOR*secondsSinceLastUpdate, moveY*ShipNavConstants.CURRENT_MOVE_FACTOR*secondsSinceLastUpdate)
        }
    }

    fun processCollisionWithCurrent(playModel: PlayModel, secondsSinceLastUpdate: Double) {
        // A set, so several overlapping tiles of the same current type push only once.
        val currentTypes = mutableSetOf<String>()
        val collidingObjectAll = GameScreenLogic().getAllCollidingObjects(playModel.playerShip, playModel.currents)
        for (entry in collidingObjectAll){
            // Objects without a type, and types other than the four current names, add no push.
            if (entry.type != null) {
                currentTypes.add(entry.type!!)
            }
        }

        var moveX = 0
        var moveY = 0
        for (entry in currentTypes){
            // Opposing currents cancel; for example, LEFT plus RIGHT gives moveX 0.
            if (entry == TileType.CURRENT_LEFT.name){
                moveX--
            } else if (entry == TileType.CURRENT_RIGHT.name){
                moveX++
            } else if (entry == TileType.CURRENT_UP.name){
                moveY--
            } else if (entry == TileType.CURRENT_DOWN.name){
                moveY++
            }
        }

        // The set allows each direction once, so both values already lie in -1..1. The clamp keeps
        // that contract for moveDueToCurrent.
        moveDueToCurrent(playModel, putInBounds(moveX, -1, 1), putInBounds(moveY, -1, 1), secondsSinceLastUpdate)
    }

    /**
     * Returns the moved position without assigning it, so the caller must store it in the ship.
     */
    fun applyWind(playerShip: GameObject, windDirection: Double, windSpeed: Double, secondsSinceLastUpdate: Double): GameVector {
        return GameMathsUtil.moveInDirection(playerShip.pos, windDirection, windSpeed*secondsSinceLastUpdate*ShipNavConstants.WIND_MOVE_FACTOR)
    }

    /**
     * Animates the speed hand up and down and the direction hand sideways until the tutorial time
     * runs out, then hides both hands and all arrows.
     */
    fun updateTutorialGameObjects(arrows: List<GameObject>, directionHand: GameObject, speedHand: GameObject, passedTimeInSeconds: Int) {
        if (passedTimeInSeconds > secondsOfTutorial) {
            directionHand.visible = false
            speedHand.visible = false
            for (entry in arrows){
                entry.visible = false
            }
        } else {
            // A speed of 0 marks a hand not yet started, so it gets the default speed; afterwards
            // the sign holds the direction.
            if (speedHand.speed == 0.0) {
                speedHand.speed = this.handSpeed
            }
            if (directionHand.speed == 0.0) {
                directionHand.speed = this.handSpeed
            }
            speedHand.pos.y += speedHand.speed
            // Clamp and reverse at each bound; for example, y 91.9 plus 0.15 reaches 92.05, is set
            // to 92, and the speed becomes -0.15.
            if (speedHand.pos.y < this.minSpeedHandPos) {
                speedHand.pos.y = this.minSpeedHandPos
                speedHand.speed = Math.abs(speedHand.speed)
            } else if (speedHand.pos.y > this.maxSpeedHandPos) {
                speedHand.pos.y = this.maxSpeedHandPos
                speedHand.speed = -Math.abs(speedHand.speed)
            }
            directionHand.pos.x += directionHand.speed
            if (directionHand.pos.x < this.minDirectionHandPos) {
                directionHand.pos.x = this.minDirectionHandPos
                directionHand.speed = Math.abs(directionHand.speed)
            } else if (directionHand.pos.x > this.maxDirectionHandPos) {
                directionHand.pos.x = this.maxDirectionHandPos
                directionHand.speed = -Math.abs(directionHand.speed)
            }
        }
    }

    /**
     * Assumes min is at most max; values inside the range pass through unchanged.
     */
    private fun putInBounds(value: Int, min: Int, max: Int): Int {
        if (value < min) return min
        if (value > max) return max
        return value
    }

}
