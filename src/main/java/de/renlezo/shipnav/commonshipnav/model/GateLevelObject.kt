/*
 * Gate record: fixed closed and opened positions, a changing state and countdown, open and closed
 * durations, and sliding speed.
 */
package de.renlezo.shipnav.commonshipnav.model

import de.renlezo.shipnav.commongame.model.GameVector

data class GateLevelObject(
    val closedPos: GameVector,
    val openedPos: GameVector,
    var state: GateState,
    var secondUntilStateChange: Double,
    val secondsGateOpen: Double,
    val secondsGateClosed: Double,
    val gateSlidingSpeed: Double
)
