/*
 * Saves, restores and deletes the in-progress play state at one internal-storage path. Saving
 * first converts the model with ShipNavPlayLogic.createSerializablePlayModel. Loading runs
 * unserializePlayModel on the object read back and returns that same object.
 */
package de.renlezo.shipnav.commonshipnav.dao

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commonshipnav.logic.ShipNavPlayLogic
import de.renlezo.shipnav.commonshipnav.model.PlayModel
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants

class StateDAO(val platform: Platform) {

    fun loadCurrentState(): PlayModel? {
        // A throwaway PlayModel instance supplies the runtime class the platform reader needs.
        val model = platform.readObjectOrNull(Platform.StorageType.INTERNAL, ShipNavConstants.CURRENT_STATE_FILE_PATH, PlayModel()::class.java)
        if (model != null) {
            try {
                val logic = ShipNavPlayLogic(platform)
                logic.unserializePlayModel(model)
                return model
            } catch (e: Exception) {
                // A failure while unserializing is reported to the platform, and the method then
                // returns null, just as when no file exists.
                platform.handleInternalError(e)
            }
        }
        return null
    }

    fun saveCurrentState(playModel: PlayModel) {
        val logic = ShipNavPlayLogic(platform)
        val model = logic.createSerializablePlayModel(playModel)
        platform.writeObject(Platform.StorageType.INTERNAL, ShipNavConstants.CURRENT_STATE_FILE_PATH, model)
    }

    fun clearCurrentState() {
        platform.deleteFile(Platform.StorageType.INTERNAL, ShipNavConstants.CURRENT_STATE_FILE_PATH)
    }

}
