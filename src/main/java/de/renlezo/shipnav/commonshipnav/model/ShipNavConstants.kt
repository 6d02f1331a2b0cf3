package de.renlezo.shipnav.commonshipnav.model

import de.renlezo.shipnav.commongame.model.GameVector

/**
 * Some global constats for ShipNav
 */
object ShipNavConstants {

    /**
     * The first level is the tutorial.
     */
    val TUTORIAL_LEVEL_INDEX = 0

    /**
     * Width 6, height 12, as GameVector takes x first.
     */
    val PLAYER_SHIP_SIZE = GameVector(6, 12)
    val ENENY_SHIP_SIZE = GameVector(6, 12)

    /**
     * consider the target as reached if it is closer than this value
     */
    val DISTANCE_TO_CONSIDER_TARGET_REACHED = 4.5

    /**
     * consider the next point on the path as reached if it is closer than this value.
     */
    val DISTANCE_TO_CONSIDER_PATH_POINT_REACHED = 1.0

    /**
     * Relative path.
     */
    val CURRENT_STATE_FILE_PATH = "states/currentState.json"

    val EXTERNAL_LEVEL_FILE_PATH = "level.csv"

    val CURRENT_MOVE_FACTOR = 13.0

    val WIND_MOVE_FACTOR = 0.3

    /**
     * Given in whole seconds, not milliseconds.
     */
    val BLINKING_TIME_FOR_WIND_INFO_IN_SECONDS = 7

    val E_MAIL_ADDRESS = "contact@navgame.example"

    //code to enable dev mode
    val CODE_DEV_MODE = "dasmh1kdhtt"
    val CODE_UNLOCK_LEVELS = "dwmsi1hdas"



}
