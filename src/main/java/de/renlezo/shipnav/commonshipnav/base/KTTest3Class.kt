/*
 * getText returns a fixed short text literal and does nothing else.
 */
package de.renlezo.shipnav.commonshipnav.base

class KTTest3Class {
    fun getText():String {
        return "kt2"
    }
}
