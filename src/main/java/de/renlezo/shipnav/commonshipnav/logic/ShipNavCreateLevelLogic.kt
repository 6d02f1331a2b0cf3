/*
 * Builds the runtime GameObjects for a Level and groups them into a GameScreenModel. Grid cells
 * become pixel positions by multiplying by ShipnavPlayPresenter's tile size, and images,
 * animations, fonts and colors are loaded through the Platform. Level tiles are split by
 * currentTileTypes: current tiles produce both an imageless typed object and an animated
 * background cell, and all other tiles become image tiles looked up in IMAGES_MAP. Every visible
 * object is built by the private createGameObject, which applies shared defaults. Minimap colors,
 * enemy path markers and finish-animation particles are built here too.
 */
package de.renlezo.shipnav.commonshipnav.logic

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.model.GameColor
import de.renlezo.shipnav.commongame.model.GameObject
import de.renlezo.shipnav.commongame.model.GamePolygon
import de.renlezo.shipnav.commongame.model.GameScreenModel
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commongame.util.GameMathsUtil
import de.renlezo.shipnav.commonshipnav.base.Types
import de.renlezo.shipnav.commonshipnav.model.Enemy
import de.renlezo.shipnav.commonshipnav.model.EnemyGameObject
import de.renlezo.shipnav.commonshipnav.model.EnemyType
import de.renlezo.shipnav.commonshipnav.model.FinishAnimationObject
import de.renlezo.shipnav.commonshipnav.model.GateLevelObject
import de.renlezo.shipnav.commonshipnav.model.GateState
import de.renlezo.shipnav.commonshipnav.model.IntVector
import de.renlezo.shipnav.commonshipnav.model.Level
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants
import de.renlezo.shipnav.commonshipnav.model.TileType
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavPlayPresenter

class ShipNavCreateLevelLogic(val platform: Platform) {

    /**
     * Built once during construction, before any method can run. Each entry pairs a tile type with
     * the same-named image. A tile type without an entry makes createLevelTile(x, y, TileType)
     * throw.
     */
    private val IMAGES_MAP = createImagesMap()
    /**
     * Star size in pixels. Stars use this instead of the tile size that most other objects get.
     */
    private val STAR_SIZE_X = 5.0
    private val STAR_SIZE_Y = 5.0

    /**
     * Current tile types have no entry. They never reach createLevelTile, because createLevelTiles
     * skips them and they are drawn as animations.
     */
    private fun createImagesMap(): Map<TileType, Types.ImageResource> {
        val result = mutableMapOf<TileType, Types.ImageResource>()
        result[TileType.CONCRETE_A] = Types.ImageResource.CONCRETE_A

        result[TileType.WALL_TOP] = Types.ImageResource.WALL_TOP
        result[TileType.WALL_BOTTOM] = Types.ImageResource.WALL_BOTTOM
        result[TileType.WALL_LEFT] = Types.ImageResource.WALL_LEFT
        result[TileType.WALL_RIGHT] = Types.ImageResource.WALL_RIGHT
        result[TileType.WALL_FULL] = Types.ImageResource.WALL_FULL
        result[TileType.WALL_ALL_SIDES] = Types.ImageResource.WALL_ALL_SIDES

        result[TileType.WALL_TOP_LEFT] = Types.ImageResource.WALL_TOP_LEFT
        result[TileType.WALL_TOP_RIGHT] = Types.ImageResource.WALL_TOP_RIGHT
        result[TileType.WALL_BOTTOM_LEFT] = Types.ImageResource.WALL_BOTTOM_LEFT
        result[TileType.WALL_BOTTOM_RIGHT] = Types.ImageResource.WALL_BOTTOM_RIGHT

        result[TileType.WALL_TOP_LEFT_OUTSIDE] = Types.ImageResource.WALL_TOP_LEFT_OUTSIDE
        result[TileType.WALL_TOP_RIGHT_OUTSIDE] = Types.ImageResource.WALL_TOP_RIGHT_OUTSIDE
        result[TileType.WALL_BOTTOM_LEFT_OUTSIDE] = Types.ImageResource.WALL_BOTTOM_LEFT_OUTSIDE
        result[TileType.WALL_BOTTOM_RIGHT_OUTSIDE] = Types.ImageResource.WALL_BOTTOM_RIGHT_OUTSIDE

        result[TileType.WALL_TOP_BOTTOM] = Types.ImageResource.WALL_TOP_BOTTOM

        result[TileType.WALL_TOP_BOTTOM_START_LEFT] = Types.ImageResource.WALL_TOP_BOTTOM_START_LEFT
        result[TileType.WALL_TOP_BOTTOM_START_RIGHT] = Types.ImageResource.WALL_TOP_BOTTOM_START_RIGHT
        result[TileType.WALL_TOP_BOTTOM_END_LEFT] = Types.ImageResource.WALL_TOP_BOTTOM_END_LEFT
        result[TileType.WALL_TOP_BOTTOM_END_RIGHT] = Types.ImageResource.WALL_TOP_BOTTOM_END_RIGHT

        result[TileType.LAWN_A] = Types.ImageResource.LAWN_A
        result[TileType.LAWN_B] = Types.ImageResource.LAWN_B
        result[TileType.LAWN_C] = Types.ImageResource.LAWN_C
        result[TileType.LAWN_D] = Types.ImageResource.LAWN_D
        return result
    }

