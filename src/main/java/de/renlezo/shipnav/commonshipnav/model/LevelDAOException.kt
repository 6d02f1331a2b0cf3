/*
 * Reports a failure as a Type code plus a message, and keeps the Type codes found at the bottom of
 * a chain of wrapped causes. The single-type constructor records its own type as the only root.
 * The wrapping constructor copies the roots of a wrapped LevelDAOException instead, so a chain
 * passes its innermost types outward. toString reports type, message, roots and the standard
 * exception text.
 */
package de.renlezo.shipnav.commonshipnav.model

class LevelDAOException : Exception {
    /**
     * Root types of the chain; empty when the wrapping constructor receives a cause that is not a
     * LevelDAOException.
     */
    var rootTypes = ArrayList<Type>()
        private set
    /**
     * Nullable only for the declaration; both constructors assign it.
     */
    var type: Type? = null
        private set

    /**
     * The message defaults to the type's name: Type.NO_TIME gives the message "NO_TIME".
     */
    constructor(type: Type, message: String = type.name) : super(message) {
        this.type = type
        this.rootTypes.add(type)
    }

    /**
     * The own type is not added to rootTypes here; only the roots of the cause are carried over.
     */
    constructor(type: Type, message: String, t: Throwable) : super(message, t) {
        this.type = type
        // Example: wrapping a NO_TIME exception in a COULD_NOT_PROCESS_CELL one gives type
        // COULD_NOT_PROCESS_CELL and rootTypes [NO_TIME].
        if (t is LevelDAOException) {
            this.rootTypes.addAll(t.rootTypes)
        }
    }

    /**
     * super.toString() adds the class name and the message again at the end.
     */
    override fun toString(): String {
        return "LevelDAOException(type:$type, message:$message, " +
                "rootTypes:${rootTypes.joinToString()}, full text: ${super.toString()})"
    }

    enum class Type {
        COULD_NOT_PROCESS_CELL,
        NO_DATA_ROWS,
        UNEXPECTED_FILE_VERSION,
        COULD_NOT_READ_TIME_VALUE,
        COULD_NOT_READ_SHOW_MAP_VALUE,
        COULD_NOT_READ_WIND_DIRECTION_VALUE,
        COULD_NOT_READ_WIND_SPEED_VALUE,
        COULD_NOT_PLAYER_SHIP_INITIAL_ROTATION_VALUE,
        UNKNOWN_PROPERTY,
        MULTIPLE_TARGET_POSITION_MARKERS,
        MULTIPLE_BEGINNING_POSITION_MARKERS,
        NO_START_POS,
        NO_TARGET_POS,
        NO_TIME,
        COULD_NOT_READ_ENEMY_SHIP_INDEX,
        COULD_NOT_READ_ENEMY_OBJECT_PROPERTY_PROPERTY_INDICATOR_MISSING,
        COULD_NOT_READ_ENEMY_OBJECT_PROPERTY_EQUALS_MISSING,
        COULD_NOT_READ_ENEMY_OBJECT_PROPERTY_UNKNOWN_PROPERTY,
        COULD_NOT_READ_COORDINATE_WRONG_START,
        COULD_NOT_READ_COORDINATE,
        COULD_NOT_READ_COORDINATE_CANNOT_READ_FIRST_VALUE,
        COULD_NOT_READ_COORDINATE_CANNOT_READ_SECOND_VALUE,
        COULD_NOT_READ_COORDINATE_MISSING_SEPARATOR,
        COULD_NOT_READ_COORDINATE_WRONG_END,
        COULD_NOT_READ_PROPERTY_KEY_AND_VALUE,
        ENEMY_SHIPS_FIRST_INDEX_MUST_BE_ZERO,
        MISSING_ENEMY_SHIP_POSITION_INDEX,
        MISSING_ENEMY_SHIP_PATH_INDEX,
        ENEMY_SHIPS_MORE_PATHS_THAN_POSITIONS,
        ENEMY_SHIPS_POS_NOT_IN_LEVEL,
        ENEMY_SHIPS_PATHS_DEFINED_BUT_NO_POSITONS_DEFINED,
        WRONG_MARKER_FORMAT,
        UNDEFINED_MARKER_POSITION,
        MULTIPLE_TILES_AT_SINGLE_POSITION,
        COULD_NOT_READ_ENEMY_OBJECT_SPEED,
        WRONG_ENEMY_OBJECT_SPEED,
        COULD_NOT_READ_ENEMY_ROTATION,
        WRONG_ENEMY_SHIP_ROTATION,
        ENEMY_SHIP_PROPERTY_SPEED_INDEX_OUT_OF_RANGE,
        ENEMY_SHIP_PROPERTY_INITIAL_ROTATION_INDEX_OUT_OF_RANGE,
        ENEMY_SHIP_PROPERTY_MAX_ROTATION_PER_SECOND_INDEX_OUT_OF_RANGE,
        PROPERTY_NOT_POSSIBLE_FOR_ENEMY_TYPE,
        COULD_NOT_READ_DOUBLE_VALUE,
        WRONG_DOUBLE_VALUE,
        ENEMY_SHIP_PROPERTY_GATE_SLIDING_SPEED_INDEX_OUT_OF_RANGE,
        ENEMY_SHIP_PROPERTY_GATE_SECONDS_OPEN_INDEX_OUT_OF_RANGE,
        ENEMY_SHIP_PROPERTY_GATE_SECONDS_CLOSED_INDEX_OUT_OF_RANGE,
        WRONG_TIME_VALUE,
        WRONG_WIND_DIRECTION,
        WRONG_WIND_SPEED
    }
}
