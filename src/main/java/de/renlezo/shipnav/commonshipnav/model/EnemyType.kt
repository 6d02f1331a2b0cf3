/*
 * Distinguishes the two enemy kinds used by Enemy and EnemyGameObject.
 */
package de.renlezo.shipnav.commonshipnav.model

enum class EnemyType {
    SHIP,
    GATE
}