    /**
     * These strings become GameObject.id, so every enemy of one kind shares the same id.
     */
    private val ENEMY_TYPE_SHIP = "ship"
    private val ENEMY_TYPE_GATE = "gate"

    /**
     * The ship is placed at the pixel position of level.startPos, starts at the level's initial
     * rotation, and carries its own collision outline.
     */
    fun createPlayerObject(level: Level): GameObject {
        val position = translateGridPosToPos(level.startPos.x, level.startPos.y)

        val size = ShipNavConstants.PLAYER_SHIP_SIZE
        platform.logger.debug("level.playerShipInitialRotation = ${level.playerShipInitialRotation}")
        val result = createGameObject(position, size, image = Types.ImageResource.SHIP, rotation = level.playerShipInitialRotation, id = "player")
        result.collisionPolygon = createPlayerShipCollisionPolygon()
        return result
    }

    /**
     * Each Enemy is turned into an EnemyGameObject according to its type. The result keeps the
     * order of level.enemies.
     */
    fun createEnemyObjects(level: Level): MutableList<EnemyGameObject> {
        val result = mutableListOf<EnemyGameObject>()
        for (nextEnemy in level.enemies) {
            val position = translateGridPosToPos(nextEnemy.startPos)
            when (nextEnemy.type) {
                EnemyType.SHIP -> {
                    result.add(createShipEnemyObject(position, nextEnemy))
                }

                EnemyType.GATE -> {
                    result.add(createGateEnemyObject(position, nextEnemy))
                }
            }
        }
        return result
    }

    /**
     * Grid waypoints are converted to pixel positions. Speed, rotation and turn rate are copied
     * from the Enemy. Ships carry no gate data, so the third argument is null.
     */
    private fun createShipEnemyObject(startPos: GameVector, enemy: Enemy): EnemyGameObject {
        val size = ShipNavConstants.ENENY_SHIP_SIZE
        val result: GameObject = createGameObject(startPos, size, image = Types.ImageResource.ENEMY_SHIP, id = ENEMY_TYPE_SHIP)
        result.path = createPath(enemy.path)
        result.speed = enemy.speed
        result.rotation = enemy.initialRotation
        result.maximumRotationPerSecond = enemy.maximumRotationPerSecond
        return EnemyGameObject(EnemyType.SHIP, result, null)
    }

