/*
 * Returns a fixed text literal from getText and holds no state.
 */
package de.renlezo.shipnav.commonshipnav.base

class KTTest1Class {
    fun getText():String {
        return "kt :-) 4"
    }
}
