/*
 * Mutable integer x/y pair used for enemy start points and paths.
 */
package de.renlezo.shipnav.commonshipnav.model

data class IntVector(
    var x: Int,
    var y: Int)
