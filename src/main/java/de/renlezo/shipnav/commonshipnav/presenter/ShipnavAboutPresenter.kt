/*
 * Builds a static about screen from a full-screen background, a title bar, three text labels and
 * two buttons, all created as GameObjects while the presenter is constructed. They are then handed
 * to the view once, in a single screen model. Labels and buttons share one vertical position
 * formula, and only the buttons are touchable. One button asks the platform to send an e-mail to
 * the configured address, and the other replaces this presenter with the menu presenter.
 */
package de.renlezo.shipnav.commonshipnav.presenter

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.model.GameAction
import de.renlezo.shipnav.commongame.model.GameInput
import de.renlezo.shipnav.commongame.model.GameObject
import de.renlezo.shipnav.commongame.model.GameRenderStatistics
import de.renlezo.shipnav.commongame.model.GameScreenModel
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter
import de.renlezo.shipnav.commongame.view.GameScreenView
import de.renlezo.shipnav.commonshipnav.base.ShipnavBase
import de.renlezo.shipnav.commonshipnav.base.Types
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants

class ShipnavAboutPresenter(private val platform: Platform, private val view: GameScreenView) : GameScreenPresenter {
    private val presenterUtil = ShipnavPresenterUtil(platform)

    /**
     * These are declared before the labels and buttons because Kotlin runs property initializers
     * in declaration order, so moving them lower would build those objects with null colors.
     */
    private val color1 = ShipnavBase(platform).getColorMain1()
    private val color2 = ShipnavBase(platform).getColorMain2()

    private val label1 : GameObject = createLabel(1.0, "Created 2018")

    private val label2 : GameObject = createLabel(1.5, "Concept & Development: Alex Miller")

    private val label3 : GameObject = createLabel(2.0, "Graphics: Sam Carter")


    private val mailButton = createButton(3.0, "send e-mail"){
        platform.sendEMail(ShipNavConstants.E_MAIL_ADDRESS)
    }


    private val menuButton = createButton(4.2, "OK"){
        platform.setPresenter(ShipnavBase(platform).createMenuPresenter(view))
    }


    private var titleLabel = createTitleLabel()


    /**
     * Placed at half the screen size with the full screen size, so it covers the whole view, since
     * positions mark object centers.
     */
    private val background = presenterUtil.createGameObject(view.getScreenSize().x / 2.0, view.getScreenSize().y / 2.0, view.getScreenSize(), null, "", 0.0, 0.0, Types.ImageResource.TITLE_SCREEN, null)

    private val uiObjects = listOf<GameObject>(background, mailButton, menuButton, label1, label2, label3, titleLabel)
    /**
     * This must stay below uiObjects, because the init block runs in declaration order and an
     * earlier call would put an uninitialized list into the model.
     */
    init {
        view.setModel(createScreenModel())
        view.cameraPosToCenter()
    }

    private fun createTitleLabel(): GameObject {
        return GameObject().apply {
            size = GameVector(view.getScreenSize().x, 20.0)
            pos = GameVector(view.getScreenSize().x / 2.0, 10.0)
            backgroundColor = color1
            visible = true
            textSize = 30.0
            textColor = color2
                    textOutlineColor = platform.colorBlack
            image = platform.getImage(Types.ImageResource.MENU_PANEL)
            text = "About Ship Navigator"
            textFont = platform.getFont(Types.Font.THICKHEAD)
        }
    }

    /**
     * With a null touchAction the button is still touchable but has no action, because the action
     * is attached only when one is given.
     */
    private fun createButton(posY: Double, label: String, touchAction: (() -> Unit)? = null): GameObject {
        val result = GameObject().apply {
            pos = getPos(posY)
            size = GameVector(55, 15)
            textSize = 17.0
            textColor = color2
            textOutlineColor = platform.colorBlack
            backgroundColor = color1
            image = platform.getImage(Types.ImageResource.MENU_PANEL)
            text = label
            visible = true
            touchable = true
            textFont = platform.getFont(Types.Font.THICKHEAD)
        }
        touchAction?.let { result.setTouchAction(GameAction { touchAction() }) }
        return result
    }

    /**
     * Turns a row number into a centered position with y = 10 + 18 × posY, so posY 1.0 gives 28
     * and posY 4.2 gives 85.6.
     */
    private fun getPos(posY: Double): GameVector = GameVector(view.getScreenSize().x / 2.0, 10.0 + 18 * posY)

    /**
     * Unlike buttons, labels have no background color or panel image and are not touchable, so
     * they only show text.
     */
    private fun createLabel(posY: Double, label: String): GameObject {
        return GameObject().apply {
            pos = getPos(posY)
            size = GameVector(55, 15)
            textSize = 20.0
            textColor = color2
            textOutlineColor = platform.colorBlack
            backgroundColor = null
            text = label
            visible = true
            touchable = false
            textFont = platform.getFont(Types.Font.THICKHEAD)
        }
    }

    /**
     * Only the UI layer is filled and every other object list is empty, so the screen shows just
     * uiObjects over a solid blue color.
     */
    private fun createScreenModel() : GameScreenModel {
        val result = GameScreenModel()
        result.uiObjects = uiObjects
        result.backgroundObjects = listOf<GameObject>()
        result.enemyObjects = listOf<GameObject>()
        result.playerObjects = listOf<GameObject>()
        result.foregroundObjects = listOf<GameObject>()
        result.backgroundColor = platform.getCustomColor(0, 0, 255)
        return result
    }

    /**
     * Left empty because nothing moves on this screen, and all interaction runs through the button
     * touch actions.
     */
    override fun update(gameInput: GameInput, millisSinceLastUpdate: Long, renderStatistics: GameRenderStatistics) {
    }

    override fun onClose() {
    }

}
