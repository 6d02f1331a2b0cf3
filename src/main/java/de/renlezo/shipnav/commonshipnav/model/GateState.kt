/*
 * Lists the four phases a GateLevelObject's state field can hold.
 */
package de.renlezo.shipnav.commonshipnav.model

enum class GateState {
    OPENING,
    CLOSING,
    OPEN,
    CLOSED
}
