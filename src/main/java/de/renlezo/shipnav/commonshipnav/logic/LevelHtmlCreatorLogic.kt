/*
 * Renders one Level as a static HTML page that draws its grid as stacked images. getLayerMaps
 * turns the level into seven maps from grid position to image file name, in the order tiles,
 * water, player ship, enemy ships, stars, target and vortexes. createHtml joins a header with CSS,
 * a toolbar linking to the previous and next pages, a table with one cell per position, and a
 * footer. Each cell emits the images of all layers holding that position in list order, tagged z0
 * to z6, so later layers draw above earlier ones.
 */
package de.renlezo.shipnav.commonshipnav.logic

import de.renlezo.shipnav.commonshipnav.model.EnemyType
import de.renlezo.shipnav.commonshipnav.model.IntVector
import de.renlezo.shipnav.commonshipnav.model.Level

class LevelHtmlCreatorLogic {
    /**
     * All file names below are relative to the img/ folder that createTableContent prefixes to
     * each image source.
     */
    val imageEnding = ".png"
    val playerShipFileName = "ship" + imageEnding
    val enemyShipFileName = "enemy_ship" + imageEnding
    val targetFileName = "target" + imageEnding
    val starFileName = "star" + imageEnding
    val vortextFileName = "vortex" + imageEnding
    val waterFileName = "water_a_01" + imageEnding

    /**
     * The pieces must be joined in this order: the header opens html and body, createTableContent
     * opens the table, and the footer closes table, body and html.
     */
    fun createHtml(level: Level, levelName: String, nextFileName: String, prevFileName: String, levelIndex: Int, numberOfLevels: Int): String {
        val layerMaps = getLayerMaps(level)
        var result = ""
        result += createHtmlHeader()
        result += createToolbar(levelName, nextFileName, prevFileName, levelIndex, numberOfLevels)
        result += createTableContent(layerMaps, level.size)
        result += createHtmlFooter()
        return result
    }

    private fun createToolbar(levelName: String, nextFileName: String, prevFileName: String, levelIndex: Int, numberOfLevels: Int): String {
        // levelIndex is zero-based but shown one-based, so index 0 of 5 levels prints (1/5).
        return """<h1>&nbsp;<a href="${prevFileName}">&lt;</a> <a href="${nextFileName}">&gt;</a> (${levelIndex+1}/${numberOfLevels}) level &quot;${levelName}&quot;</h1>"""
    }


    /**
     * Rows come from size.y and columns from size.x, and each cell is looked up as
     * IntVector(column, row), the same x,y order the layer maps use.
     */
    private fun createTableContent(layersMaps: ArrayList<Map<IntVector, String>>, size: IntVector): String {
        val numberOfRows = size.y
        val numberOfColumns = size.x
        var result =  "    <table cellspacing=\"0\" cellpadding=\"0\" >\n"
        for (i in 0 until numberOfRows) {
            result +=  "        <tr>\n"
            for (j in 0 until numberOfColumns) {
                val pos = IntVector(j, i)
                result += "        <td>"
                // The layer index becomes the CSS class, and the header styles only z0 to z6,
                // which matches the seven layers getLayerMaps builds.
                for (z in 0 until layersMaps.size) {
                    val map = layersMaps[z]
                    val elementCode = map[pos]
                    if (elementCode != null) {
                        result += """<img src="img/${elementCode}" class="z${z}"/>"""
                    }
                }
                result += "</td>\n"
            }
            result += "        </tr>\n"
        }
        return result
    }

    private fun createHtmlFooter(): String {
        // trim drops the newline after the opening quotes and the tab before the table tag, so the
        // text starts at the closing table tag.
        return """
            |	</table>
            |</body>
            |</html>
        """.trimMargin().trim()
    }

    private fun createHtmlHeader(): String {
        return """
            |<!DOCTYPE html>
            |<html>
            |<head>
            |<style>
            |body {background-color: white;margin: 0;padding: 0}
            |table    {border-collapse:collapse;cellspacing:0;cellpadding:0;margin-left:30px;margin-top:20px}
            |td    {width:30px;height:30px}
            |img.z0 {z-index:0; position:absolute;height:30px}
            |img.z1 {z-index:1; position:absolute;height:30px}
            |img.z2 {z-index:2; position:absolute;height:30px}
            |img.z3 {z-index:3; position:absolute;height:30px}
            |img.z4 {z-index:4; position:absolute;height:30px}
            |img.z5 {z-index:5; position:absolute;height:30px}
            |img.z6 {z-index:6; position:absolute;height:30px}
            |</style>
            |</head>
            |<body>
        """.trimMargin().trim()
    }


    private fun getLayerMaps(level: Level): ArrayList<Map<IntVector, String>> {
        val result = ArrayList<Map<IntVector, String>>()
        val tileMap = createTileMap(level)
        // Water is derived from the tile map, so tiles must be built first.
        val waterMap = createWaterMap(level, tileMap)
        result.add(tileMap)
        result.add(waterMap)
        result.add(createPlayerShipMap(level))
        result.add(createEnemyShipMap(level))
        result.add(createStarPosMap(level))
        result.add(createTargetPosMap(level))
        result.add(createVortexPosMap(level))
        return result
    }

    /**
     * Marks every in-bounds cell that has no tile; a 3 by 2 level with one tile gets five water
     * entries.
     */
    private fun createWaterMap(level: Level, tileMap: Map<IntVector, String>): Map<IntVector, String> {
        val result = HashMap<IntVector, String>()
        for (j in 0 until level.size.y) {
            for (i in 0 until level.size.x) {
                val pos = IntVector(i, j)
                if (!tileMap.containsKey(pos)) {
                    result[pos] = waterFileName
                }
            }
        }
        return result
    }

    private fun createTargetPosMap(level: Level): Map<IntVector, String> {
        val result = HashMap<IntVector, String>()
        result[level.targetPos] = targetFileName
        return result
    }

    /**
     * Only enemies of type SHIP are drawn, at their start positions; enemies sharing a start
     * position collapse into one entry.
     */
    private fun createEnemyShipMap(level: Level): Map<IntVector, String> {
        val result = HashMap<IntVector, String>()
        for (enemy in level.enemies) {
            if (enemy.type == EnemyType.SHIP) {
                result[enemy.startPos] = enemyShipFileName
            }
        }
        return result
    }

    private fun createPlayerShipMap(level: Level): Map<IntVector, String> {
        val result = HashMap<IntVector, String>()
        result[level.startPos] = playerShipFileName
        return result
    }

    private fun createTileMap(level: Level): Map<IntVector, String> {
        val result = HashMap<IntVector, String>()
        for (entry in level.tiles) {
            // Builds an IntVector from the key's coordinates so the map has the key type used for
            // lookups in createTableContent.
            val pos = IntVector(entry.key.x, entry.key.y)
            // The image name is the tile value's text in lower case plus .png, so a value printing
            // as ROCK maps to rock.png.
            result[pos] = "${entry.value.toString().toLowerCase()}$imageEnding"
        }
        return result
    }


    private fun createStarPosMap(level: Level): Map<IntVector, String> {
        val result = HashMap<IntVector, String>()
        for (pos in level.starPositions) {
            result[pos] = starFileName
        }
        return result
    }

    private fun createVortexPosMap(level: Level): Map<IntVector, String> {
        val result = HashMap<IntVector, String>()
        for (pos in level.vortexPositions) {
            result[pos] = vortextFileName
        }
        return result
    }
}