    /**
     * A gate has a fixed 2.3 by 10 size and never moves by speed. Its closed position is one tile
     * width from startPos, along its initial rotation. It starts OPEN at startPos, with timing and
     * sliding speed taken from the Enemy.
     */
    private fun createGateEnemyObject(startPos: GameVector, enemy: Enemy): EnemyGameObject {
        val size = GameVector(2.3, 10.0)
        val result: GameObject = createGameObject(startPos, size, image = Types.ImageResource.GATE, id = ENEMY_TYPE_GATE)
        result.speed = 0.0
        result.rotation = enemy.initialRotation
        val closedPos = GameMathsUtil.moveInDirection(startPos, enemy.initialRotation, ShipnavPlayPresenter.TILE_SIZE_X.toDouble())
        val gateLevelObject = GateLevelObject(closedPos, startPos, GateState.OPEN, enemy.gateSecondsOpen, enemy.gateSecondsOpen, enemy.gateSecondsClosed, enemy.gateSlidingSpeed)
        return EnemyGameObject(EnemyType.GATE, result, gateLevelObject)
    }

    /**
     * Keeps waypoint order, and an empty path gives an empty list.
     */
    private fun createPath(intVectorPath: List<IntVector>): List<GameVector> {
        val result = mutableListOf<GameVector>()
        for (nextPos in intVectorPath) {
            result.add(translateGridPosToPos(nextPos))
        }
        return result
    }

    /**
     * The target fills one tile, is animated rather than imaged, and has the id "target".
     */
    fun createTargetObject(level: Level): GameObject {
        return createGameObject(translateGridPosToPos(level.targetPos.x, level.targetPos.y), GameVector(ShipnavPlayPresenter.TILE_SIZE_X, ShipnavPlayPresenter.TILE_SIZE_Y), animation = Types.AnimationResource.TARGET, id = "target")
    }

    /**
     * All coordinates lie between 0 and 1. The outline runs from the top middle (0.5, 0) down the
     * right side, across the bottom, up the left side and back to (0.5, 0), so the last point
     * repeats the first.
     */
    private fun createPlayerShipCollisionPolygon(): GamePolygon {
        val result = GamePolygon()
        result.points = mutableListOf<GameVector>()
        result.points.add(GameVector(0.5, 0.0))
        result.points.add(GameVector(1.0, 0.35))
        result.points.add(GameVector(0.86, 1.0))
        result.points.add(GameVector(0.13, 1.0))
        result.points.add(GameVector(0.0, 0.35))
        result.points.add(GameVector(0.5, 0.0))
        return result
    }

    /**
     * Adds one image tile for each non-current entry of level.tiles, in the map's iteration order.
     * An unmapped tile type aborts the whole call with an exception.
     */
    fun createLevelTiles(level: Level): List<GameObject> {
        val result = mutableListOf<GameObject>()

        for ((intVector, tileType) in level.tiles) {
            if (tileType !in currentTileTypes) {
                val nextTileObject = createLevelTile(intVector.x, intVector.y, tileType)
                result.add(nextTileObject)
            }
        }

        return result
    }

    /**
     * Visits every cell from (0, 0) to (size.x-1, size.y-1). Empty cells get water and current
     * cells get their current animation. Cells holding wall or lawn tiles get no background at
     * all. For a 3 by 2 level, six cells are checked. Tiles stored outside these bounds are
     * ignored here.
     */
    fun createBackgroundTiles(level: Level): MutableList<GameObject> {
        val result = mutableListOf<GameObject>()
        for (x in 0 until level.size.x) {
            for (y in 0 until level.size.y) {
                val tile = level.tiles[IntVector(x, y)]
                if (tile == null || tile in currentTileTypes) {
                    val type = when (tile) {
                        TileType.CURRENT_UP -> Types.AnimationResource.CURRENT_UP
                        TileType.CURRENT_DOWN -> Types.AnimationResource.CURRENT_DOWN
                        TileType.CURRENT_LEFT -> Types.AnimationResource.CURRENT_LEFT
                        TileType.CURRENT_RIGHT -> Types.AnimationResource.CURRENT_RIGHT
                        else -> Types.AnimationResource.WATER_A
                    }
                    val background = createBackgroundTile(x, y, type)
                    // This replaces the "water" id that createBackgroundTile set, but only for
                    // left currents.
                    if(tile==TileType.CURRENT_LEFT){
                        background.id = "context_left"
                    }
                    result.add(background)
                }
            }
        }

        return result
    }

