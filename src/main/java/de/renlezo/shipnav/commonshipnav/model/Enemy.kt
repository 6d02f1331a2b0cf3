/*
 * Holds one enemy's setup: its kind, integer start point and path, speed and rotation values, and
 * gate timings.
 */
package de.renlezo.shipnav.commonshipnav.model

data class Enemy(
    val type: EnemyType,
    val startPos: IntVector,
    val speed: Double,
    val initialRotation: Double,
    val maximumRotationPerSecond: Double,
    val gateSlidingSpeed: Double,
    val gateSecondsOpen: Double,
    val gateSecondsClosed: Double,
    val path: List<IntVector>
)
