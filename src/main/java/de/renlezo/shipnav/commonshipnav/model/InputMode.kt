/*
 * Two input modes, distinguishing single-pointer from multi-pointer handling.
 */
package de.renlezo.shipnav.commonshipnav.model

enum class InputMode {
    SINGLE_POINTER,
    MULTI_POINTER
}
