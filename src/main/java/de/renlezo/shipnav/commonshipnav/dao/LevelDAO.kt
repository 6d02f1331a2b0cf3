/*
 * Parses the text level format into a Level, and loads that text from raw resources or external
 * storage. The text is a version line followed by rows split on commas or semicolons. Grid rows
 * place tiles, start, target, stars, vortices, markers and enemy objects at cell positions, while
 * rows containing "=" set level and enemy properties. readLevel scans all rows once into a mutable
 * ReadLevelData. It then checks the required values, validates enemy indices and coordinates,
 * builds enemies with defaults, checks value ranges and copies everything into Level. Parse
 * failures surface as LevelDAOException, whose type names the rule that failed.
 */
package de.renlezo.shipnav.commonshipnav.dao

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commonshipnav.base.Types
import de.renlezo.shipnav.commonshipnav.model.Enemy
import de.renlezo.shipnav.commonshipnav.model.EnemyType
import de.renlezo.shipnav.commonshipnav.model.IntVector
import de.renlezo.shipnav.commonshipnav.model.Level
import de.renlezo.shipnav.commonshipnav.model.LevelDAOException
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants
import de.renlezo.shipnav.commonshipnav.model.TileType

/**
 * The first line must equal this mark once commas and semicolons are stripped, so a line such as
 * "SNL-v1,,," also passes.
 */
const val LEVEL_VERSION_MARK = "SNL-v1"

class LevelDAO(val platform: Platform) {
    /**
     * Lookup table for tile codes in grid cells. Its keys are lower case because every cell is
     * lowercased before lookup.
     */
    private val TITLE_TYPES = createTitleTypesMap()

    private val LINE_COMMENT_CHAR = "#"
    private val EQUALS_CHAR = "="
    private val PROPERTY_NAME_TIME = "time"
    /**
     * Names are lowercased because each row is lowercased before matching, so a file may write
     * "ShowMap=false" in any case.
     */
    private val PROPERTY_NAME_SHOW_MAP = "ShowMap".lowercase()
    private val PROPERTY_NAME_WIND_DIRECTION = "windDirection".lowercase()
    private val PROPERTY_NAME_WIND_SPEED = "windSpeed".lowercase()
    private val PROPERTY_NAME_PLAYER_SHIP_ROTATION = "playerShipInitialRotation".lowercase()

    private val PROPERTY_NAME_PATH = "path"
    private val PROPERTY_NAME_SPEED = "speed"
    private val PROPERTY_NAME_INITIAL_ROTATION = "initialRotation".lowercase()
    private val PROPERTY_NAME_MAX_ROTATION_PER_SECOND = "maximumRotationPerSecond".lowercase()
    private val PROPERTY_GATE_SLIDING_SPEED = "gateSlidingSpeed".lowercase()
    private val PROPERTY_GATE_SECONDS_OPEN = "gateSecondsOpen".lowercase()
    private val PROPERTY_GATE_SECONDS_CLOSED = "gateSecondsClosed".lowercase()

    /**
     * Separates x and y in a path coordinate such as "(3|4)". Commas, semicolons and "&" cannot
     * appear there, because rows and cells are split on them first.
     */
    private val COORDINATOR_SEPARATOR = "|"

    /**
     * These are the fallbacks createEnemies uses when a level gives no value. Ship and gate
     * defaults are both applied to every enemy, whatever its type.
     */
    private val DEFAULT_ENEMY_SHIP_SPEED = 5.0
    private val DEFAULT_ENEMY_SHIP_INITIAL_ROTATION = 90.0
    private val DEFAULT_ENEMY_SHIP_MAX_ROTATION_PER_SECOND = 40.0
    private val DEFAULT_GATE_SLIDING_SPEED = 3.0
    private val DEFAULT_GATE_SECONDS_OPEN = 4.0
    private val DEFAULT_GATE_SECONDS_CLOSED = 6.0

    /**
     * Must stay below the property-name fields it reads. Kotlin runs property initializers in
     * declaration order, so fields declared later would not yet be set.
     */
    private val VALID_ENEMY_OBJECT_PROPERTIES: Map<EnemyType, Set<String>> = createValidEnemyObjectPropertiesMap()

    /**
     * In an enemy property such as "s0.speed=5", the "." separates the object (s0) from the
     * property name.
     */
    private val PROPERTY_INDICATOR = "."
    /**
     * The exact items b, t, x and v mark start, target, star and vortex. Items starting with m, s
     * or g are read as numbered markers, ships or gates before any tile lookup, so no tile code
     * may start with those letters.
     */
    private val BEGINNING_POS_INDICATOR = "b"
    private val TARGET_POS_INDICATOR = "t"
    private val STAR_INDICATOR = "x"
    private val VORTEX_INDICATOR = "v"
    private val ENEMY_SHIP_INDICATOR = "s"
    private val GATE_INDICATOR = "g"
    private val MARKER_INDICATOR = "m"