    /**
     * Declared after the methods that use it, but property initializers finish during
     * construction, so it is set before any call.
     */
    private val currentTileTypes = setOf<TileType>(TileType.CURRENT_RIGHT, TileType.CURRENT_UP, TileType.CURRENT_LEFT, TileType.CURRENT_DOWN)

    /**
     * Current cells also get a second object with no image, whose type is the TileType name, e.g.
     * "CURRENT_UP". Code that reads GameObject.type can use it to find the direction, while the
     * background supplies the visuals.
     */
    fun createCurrentTiles(level: Level): List<GameObject> {
        val result = mutableListOf<GameObject>()

        for ((intVector, tileType) in level.tiles) {
            if (tileType in currentTileTypes) {
                val nextTileObject = createTileForCurrent(intVector.x, intVector.y, tileType)
                result.add(nextTileObject)
            }
        }

        return result
    }

    /**
     * Sorts the prepared lists into the model's layers. The player layer holds the target,
     * currents, player and stars, in that order. The enemy layer holds enemies, level tiles and
     * vortices. The foreground layer is left empty, and the UI list is passed through unchanged.
     */
    fun createGameScreenModel(player: GameObject, target: GameObject, starObjects: List<GameObject>, vortexObjects: List<GameObject>, currents: List<GameObject>, enemies: List<GameObject>, levelTiles: List<GameObject>, backgroundTiles: List<GameObject>, uiObjects: List<GameObject>): GameScreenModel {
        val result = GameScreenModel()
        val playerSideObjects = mutableListOf<GameObject>()
        val playerSideBackgroundObjects = mutableListOf<GameObject>()
        val playerSideForegroundObjects = mutableListOf<GameObject>()
        val playerSideEnemyObjects = mutableListOf<GameObject>()

        playerSideObjects.add(target)
        playerSideObjects.addAll(currents)
        playerSideObjects.add(player)
        playerSideObjects.addAll(starObjects)

        playerSideBackgroundObjects.addAll(backgroundTiles)

        playerSideEnemyObjects.addAll(enemies)
        playerSideEnemyObjects.addAll(levelTiles)
        playerSideEnemyObjects.addAll(vortexObjects)

        result.backgroundObjects = playerSideBackgroundObjects
        result.foregroundObjects = playerSideForegroundObjects
        result.playerObjects = playerSideObjects
        result.enemyObjects = playerSideEnemyObjects
        result.uiObjects = uiObjects
        result.backgroundColor = platform.getCustomColor(112, 194, 21)

        return result
    }

    /**
     * Adds one star-sized object per entry of level.starPositions; duplicate positions give
     * duplicate stars.
     */
    fun createStarObjects(level: Level): List<GameObject> {
        val result = mutableListOf<GameObject>()
        for (nextStarPos in level.starPositions) {
            result.add(createStarObject(nextStarPos))
        }
        return result
    }

    /**
     * Adds one tile-sized vortex per entry of level.vortexPositions.
     */
    fun createVortexObjects(level: Level): List<GameObject> {
        val result = mutableListOf<GameObject>()
        for (nextVortexPos in level.vortexPositions) {
            result.add(createVortextObject(nextVortexPos))
        }
        return result
    }

    private fun createStarObject(pos: IntVector): GameObject {
        return createGameObject(translateGridPosToPos(pos.x, pos.y), GameVector(STAR_SIZE_X, STAR_SIZE_Y), image = Types.ImageResource.STAR, id = "star")
    }

    private fun createVortextObject(pos: IntVector): GameObject {
        return createGameObject(translateGridPosToPos(pos.x, pos.y), GameVector(ShipnavPlayPresenter.TILE_SIZE_X, ShipnavPlayPresenter.TILE_SIZE_Y), image = Types.ImageResource.VORTEX, id = "vortex")
    }

