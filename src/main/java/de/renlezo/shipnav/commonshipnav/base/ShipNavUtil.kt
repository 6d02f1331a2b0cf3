/*
 * Small numeric helpers: a rounded mean, a position shifted by the camera offset, and a ceiling to
 * Int.
 */
package de.renlezo.shipnav.commonshipnav.base

import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commongame.util.GameMathsUtil
import de.renlezo.shipnav.commongame.view.GameScreenView

object ShipNavUtil {

    /**
     * Divides as Double and then rounds, so [1, 2] gives 1.5 and then 2. An empty list gives NaN,
     * which Math.round turns into 0.
     */
    fun average(values: List<Long>): Long {
        return java.lang.Math.round(values.sum() / values.size.toDouble())
    }

    /**
     * The net effect is pos + (camera - virtualSize/2). With size (180,100) and camera (100,50),
     * pos moves by (10,0).
     */
    fun applyCameraPos(pos: GameVector, virtualSize: GameVector, gameView: GameScreenView): GameVector {
        val mid = GameMathsUtil.multiply(virtualSize, 0.5)
        val cameraRel = GameMathsUtil.subtract(gameView.getCameraPos(), mid)
        val gameOffset = GameMathsUtil.multiply(cameraRel, -1.0)
        return GameMathsUtil.subtract(pos, gameOffset)
    }

    /**
     * Also matches ceil for negatives, because toInt truncates toward zero: -1.5 gives -1.
     */
    fun cielInt(value: Double): Int {
        //ceil --> 0.1 --> 1
        //ceil --> 1.0 --> 1
        //ceil --> 1.1 --> 2
        if (value > value.toInt()) {
            return value.toInt() + 1
        }
        return value.toInt()
    }

}