    private fun createTitleTypesMap(): Map<String, TileType> {
        val result = mutableMapOf<String, TileType>()
        result["c1"] = TileType.CONCRETE_A
        result["w8"] = TileType.WALL_TOP
        result["w2"] = TileType.WALL_BOTTOM
        result["w4"] = TileType.WALL_LEFT
        result["w6"] = TileType.WALL_RIGHT
        result["w5"] = TileType.WALL_FULL
        result["w51"] = TileType.WALL_ALL_SIDES
        result["w7"] = TileType.WALL_TOP_LEFT
        result["w9"] = TileType.WALL_TOP_RIGHT
        result["w1"] = TileType.WALL_BOTTOM_LEFT
        result["w3"] = TileType.WALL_BOTTOM_RIGHT
        result["w71"] = TileType.WALL_TOP_LEFT_OUTSIDE
        result["w91"] = TileType.WALL_TOP_RIGHT_OUTSIDE
        result["w11"] = TileType.WALL_BOTTOM_LEFT_OUTSIDE
        result["w31"] = TileType.WALL_BOTTOM_RIGHT_OUTSIDE
        result["w41"] = TileType.WALL_TOP_BOTTOM_START_LEFT
        result["w61"] = TileType.WALL_TOP_BOTTOM_START_RIGHT
        // Both w42 and w62 give WALL_TOP_BOTTOM.
        result["w42"] = TileType.WALL_TOP_BOTTOM
        result["w62"] = TileType.WALL_TOP_BOTTOM
        result["w43"] = TileType.WALL_TOP_BOTTOM_END_LEFT
        result["w63"] = TileType.WALL_TOP_BOTTOM_END_RIGHT
        result["l1"] = TileType.LAWN_A
        result["l2"] = TileType.LAWN_B
        result["l3"] = TileType.LAWN_C
        result["l4"] = TileType.LAWN_D
        result["yd"] = TileType.CURRENT_DOWN
        result["yl"] = TileType.CURRENT_LEFT
        result["yr"] = TileType.CURRENT_RIGHT
        result["yu"] = TileType.CURRENT_UP
        return result
    }

    /**
     * Only SHIP accepts path, speed and maximum rotation, and only GATE accepts sliding speed and
     * the open and closed seconds. Both types accept initial rotation.
     */
    private fun createValidEnemyObjectPropertiesMap(): Map<EnemyType, Set<String>> {
        val result: MutableMap<EnemyType, Set<String>> = mutableMapOf()
        result[EnemyType.SHIP] = setOf(PROPERTY_NAME_PATH, PROPERTY_NAME_SPEED, PROPERTY_NAME_INITIAL_ROTATION, PROPERTY_NAME_MAX_ROTATION_PER_SECOND)
        result[EnemyType.GATE] = setOf(PROPERTY_GATE_SLIDING_SPEED, PROPERTY_NAME_INITIAL_ROTATION, PROPERTY_GATE_SECONDS_OPEN, PROPERTY_GATE_SECONDS_CLOSED)
        return result
    }

