/*
 * Stores one Settings object as a file in internal storage and wraps each field in a getter and a
 * setter. Nothing is cached: every getter reads the file again. Every setter reads the current
 * settings, or defaults when none come back, copies them with one field changed and writes the
 * whole object back. Defaults are not stored until some setter runs.
 */
package de.renlezo.shipnav.commonshipnav.dao

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commonshipnav.model.InputMode
import de.renlezo.shipnav.commonshipnav.model.Settings

class SettingsDAO(private val platform: Platform) {
    private val SETTINGS_FILE_PATH = "settings.json"
    private val logger = platform.getLogger()

    /**
     * Gets the Settings runtime class from a throwaway instance, to hand to the platform's typed
     * object reader. The cast is unchecked.
     */
    fun getSettingsClass(): Class<Settings> {
        val exampleInstance = Settings(0, InputMode.MULTI_POINTER)
        @Suppress("UNCHECKED_CAST")
        return exampleInstance::class.java as Class<Settings>
    }

    fun readSettingsOrDefault(): Settings {
        // When the platform returns null here, default settings are built and returned instead.
        val result = (platform.readObjectOrNull(Platform.StorageType.INTERNAL, SETTINGS_FILE_PATH, getSettingsClass()))
        logger.debug("readSettingsOrDefault: setings or null = " + result)
        if (result != null) {
            return result
        } else {
            val result = createDefaultSettings()
            logger.debug("readSettingsOrDefault: using default settings = " + result)

            return result
        }
    }

    private fun createDefaultSettings(): Settings {
        // Uses level 0, the platform's default input mode and two false values. Constructor
        // parameters not passed keep the defaults declared in Settings.
        return Settings(0, platform.getDefaultInputMode(), false, false)
    }

    fun writeSettings(settings: Settings) {
        platform.writeObject(Platform.StorageType.INTERNAL, SETTINGS_FILE_PATH, settings)
    }

    fun getCurrentLevel(): Int {
        val settings = this.readSettingsOrDefault()
        return settings.currentLevel
    }

    /**
     * A read-modify-write: the other fields keep their stored values, or the defaults if nothing
     * was stored.
     */
    fun setCurrentLevel(level: Int) {
        val settings = this.readSettingsOrDefault()

        writeSettings(settings.copy(currentLevel = level))
    }

    fun getInputMode(): InputMode {
        logger.debug("getInputMode")
        val settings = this.readSettingsOrDefault()
        val result = settings.inputMode
        logger.debug("getInputMode. resut = " + result)

        return result
    }

    fun setInputMode(inputMode: InputMode) {
        val settings = this.readSettingsOrDefault()

        writeSettings(settings.copy(inputMode = inputMode))
    }

    fun getReadImagesFromExternalDir(): Boolean {
        val settings = this.readSettingsOrDefault()
        return settings.readImagesFromExternalDir

    }

    fun isLevelPackCodeProvided():Boolean {
        val settings = this.readSettingsOrDefault()
        // The stored value may be null, and null counts as false. The other nullable flags below
        // are treated the same way.
        return settings.levelPackCodeProvided ?: false
    }

    fun setLevelPackCodeProvided(value: Boolean) {
        val settings = this.readSettingsOrDefault()

        writeSettings(settings.copy(levelPackCodeProvided = value))
    }

    fun isDevModeCodeProvided():Boolean {
        val settings = this.readSettingsOrDefault()
        return settings.devModeCodeProvided ?: false
    }

    fun setDevModeCodeProvided(value: Boolean) {
        val settings = this.readSettingsOrDefault()

        writeSettings(settings.copy(devModeCodeProvided = value))
    }

    fun isShowLevelNames():Boolean {
        val settings = this.readSettingsOrDefault()
        return settings.showLevelNames ?: false
    }

    fun setShowLevelNames(value: Boolean) {
        val settings = this.readSettingsOrDefault()

        writeSettings(settings.copy(showLevelNames = value))
    }

    fun setReadImagesFromExternalDir(value: Boolean) {
        val settings = this.readSettingsOrDefault()

        writeSettings(settings.copy(readImagesFromExternalDir = value))
    }
}
