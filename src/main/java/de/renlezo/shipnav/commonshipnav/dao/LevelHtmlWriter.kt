/*
 * Exports levels as linked HTML pages. writeLevel parses one level through LevelDAO and has
 * LevelHtmlCreatorLogic build the page with links to the neighbouring levels. It then writes the
 * result under html_levels/ in external storage.
 */
package de.renlezo.shipnav.commonshipnav.dao

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commonshipnav.base.Types
import de.renlezo.shipnav.commonshipnav.logic.LevelHtmlCreatorLogic
import de.renlezo.shipnav.commonshipnav.model.Level

class LevelHtmlWriter(val platform: Platform) {

    fun writeLevel(levelIndex: Int) {
        val maxLevels = platform.getRawResourceNumberOfElements(Types.RawResource.LEVEL)

        val level: Level = LevelDAO(platform).readLevel(levelIndex)
        val levelName = platform.getRawResourceName(Types.RawResource.LEVEL, levelIndex)
        val nextLevel = levelIndex + 1
        val prevLevel = levelIndex -1

        // The last level gets an empty next link, and the first level an empty previous link.
        val nextLevelHref: String
        if (nextLevel < maxLevels) {
            nextLevelHref = getFileName(nextLevel)
        } else {
            nextLevelHref = ""
        }

        val prevLevelHref: String
        if (prevLevel >= 0) {
            prevLevelHref = getFileName(prevLevel)
        } else {
            prevLevelHref = ""
        }

        val creator = LevelHtmlCreatorLogic()
        val result = creator.createHtml(level, levelName, nextLevelHref, prevLevelHref, levelIndex, maxLevels)

        val fileName = getFileName(levelIndex)
        platform.writeStringToFile(Platform.StorageType.EXTERNAL, "html_levels/" + fileName, result)

    }

    private fun getFileName(levelIndex: Int): String {
        // Pads to two digits, so 3 gives "level03.html" and 123 gives "level123.html".
        return "level" + "%02d".format(levelIndex) + ".html"
    }

    fun writeAllLevels() {
        val maxLevels = platform.getRawResourceNumberOfElements(Types.RawResource.LEVEL)
        // With no level resources the range 0..-1 is empty and nothing is written.
        for (i in 0..maxLevels - 1) {
            writeLevel(i)
        }
    }

}