    /**
     * Worked example, after the version line: rows "time=60", "w5,b,c1", "w5,t&x,c1" and a final
     * empty line. The property row sets the time. Grid row 0 puts w5, b and c1 at x 0 to 2. Grid
     * row 1 puts the target and a star both at (1,1), because "&" items share a cell. The empty
     * line also counts as a grid row, so levelRow ends at 3 and levelSizeX at 3.
     */
    fun readLevel(levelData: String): Level {
        // Each line is trimmed and loses a pair of surrounding double quotes. removeSurrounding
        // strips them only when both ends have one.
        val linesOfDataUnmodified = levelData.split("\n").map { it.trim().removeSurrounding("\"").trim() }.toMutableList()
        if (linesOfDataUnmodified.isEmpty()) {
            throw LevelDAOException(LevelDAOException.Type.NO_DATA_ROWS, "No data rows")
        }
        // The version line is removed from the list, so row numbers count from the line after it.
        val versionText = linesOfDataUnmodified.removeAt(0).replace(",", "").replace(";", "")
        if (versionText != LEVEL_VERSION_MARK) {
            throw LevelDAOException(LevelDAOException.Type.UNEXPECTED_FILE_VERSION, "Unexpected version or file type. Expected: '$LEVEL_VERSION_MARK', found: '$versionText'")
        }
        // levelSizeX tracks the widest grid row in cells. row counts every line and is used only
        // in error reports, while levelRow counts grid rows and supplies each item's y.
        val readLevelData = ReadLevelData()
        var levelSizeX = 0
        var row = 0
        var levelRow = 0
        linesOfDataUnmodified.forEach {rowText ->
            var insideLineComment: Boolean = rowText.startsWith(LINE_COMMENT_CHAR)
            val firstPropertyIndex = rowText.indexOf(EQUALS_CHAR)
            val firstCommentIndex = rowText.indexOf(LINE_COMMENT_CHAR)
            // A row is a property row when "=" appears before any "#". In such a row every
            // non-empty item must be key=value, or readPropertyKeyAndValue throws.
            val isPropertyRow: Boolean = (firstPropertyIndex >= 0) && ((firstCommentIndex < 0) || (firstPropertyIndex < firstCommentIndex))
            var hasCellWithContent = false
            var column = 0
            var x = 0
            // Lowercasing here makes tile codes, indicators and property names match in lower
            // case, and property values arrive lowercased too.
            rowText.split(',', ';').map { it.trim().lowercase().removePrefix("\"").removeSuffix("\"") }.forEach { cellText: String ->
                val listOfCellItems = cellText.split("&").map { it.trim() }
                var cellItemIndex = 0
                listOfCellItems.forEach {cellItem: String ->
                    val cellData = CellData(cellItem, row, column, cellItemIndex, x,  levelRow)
                    try {
                        if (!insideLineComment) {
                            // A "#" item ends the row: every following item, in this cell and in
                            // later cells, is skipped.
                            if (cellItem.startsWith(LINE_COMMENT_CHAR)) {
                                insideLineComment = true
                            } else if (isPropertyRow) {
                                processProperty(readLevelData, cellItem, cellData)
                            } else { //normal level item
                                processItemInLevel(readLevelData, cellItem, IntVector(x = x, y = levelRow))
                                // x advances only after a cell's last item, which keeps all "&"
                                // items at one position. Empty cells still advance x, since
                                // processTile ignores an empty item.
                                if (cellItemIndex + 1 == listOfCellItems.size) { //was the last cell item of the cell
                                    x++
                                }
                                // This is set even for an empty cell, so a blank line (one empty
                                // cell) also counts as a grid row.
                                hasCellWithContent = true
                            }
                        }
                        levelSizeX = maxOf(x, levelSizeX)

                        column++
                        cellItemIndex++
                    } catch (e: Exception) {
                        // Any failure is wrapped once more with the cell's location, including a
                        // LevelDAOException already thrown below. Callers see
                        // COULD_NOT_PROCESS_CELL with the detailed exception as the cause.
                        throw LevelDAOException(LevelDAOException.Type.COULD_NOT_PROCESS_CELL, "Could not process cell: $cellData: $e", e)
                    }
                }
            }
            if (hasCellWithContent) {
                levelRow ++
            }
            row++
        }
        // These checks run before enemy validation, and they make the !! uses below and in
        // verifyProperties unable to fail.
        if (readLevelData.beginningPos == null) {
            throw LevelDAOException(LevelDAOException.Type.NO_START_POS, "No start pos defined")
        }
        if (readLevelData.targetPos == null) {
            throw LevelDAOException(LevelDAOException.Type.NO_TARGET_POS, "No target pos defined")
        }
        if (readLevelData.givenTimeInSeconds == null) {
            throw LevelDAOException(LevelDAOException.Type.NO_TIME, "Property '$PROPERTY_NAME_TIME' is missing")
        }
        // Height is the grid-row count minus one. In the example above, three counted rows (the
        // final empty line included) give a height of 2.
        val levelSize = IntVector(x = levelSizeX, y = levelRow - 1)
        // Enemy index and coordinate errors are therefore reported before time and wind range
        // errors.
        val enemies = createEnemies(levelSize = levelSize, readLevelData = readLevelData)

        verifyProperties(readLevelData)
        return Level(
            startPos = readLevelData.beginningPos!!,
            targetPos = readLevelData.targetPos!!,
            tiles = readLevelData.tiles,
            starPositions = readLevelData.starPositions,
            vortexPositions = readLevelData.vortexPositions,
            size = levelSize,
            givenTimeInSeconds = readLevelData.givenTimeInSeconds!!,
            showMap = readLevelData.showMap,
            windDirection = readLevelData.windDirection,
            windSpeed = readLevelData.windSpeed,
            playerShipInitialRotation = readLevelData.playerShipInitialRotation,
            enemies = enemies,
        )
    }