    /**
     * Every background cell gets the id "water", even when it shows a current animation.
     */
    private fun createBackgroundTile(x: Int, y: Int, animation: Types.AnimationResource): GameObject {
        return createGameObject(translateGridPosToPos(x, y), GameVector(ShipnavPlayPresenter.TILE_SIZE_X, ShipnavPlayPresenter.TILE_SIZE_Y), animation = animation, id = "water")
    }

    /**
     * Resolves the tile type to an image first, then delegates to the public overload.
     */
    private fun createLevelTile(x: Int, y: Int, tileType: TileType): GameObject {
        val image = IMAGES_MAP[tileType] ?: throw Exception("unknown image for tile type $tileType")
        return createLevelTile(x, y, image)
    }

    /**
     * The id includes the grid cell, e.g. "levelTile 3,4", so each tile's id is unique per cell.
     */
    fun createLevelTile(x: Int, y: Int, image: Types.ImageResource): GameObject {
        return createGameObject(translateGridPosToPos(x, y), GameVector(ShipnavPlayPresenter.TILE_SIZE_X, ShipnavPlayPresenter.TILE_SIZE_Y), image = image, id = "levelTile $x,$y")
    }

    /**
     * No image or animation is set, so this object carries only its position, size and type
     * string.
     */
    private fun createTileForCurrent(x: Int, y: Int, tileType: TileType): GameObject {
        return createGameObject(translateGridPosToPos(x, y), GameVector(ShipnavPlayPresenter.TILE_SIZE_X, ShipnavPlayPresenter.TILE_SIZE_Y), type = tileType.name)
    }

    /**
     * Grid (3, 2) becomes (3 * TILE_SIZE_X, 2 * TILE_SIZE_Y). Negative grid values give negative
     * pixels without any check.
     */
    fun translateGridPosToPos(gridPosX: Int, gridPosY: Int): GameVector {
        return GameVector(gridPosX * ShipnavPlayPresenter.TILE_SIZE_X, gridPosY * ShipnavPlayPresenter.TILE_SIZE_Y)
    }

    private fun translateGridPosToPos(gridPos: IntVector): GameVector {
        return translateGridPosToPos(gridPos.x, gridPos.y)
    }

    /**
     * Only unpacks pos into x and y. Every default lives on the private overload.
     */
    fun createGameObject(pos: GameVector, size: GameVector, color: GameColor? = null, text: String = "", rotation: Double = 0.0, speed: Double = 0.0, image: Types.ImageResource? = null, animation: Types.AnimationResource? = null, id: String? = null, type: String? = null): GameObject {
        return createGameObject(pos.x, pos.y, size, color, text, rotation, speed, image, animation, id, type)
    }

    /**
     * Position is always a new GameVector built from x and y, while size is stored as passed. Text
     * defaults to black plain font at size 10, even when no text is set.
     */
    private fun createGameObject(x: Double, y: Double, size: GameVector, color: GameColor? = null, text: String = "", rotation: Double = 0.0, speed: Double = 0.0, image: Types.ImageResource? = null, animation: Types.AnimationResource? = null, id: String? = null, type: String? = null): GameObject {
        val result = GameObject()
        val pos = GameVector()
        pos.x = x
        pos.y = y

        result.visible = true
        result.pos = pos
        result.size = size
        result.backgroundColor = color
        result.text = text
        result.textColor = platform.colorBlack
        result.textFont = platform.getFont(Types.Font.PLAIN)
        result.textSize = 10.0
        result.rotation = rotation
        result.speed = speed

        if (id != null) {
            result.id = id
        }

        if (image != null) {
            result.image = platform.getImage(image)
        }

        // start at a random frame and a random point within it
        if (animation != null) {
            result.animationFrames = platform.getAnimationFrames(animation)
            // Math.random() is below 1, so the index lies in 0..size-1. With 4 frames and a draw
            // of 0.6, 4 * 0.6 = 2.4 gives index 2. An empty frame list would throw on the next
            // line.
            result.animationFrameIndex = (Math.random() * result.animationFrames.size).toInt()
            result.remainingSecondsInAnimationFrame = Math.random() * result.animationFrames[result.animationFrameIndex].durationInSeconds
            result.image = result.animationFrames[result.animationFrameIndex].image
        }

        result.type = type
        return result
    }

