/*
 * Builds fully configured GameObject instances for the presenters from a single call, taking
 * explicit position, size and colour and filling the rest of the text and touch styling from
 * defaults. Default fonts and colours are looked up through the Platform passed to the
 * constructor, so every object made here uses that platform's resources. The caller gets back a
 * new object each time, with only the optional fields it supplied set beyond the defaults.
 */
package de.renlezo.shipnav.commonshipnav.presenter

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.model.GameAction
import de.renlezo.shipnav.commongame.model.GameColor
import de.renlezo.shipnav.commongame.model.GameFont
import de.renlezo.shipnav.commongame.model.GameObject
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commonshipnav.base.Types

class ShipnavPresenterUtil(val platform: Platform) {

    /**
     * Kotlin evaluates default arguments on each call, so the font, text colour and outline colour
     * defaults ask the platform afresh every time this is called without them.
     */
    fun createGameObject(x:Double, y:Double, size:GameVector, color:GameColor? = null, text:String = "",
                         rotation:Double = 0.0, speed:Double = 0.0, image:Types.ImageResource? = null,
                         id:String? = null,
                         font: GameFont = platform.getFont(Types.Font.THICKHEAD),
                         textSize: Double = 17.0,
                         textColor: GameColor = platform.getColorBlack(),
                         textOutlineColor:GameColor? = platform.getColorWhite(),
                         textShadowColor:GameColor? = null,
                         textShadowOffset: GameVector = GameVector(0.5, 0.5),
                         touchable: Boolean = false,
                         visible:Boolean = true,
                         touchAction:(()->Unit)? = null

    ):GameObject{
        val result = GameObject()
        // A new position vector is built from x and y, but the size vector is stored as given, so
        // a caller that later changes its own size vector changes this object's size too.
        val pos = GameVector()
        pos.x = x
        pos.y = y
        result.visible = visible
        result.pos = pos
        result.size = size
        result.backgroundColor = color
        result.text = text
        result.rotation = rotation
        result.speed = speed
        result.textColor = textColor
        result.textOutlineColor = textOutlineColor
        result.textSize = textSize
        result.textFont = font
        result.textShadowColor = textShadowColor
        result.textShadowOffset = textShadowOffset
        result.touchable = touchable
        // The plain lambda is wrapped in a GameAction object; when no action is given, touchAction
        // is left at GameObject's own default.
        touchAction?.also {
            result.touchAction = object: GameAction {
                override fun onAction() {
                    touchAction.invoke()
                }
            }
        }

        // The id is assigned only when one is supplied, so GameObject keeps its default id
        // otherwise.
        id?.also { result.id = id }

        // The image resource is resolved to a platform image only when one is given.
        image?.also {
            result.image = platform.getImage(image)
        }
        return result
    }
}