    /**
     * A time of 0 passes and only negative values fail. Wind direction must be in [0, 360) and
     * wind speed in [0, 10). Both winds keep 0.0 when never set, which passes.
     */
    private fun verifyProperties(readLevelData: ReadLevelData) {
        if (readLevelData.givenTimeInSeconds!! < 0) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_TIME_VALUE, "The given time in seconds must be > 0")
        }
        if (readLevelData.windDirection < 0 || readLevelData.windDirection >= 360) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_WIND_DIRECTION, "The wind direction must be >= 0 and < 360")
        }
        if (readLevelData.windSpeed < 0 || readLevelData.windSpeed >= 10) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_WIND_SPEED, "The wind speed must be >= 0 and < 10")
        }

    }

    /**
     * Exact indicators are tested before prefixes, and the marker, ship and gate prefixes before
     * tiles. So a bare "s" or "g" fails in readEnemyObjectIndex rather than as an unknown tile.
     */
    private fun processItemInLevel(readLevelData: ReadLevelData, cellItem: String, posInLevel: IntVector) {
        if (cellItem == BEGINNING_POS_INDICATOR) {
            // Start and target may appear only once, while stars and vortices may repeat and may
            // even share a cell.
            if (readLevelData.beginningPos != null) {
                throw LevelDAOException(LevelDAOException.Type.MULTIPLE_BEGINNING_POSITION_MARKERS, "Found multiple beginning pos markers. (pos: $posInLevel)")
            }
            readLevelData.beginningPos = posInLevel
        } else if (cellItem == TARGET_POS_INDICATOR) {
            if (readLevelData.targetPos != null) {
                throw LevelDAOException(LevelDAOException.Type.MULTIPLE_TARGET_POSITION_MARKERS, "Found multiple target pos markers. (pos: $posInLevel)")
            }
            readLevelData.targetPos = posInLevel
        } else if (cellItem == STAR_INDICATOR) {
            readLevelData.starPositions.add(posInLevel)
        } else if (cellItem == VORTEX_INDICATOR) {
            readLevelData.vortexPositions.add(posInLevel)
        } else {
            if (cellItem.startsWith(MARKER_INDICATOR)) {
                // A later marker with the same number replaces the earlier position without error.
                addMarkerPosition(text = cellItem, markerPositions = readLevelData.markerPositions, posInLevel = posInLevel)
            } else {
                if (cellItem.startsWith(ENEMY_SHIP_INDICATOR)) {
                    // Ship and gate numbers are separate keys, so s0 and g0 can coexist. A
                    // repeated s0 replaces the earlier position.
                    readLevelData.enemyPositions[IndexAndType(index = readEnemyObjectIndex(ENEMY_SHIP_INDICATOR, cellItem), type = EnemyType.SHIP)] = posInLevel
                } else if (cellItem.startsWith(GATE_INDICATOR)) {
                    readLevelData.enemyPositions[IndexAndType(index = readEnemyObjectIndex(GATE_INDICATOR, cellItem), type = EnemyType.GATE)] = posInLevel
                } else {
                    processTile(cellItem = cellItem, tiles = readLevelData.tiles, posInLevel = posInLevel)
                }
            }
        }
    }

    private fun processTile(cellItem: String, tiles: MutableMap<IntVector, TileType>, posInLevel: IntVector) {
        val x = posInLevel.x
        val y = posInLevel.y
        // Blank items place nothing. A second tile on one position, as in "c1&w5", is rejected.
        if (cellItem.isNotBlank()) {
            val tileType = TITLE_TYPES[cellItem] ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_PROCESS_CELL, "Unknown tile '$cellItem' at pos $x, $y")
            if (tiles.containsKey(posInLevel)) {
                throw LevelDAOException(LevelDAOException.Type.MULTIPLE_TILES_AT_SINGLE_POSITION, "There are multiple tiles at pos $x, $y  ('$cellItem') ")
            }
            tiles[posInLevel] = tileType
        }
    }

    /**
     * The exact names must be tested before the "s" and "g" prefix checks, because "showmap" also
     * begins with "s" and would otherwise be read as a ship property.
     */
    private fun processProperty(readLevelData: ReadLevelData, cellItem: String, cellData: CellData) {

        val keyValue = readPropertyKeyAndValue(cellItem)
        val key = keyValue.first
        if (key == PROPERTY_NAME_TIME) {
            // The time must be an integer, so "60" passes and "60.5" fails.
            readLevelData.givenTimeInSeconds = keyValue.second.toIntOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_TIME_VALUE, "Could not read time from value '${keyValue.second}'")
        } else if (key == PROPERTY_NAME_SHOW_MAP) {
            // Only true or false is accepted. Any other text fails rather than falling back to the
            // default.
            readLevelData.showMap = toBooleanOrNull(keyValue.second) ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_SHOW_MAP_VALUE, "Could not read show-map from value '${keyValue.second}'")
        } else if (key == PROPERTY_NAME_WIND_DIRECTION) {
            readLevelData.windDirection = keyValue.second.toDoubleOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_WIND_DIRECTION_VALUE, "Could not read wind direction from value '${keyValue.second}'")
        } else if (key == PROPERTY_NAME_WIND_SPEED) {
            readLevelData.windSpeed = keyValue.second.toDoubleOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_WIND_SPEED_VALUE, "Could not read wind speed from value '${keyValue.second}'")
        } else if (key == PROPERTY_NAME_PLAYER_SHIP_ROTATION) {
            readLevelData.playerShipInitialRotation = keyValue.second.toDoubleOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_PLAYER_SHIP_INITIAL_ROTATION_VALUE, "Could not read player ship initial rotation from value '${keyValue.second}'")
        } else if (key == "") { //empty cell
            //nothing to do
        } else if (keyValue.first.startsWith(ENEMY_SHIP_INDICATOR)) {
            readEnemyObjectProperty(cellData, readLevelData, EnemyType.SHIP)
        } else if (keyValue.first.startsWith(GATE_INDICATOR)) {
            readEnemyObjectProperty(cellData, readLevelData, EnemyType.GATE)
        } else {
            throw LevelDAOException(LevelDAOException.Type.UNKNOWN_PROPERTY, "Unknown property: '${keyValue.first}'")
        }
    }

    private fun toBooleanOrNull(text: String): Boolean? {
        return when (text.lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /**
     * Reads the number after "m", so "m12" gives 12. "m" or "mx" fail with WRONG_MARKER_FORMAT.
     */
    private fun readMarkerIndex(text: String): Int {
        val indexString = text.substring(startIndex = MARKER_INDICATOR.length)
        try {
            return indexString.toInt()
        } catch (e: Exception) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_MARKER_FORMAT, "Cannot read number from text $indexString")
        }
    }

    private fun addMarkerPosition(text: String, markerPositions: MutableMap<Int, IntVector>, posInLevel: IntVector) {
        val index = readMarkerIndex(text)
        markerPositions[index] = posInLevel
    }

    /**
     * Builds one Enemy per recorded position, in the map's insertion order. That is the grid scan
     * order, not index order. Each field takes the file's value for that index and type, or the
     * fixed default. Gates get an empty path.
     */
    private fun createEnemies(levelSize: IntVector, readLevelData: ReadLevelData): List<Enemy> {
        val result  = mutableListOf<Enemy>()
        // Runs for every EnemyType before the coordinate check, so index errors are reported
        // first.
        EnemyType.values().forEach {enemyType ->
            verifyEnemyIndices(readLevelData, enemyType)
        }
        verifyEnemyCoordinatesInLevel(enemyShipPositions = readLevelData.enemyPositions, enemyShipPaths = readLevelData.enemyShipPaths, levelSize = levelSize)

        for ((indexAndType, pos) in readLevelData.enemyPositions) {
            val enemy = Enemy(
                type = indexAndType.type,
                startPos = pos,
                speed = readLevelData.enemyShipSpeed[indexAndType] ?: DEFAULT_ENEMY_SHIP_SPEED,
                initialRotation = readLevelData.enemyObjectInitialRotation[indexAndType] ?: DEFAULT_ENEMY_SHIP_INITIAL_ROTATION,
                maximumRotationPerSecond = readLevelData.enemyShipMaxRotationPerSecond[indexAndType] ?: DEFAULT_ENEMY_SHIP_MAX_ROTATION_PER_SECOND,
                gateSlidingSpeed = readLevelData.gateSlidingSpeed[indexAndType] ?: DEFAULT_GATE_SLIDING_SPEED,
                gateSecondsOpen = readLevelData.gateSecondsOpen[indexAndType] ?: DEFAULT_GATE_SECONDS_OPEN,
                gateSecondsClosed = readLevelData.gateSecondsClosed[indexAndType] ?: DEFAULT_GATE_SECONDS_CLOSED,
                path = readLevelData.enemyShipPaths[indexAndType] ?: emptyList()
            )
            result.add(enemy)
        }
        return result
    }

    /**
     * Every start position and every path point must lie inside the level size computed by
     * readLevel.
     */
    private fun verifyEnemyCoordinatesInLevel(
        enemyShipPositions: Map<IndexAndType, IntVector>,
        enemyShipPaths: Map<IndexAndType, List<IntVector>>,
        levelSize: IntVector
    ) {
        enemyShipPositions.forEach { (indexAndType, pos)->
            if (!inLevel(pos, levelSize = levelSize)) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIPS_POS_NOT_IN_LEVEL, "Enemy ship with index $indexAndType has pos $pos which is not in level (size: $levelSize)")
            }
        }
        enemyShipPaths.forEach { (indexAndType, list) ->
            list.forEach { pos: IntVector ->
                if (!inLevel(pos, levelSize = levelSize)) {
                    throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIPS_POS_NOT_IN_LEVEL, "Enemy ship with index $indexAndType has path item $pos which is not in level (size: $levelSize)")
                }
            }
        }
    }

    /**
     * The bounds are half-open: with size (3, 2), (2, 1) is inside, while (3, 1) and (0, 2) are
     * not.
     */
    private fun inLevel(vector: IntVector, levelSize: IntVector): Boolean {
        return (vector.x >= 0) && (vector.y >= 0) && (vector.x < levelSize.x) && (vector.y < levelSize.y)
    }

    /**
     * Rules for one type: position indices run 0..n with no gap, every ship index needs a path,
     * and property indices fall within the position range. No ship path may have an index above
     * the last ship position. Example: positions s0 and s2 fail on the missing index 1. Positions
     * s0 and s1 with paths for s0..s2 fail because 2 > 1.
     */
    private fun verifyEnemyIndices(readLevelData: ReadLevelData, enemyType: EnemyType) {
        val positionsOfThisType = readLevelData.enemyPositions.filter { it.key.type == enemyType }
        // With no positions of this type, a path is an error. Other properties for the type are
        // not range-checked, and they have no effect because enemies are built only from
        // positions.
        if (positionsOfThisType.isEmpty()) {
            val pathsOfThisType = readLevelData.enemyShipPaths.filter { it.key.type == enemyType }
            if (pathsOfThisType.isNotEmpty()) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIPS_PATHS_DEFINED_BUT_NO_POSITONS_DEFINED)
            }
            return
        }
        val firstShipIndex = positionsOfThisType.keys.map { it.index }.sorted().first()
        val lastShipPositionIndex = positionsOfThisType.keys.map { it.index }.sorted().last()
        // Property ranges are checked before the zero-start rule, so an out-of-range property
        // index is reported even when the first index is also wrong.
        verifyShipPropertyIndices(readLevelData = readLevelData, firstShipIndex = firstShipIndex, lastShipIndex = lastShipPositionIndex, enemyType = enemyType)
        if (firstShipIndex != 0) {
            throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIPS_FIRST_INDEX_MUST_BE_ZERO)
        }
        if (firstShipIndex <= lastShipPositionIndex) {
            var scannedIndex = firstShipIndex
            do {
                val indexAndType = IndexAndType(index = scannedIndex, type = enemyType)
                if (!positionsOfThisType.containsKey(indexAndType)) {
                    throw LevelDAOException(LevelDAOException.Type.MISSING_ENEMY_SHIP_POSITION_INDEX, "Last index is $lastShipPositionIndex but did not find index $scannedIndex")
                }
                if (enemyType == EnemyType.SHIP) {
                    if (!readLevelData.enemyShipPaths.containsKey(indexAndType)) {
                        throw LevelDAOException(LevelDAOException.Type.MISSING_ENEMY_SHIP_PATH_INDEX, "There is a ship position for index $scannedIndex but no path")
                    }
                }
                if (scannedIndex == lastShipPositionIndex) {
                    break
                }
                scannedIndex++
            } while (true)
        }
        // Paths are accepted only for ships, so every path key here is a ship key. -1 means there
        // is no path index to compare.
        val lastShipPathIndex = if (enemyType == EnemyType.SHIP) {
            if (readLevelData.enemyShipPaths.keys.isEmpty()) {
                -1
            } else {
                readLevelData.enemyShipPaths.keys.map { it.index }.sorted().last()
            }
        } else -1
        if (lastShipPathIndex > lastShipPositionIndex) {
            throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIPS_MORE_PATHS_THAN_POSITIONS, "There is a enemy ship with path index $lastShipPathIndex, but there is no corresponding enemy ship position")
        }
    }

    /**
     * Each of the six property maps is filtered to this type, and every index found must lie in
     * first..last. For example, with ships 0..1, "s3.speed=5" fails.
     */
    private fun verifyShipPropertyIndices(readLevelData: ReadLevelData, firstShipIndex: Int, lastShipIndex: Int, enemyType: EnemyType) {
        readLevelData.enemyShipSpeed.keys.filter { it.type == enemyType }.map { it.index }.forEach { propertyShipIndex: Int ->
            if ((firstShipIndex > propertyShipIndex) || (lastShipIndex < propertyShipIndex)) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIP_PROPERTY_SPEED_INDEX_OUT_OF_RANGE, "Defined speed for ship with index $propertyShipIndex, but the range of ship indices is $firstShipIndex..$lastShipIndex")
            }
        }
        readLevelData.enemyObjectInitialRotation.keys.filter { it.type == enemyType }.map { it.index }.forEach { propertyShipIndex: Int ->
            if ((firstShipIndex > propertyShipIndex) || (lastShipIndex < propertyShipIndex)) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIP_PROPERTY_INITIAL_ROTATION_INDEX_OUT_OF_RANGE, "Defined initial rotation for ship with index $propertyShipIndex, but the range of ship indices is $firstShipIndex..$lastShipIndex")
            }
        }
        readLevelData.enemyShipMaxRotationPerSecond.keys.filter { it.type == enemyType }.map { it.index }.forEach { propertyShipIndex: Int ->
            if ((firstShipIndex > propertyShipIndex) || (lastShipIndex < propertyShipIndex)) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIP_PROPERTY_MAX_ROTATION_PER_SECOND_INDEX_OUT_OF_RANGE, "Defined maximum rotation per second for ship with index $propertyShipIndex, but the range of ship indices is $firstShipIndex..$lastShipIndex")
            }
        }
        readLevelData.gateSlidingSpeed.keys.filter { it.type == enemyType }.map { it.index }.forEach { propertyShipIndex: Int ->
            if ((firstShipIndex > propertyShipIndex) || (lastShipIndex < propertyShipIndex)) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIP_PROPERTY_GATE_SLIDING_SPEED_INDEX_OUT_OF_RANGE, "Defined sliding speed for object with index $propertyShipIndex, but the range of ship indices is $firstShipIndex..$lastShipIndex")
            }
        }
        readLevelData.gateSecondsOpen.keys.filter { it.type == enemyType }.map { it.index }.forEach { propertyShipIndex: Int ->
            if ((firstShipIndex > propertyShipIndex) || (lastShipIndex < propertyShipIndex)) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIP_PROPERTY_GATE_SECONDS_OPEN_INDEX_OUT_OF_RANGE, "Defined gate seconds open for object with index $propertyShipIndex, but the range of ship indices is $firstShipIndex..$lastShipIndex")
            }
        }
        readLevelData.gateSecondsClosed.keys.filter { it.type == enemyType }.map { it.index }.forEach { propertyShipIndex: Int ->
            if ((firstShipIndex > propertyShipIndex) || (lastShipIndex < propertyShipIndex)) {
                throw LevelDAOException(LevelDAOException.Type.ENEMY_SHIP_PROPERTY_GATE_SECONDS_CLOSED_INDEX_OUT_OF_RANGE, "Defined gate seconds closed for object with index $propertyShipIndex, but the range of ship indices is $firstShipIndex..$lastShipIndex")
            }
        }


    }

    /**
     * Drops as many leading characters as the indicator has and parses the rest, so ("s", "s3")
     * gives 3. "s", "sx" and "s1.5" fail.
     */
    private fun readEnemyObjectIndex(indicator: String, text: String): Int {
        val indexAsString = text.substring(indicator.length)
        return indexAsString.toIntOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_ENEMY_SHIP_INDEX, "Could not read enemy ship index from cell '$text'")
    }

    /**
     * Parses "<letter><index>.<name>=<value>", such as "g1.gatesecondsopen=3", using the first "."
     * and the first "=". Gate indices are read with the ship indicator's length as well, which
     * relies on both indicators being one character long. The name must be allowed for the type
     * before anything is stored. Repeating a property for the same object replaces the earlier
     * value.
     */
    private fun readEnemyObjectProperty(cellData: CellData, readLevelData: ReadLevelData, enemyType: EnemyType) {
        val whole = cellData.text
        val propertyIndicatorIndex = whole.indexOf(PROPERTY_INDICATOR)
        val equalsIndex = whole.indexOf(EQUALS_CHAR)

        if (propertyIndicatorIndex < 0) {
            throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_ENEMY_OBJECT_PROPERTY_PROPERTY_INDICATOR_MISSING, "Could not read property from cell $cellData: could not find property indicator '$PROPERTY_INDICATOR'")
        }
        if (equalsIndex < 0) {
            throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_ENEMY_OBJECT_PROPERTY_EQUALS_MISSING, "Could not read property from cell $cellData: could not find equals indicator '$EQUALS_CHAR'")
        }

        val indexString: String  = whole.slice(0..<propertyIndicatorIndex)
        val index = readEnemyObjectIndex(ENEMY_SHIP_INDICATOR, indexString)
        val name = whole.slice(propertyIndicatorIndex + 1..<equalsIndex).trim()
        val value = whole.substring(equalsIndex + 1).trim()
        if (!VALID_ENEMY_OBJECT_PROPERTIES[enemyType]!!.contains(name)) {
            throw LevelDAOException(LevelDAOException.Type.PROPERTY_NOT_POSSIBLE_FOR_ENEMY_TYPE, "The property '$name' may not be set for object with type $enemyType")
        }

        val indexAndType = IndexAndType(index = index, type = enemyType)
        if (name == PROPERTY_NAME_PATH) {
            // The path is resolved at once, so each marker it names must appear in a grid row
            // above this property row, or readPositionOfMarker throws.
            readLevelData.enemyShipPaths[indexAndType] = readPath(value, readLevelData.markerPositions)
        } else if (name == PROPERTY_NAME_SPEED) {
            readLevelData.enemyShipSpeed[indexAndType] = readSpeed(value)
        } else if (name == PROPERTY_NAME_INITIAL_ROTATION) {
            readLevelData.enemyObjectInitialRotation[indexAndType] = readRotation(value)
        } else if (name == PROPERTY_NAME_MAX_ROTATION_PER_SECOND) {
            // Maximum rotation per second reuses the rotation range, so it must be at least 0 and
            // below 360.
            readLevelData.enemyShipMaxRotationPerSecond[indexAndType] = readRotation(value)
        } else if (name == PROPERTY_GATE_SLIDING_SPEED) {
            readLevelData.gateSlidingSpeed[indexAndType] = readSpeed(value)
        } else if (name == PROPERTY_GATE_SECONDS_CLOSED) {
            // Open and closed seconds allow 0 to 100 inclusive, unlike speeds and rotations, which
            // exclude their upper bound.
            readLevelData.gateSecondsClosed[indexAndType] = readDoubleValue(value, min = 0.0, max = 100.0)
        } else if (name == PROPERTY_GATE_SECONDS_OPEN) {
            readLevelData.gateSecondsOpen[indexAndType] = readDoubleValue(value, min = 0.0, max = 100.0)
        } else {
            throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_ENEMY_OBJECT_PROPERTY_UNKNOWN_PROPERTY, "Could not read property from cell $cellData: unknown property '$name'")
        }
    }

    /**
     * "359.9" passes, while "360" and "-1" fail.
     */
    private fun readRotation(valueText: String): Double {
        val result = valueText.toDoubleOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_ENEMY_ROTATION, "Could not read enemy rotation from value '$valueText'")
        if (result < 0) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_ENEMY_SHIP_ROTATION, "Ship rotation needs to be >= 0")
        }
        if (result >= 360) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_ENEMY_SHIP_ROTATION, "Ship rotation needs to be < 360")
        }
        return result
    }

    /**
     * Accepts values from 1 up to but not including 100, so "1" passes while "0.5" and "100" fail.
     */
    private fun readSpeed(valueText: String): Double {
        val result = valueText.toDoubleOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_ENEMY_OBJECT_SPEED, "Could not read enemy speed from value '$valueText'")
        if (result < 1) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_ENEMY_OBJECT_SPEED, "Speed needs to be >= 1")
        }
        if (result >= 100) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_ENEMY_OBJECT_SPEED, "Speed needs to be < 100")
        }
        return result
    }

    /**
     * Both limits are inclusive, so a value equal to min or max passes.
     */
    private fun readDoubleValue(valueText: String, min: Double, max: Double): Double {
        val result = valueText.toDoubleOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_DOUBLE_VALUE, "Could not double value from text '$valueText'")
        if (result < min) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_DOUBLE_VALUE, "Value needs to be >= $min")
        }
        if (result > max) {
            throw LevelDAOException(LevelDAOException.Type.WRONG_DOUBLE_VALUE, "Value needs to be <= $max")
        }
        return result
    }


    /**
     * Splits on "-", so "(1|2)-m0-(3|2)" gives (1,2), marker 0's position and then (3,2). Because
     * "-" separates points, a negative number inside a coordinate splits it and fails the
     * parenthesis check.
     */
    private fun readPath(text: String, markerPositions: Map<Int, IntVector>): List<IntVector> {
        val result = mutableListOf<IntVector>()
        text.split('-').map { it.trim() }.forEach {
            if (it.startsWith(MARKER_INDICATOR)) {
                result.add(readPositionOfMarker(text = it, markerPositions = markerPositions))
            } else {
                result.add(readCoordinate(it))
            }
        }
        return result
    }

    /**
     * Only markers already read from earlier grid rows are found here.
     */
    private fun readPositionOfMarker(text: String, markerPositions: Map<Int, IntVector>): IntVector {
        val index = readMarkerIndex(text)

        if (!markerPositions.containsKey(index)) {
            throw LevelDAOException(LevelDAOException.Type.UNDEFINED_MARKER_POSITION, "there is no marker position with index $index")
        }
        return markerPositions[index]!!
    }

    /**
     * Expects "(x|y)" with integers. "(4|7)" takes "4" from between "(" and "|", and "7" from
     * after "|" up to the closing ")". Every failure, its own typed ones included, is rewrapped as
     * COULD_NOT_READ_COORDINATE with the specific error as the cause.
     */
    private fun readCoordinate(text: String): IntVector {
        try {
            if (!text.startsWith("(")) {
                throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_COORDINATE_WRONG_START, "text did not start with '('")
            }
            if (!text.endsWith(")")) {
                throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_COORDINATE_WRONG_END, "text did not end with ')'")
            }
            val separatorIndex = text.indexOf(COORDINATOR_SEPARATOR)
            if (separatorIndex < 0) {
                throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_COORDINATE_MISSING_SEPARATOR, "did not find '$COORDINATOR_SEPARATOR'")
            }
            val x = text.slice(1..<separatorIndex)
            val y = text.slice(separatorIndex + 1..<text.length - 1)
            val xAsInt = x.toIntOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_COORDINATE_CANNOT_READ_FIRST_VALUE, "Could not read int value from text '$x'")
            val yAsInt = y.toIntOrNull() ?: throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_COORDINATE_CANNOT_READ_SECOND_VALUE, "Could not read int value from text '$y'")

            return IntVector(x = xAsInt, y = yAsInt)
        } catch (e: Exception) {
            throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_COORDINATE, "Could not read coordinate from text '$text'", e)
        }
    }

    /**
     * Splits at the first "=", trims both sides and lowercases the key, so " Time = 60 " gives
     * ("time", "60"). Any later "=" stays in the value. Empty text gives two empty strings, and
     * text without "=" throws.
     */
    protected fun readPropertyKeyAndValue(text: String): Pair<String, String> {
        if (text.isEmpty()) {
            return Pair("", "")
        }
        val indexOfEquals = text.indexOf(EQUALS_CHAR)
        if (indexOfEquals < 0) {
            throw LevelDAOException(LevelDAOException.Type.COULD_NOT_READ_PROPERTY_KEY_AND_VALUE, "Could not read key and value from cell text '$text'")
        }
        val key = text.slice(0..<indexOfEquals).trim().lowercase()
        val value = text.slice(indexOfEquals + 1..<text.length).trim()
        return Pair(key, value)
    }

    private data class CellData(val text: String, val row: Int, val column: Int, val cellItemIndex:Int, val x: Int, val y: Int)

    private fun log(message: String) {
        val logLine = "LevelDAO>$message"
        println(logLine)
    }

    private fun readLevelDataFromExternalStorage(): String? {
        return platform.getStringOrNull(
            Platform.StorageType.EXTERNAL,
            ShipNavConstants.EXTERNAL_LEVEL_FILE_PATH
        )
    }

    /**
     * A non-negative index reads that raw level resource. A negative index reads the external
     * level file and shows a dialog when it is absent. Either way a null result falls back to raw
     * level 0, and the !! throws if that one is missing too.
     */
    fun readLevel(levelIndex: Int): Level {
        val levelData: String?
        if (levelIndex >= 0) {
            levelData = platform.getRawResourceAsString(Types.RawResource.LEVEL, levelIndex)
        } else {
            levelData = readLevelDataFromExternalStorage()
            if (levelData == null) {
                platform.showMessageDialog("No level data", "File not found: '${ShipNavConstants.EXTERNAL_LEVEL_FILE_PATH}'")
            }
        }
        return readLevel(levelData ?: platform.getRawResourceAsString(Types.RawResource.LEVEL, 0)!!)
    }

    /**
     * Key for all per-enemy data. The type keeps ship 0 and gate 0 apart.
     */
    data class IndexAndType(val index: Int, val type: EnemyType)

    /**
     * Mutable accumulator filled during one scan. The time starts as null and is required.
     * Rotation and both winds default to 0.0, and showMap to true. Start and target stay null
     * until found and are checked at the end.
     */
    data class ReadLevelData(

        var givenTimeInSeconds: Int? = null,
        var playerShipInitialRotation: Double = 0.0,
        var windDirection: Double = 0.0,
        var windSpeed: Double = 0.0,
        var showMap: Boolean = true,

        val markerPositions: MutableMap<Int, IntVector> = mutableMapOf(),
        val starPositions: MutableList<IntVector> = mutableListOf(),
        val vortexPositions: MutableList<IntVector> = mutableListOf(),
        val enemyPositions: MutableMap<IndexAndType, IntVector> = mutableMapOf(),
        val enemyShipPaths: MutableMap<IndexAndType, List<IntVector>> = mutableMapOf(),
        val enemyShipSpeed: MutableMap<IndexAndType, Double> = mutableMapOf(),
        val gateSlidingSpeed: MutableMap<IndexAndType, Double> = mutableMapOf(),
        val gateSecondsOpen: MutableMap<IndexAndType, Double> = mutableMapOf(),
        val gateSecondsClosed: MutableMap<IndexAndType, Double> = mutableMapOf(),
        val enemyObjectInitialRotation: MutableMap<IndexAndType, Double> = mutableMapOf(),
        val enemyShipMaxRotationPerSecond: MutableMap<IndexAndType, Double> = mutableMapOf(),
        val tiles: MutableMap<IntVector, TileType> = mutableMapOf(),

        var beginningPos: IntVector? = null,
        var targetPos: IntVector? = null,
    )

}