    /**
     * Keys are grid cells shifted by +1 so that a ring of outside cells fits at 0 and at size+1.
     * Later puts overwrite earlier ones: grey tiles first, then the target, then stars, then the
     * border. For a 10 by 8 level, border x runs 0..11 and border y runs 0..9.
     */
    fun createMapColors(level: Level): MutableMap<GameVector, GameColor> {
        val result = mutableMapOf<GameVector, GameColor>()

        val borderColor = platform.getCustomColor(128, 128, 128, 128)

        for (tilePos in level.tiles.keys) {
            val position = GameVector((tilePos.x + 1).toDouble(), (tilePos.y + 1).toDouble())
            result.put(position, borderColor)
        }

        val playerShipColor = platform.getCustomColor(128, 0, 255, 0)
        val outsideColor = platform.getCustomColor(128, 0, 0, 0)
        val starColor = platform.getCustomColor(128, 255, 255, 0)
        val targetPosition = GameVector((level.targetPos.x + 1).toDouble(), (level.targetPos.y + 1).toDouble())
        result.put(targetPosition, playerShipColor)
        for (nextStarPos in level.starPositions) {
            val starcolorPos = GameVector((nextStarPos.x + 1).toDouble(), (nextStarPos.y + 1).toDouble())
            result.put(starcolorPos, starColor)
        }
        for (x in 0..level.size.x + 1) {
            result.put(GameVector(x.toDouble(), 0.0), outsideColor)
            result.put(GameVector(x.toDouble(), (level.size.y + 1).toDouble()), outsideColor)
        }
        for (y in 0..level.size.y + 1) {
            result.put(GameVector(0.0, y.toDouble()), outsideColor)
            result.put(GameVector((level.size.x + 1).toDouble(), y.toDouble()), outsideColor)
        }
        return result
    }

    /**
     * Returns an empty list when the index is out of range or that enemy has no path. Otherwise it
     * returns one 5 by 5 green marker per waypoint, labelled "p0", "p1" and so on in path order.
     */
    fun createPathMarkObject(enemies: List<GameObject>, enemyObjectIndex: Int): List<GameObject> {
        val result = mutableListOf<GameObject>()
        if (enemyObjectIndex >= 0 && enemies.size > enemyObjectIndex && enemies[enemyObjectIndex].path != null) {
            val size = GameVector(5.0, 5.0)
            for ((index, nextPoint) in enemies[enemyObjectIndex].path.withIndex()) {
                val pathMarkObject = createGameObject(nextPoint, size, platform.colorGreen, id = "pathMarkObject", text = "p" + index)
                result.add(pathMarkObject)
            }
        }
        return result
    }

    /**
     * Always creates 200 particles starting at the ship's position. The !! throws if the ship has
     * no position.
     */
    fun createFinishAnimationObjects(playerShip: GameObject): MutableList<FinishAnimationObject> {
        val result = mutableListOf<FinishAnimationObject>()
        val playerShipPos = playerShip.pos!!
        for(i in 1..200){
            val nextItem = createFinishAnimationObject(playerShipPos)
            result.add(nextItem)
        }
        return result
    }

    /**
     * Speed is random in 20..50, direction in 0..360. The first FinishAnimationObject argument is
     * random in 0.2..2.2.
     */
    private fun createFinishAnimationObject(pos: GameVector): FinishAnimationObject {
        val result = GameObject()
        result.visible = true
        result.pos = pos
        result.speed = Math.random()*30.0 + 20.0
        result.rotation = Math.random()*360.0
        result.image = platform.getImage(Types.ImageResource.STAR)
        result.size = GameVector(4.0, 4.0)
        return FinishAnimationObject(Math.random()*2.0 + 0.2, result)
    }

}
