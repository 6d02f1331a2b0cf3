/*
 * Holds user settings: current level, input mode and flags, three of them nullable Booleans
 * defaulting to false.
 */
package de.renlezo.shipnav.commonshipnav.model

data class Settings(
    val currentLevel: Int,
    val inputMode: InputMode,
    val readImagesFromExternalDir: Boolean = false,
    val levelPackCodeProvided: Boolean? = false,
    val devModeCodeProvided: Boolean? = false,
    val showLevelNames: Boolean? = false
)
