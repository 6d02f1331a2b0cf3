/*
 * Pairs an enemy kind with its game object and optional gate details.
 */
package de.renlezo.shipnav.commonshipnav.model

import de.renlezo.shipnav.commongame.model.GameObject

data class EnemyGameObject (
    val enemyType: EnemyType,
    val gameObject: GameObject,
    val gateDetails: GateLevelObject?//only for gates
)
