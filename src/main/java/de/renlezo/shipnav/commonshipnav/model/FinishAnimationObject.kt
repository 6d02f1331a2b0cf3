/*
 * Pairs a game object with a mutable remaining-seconds countdown.
 */
package de.renlezo.shipnav.commonshipnav.model

import de.renlezo.shipnav.commongame.model.GameObject

data class FinishAnimationObject(
    var remainingSeconds: Double,
    val gameObject: GameObject)
