package de.renlezo.shipnav.commonshipnav.dao

/**
 * A const val is inlined at compile time, so code using it must be recompiled after a change.
 */
const val LEVEL_VERSION_MARK = "SNL-v1"
