/*
 * Builds the game's main menu and a hidden development submenu as a fixed set of UI objects, and
 * hands them to the view as one screen model. Each button's touch action either swaps the
 * presenter through the platform, quits, or flips a setting stored through SettingsDAO and
 * relabels its button. The two menus share screen slots and are swapped by toggling the visibility
 * of two button lists. Tapping the title 20 times opens a code dialog whose accepted codes change
 * unlock flags and rebuild the menu. The update and onClose methods do nothing, so all work runs
 * in init and in touch callbacks.
 */
package de.renlezo.shipnav.commonshipnav.presenter

import de.renlezo.shipnav.commongame.base.CommonLogger
import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.base.TextInputResultListener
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
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO
import de.renlezo.shipnav.commonshipnav.dao.StateDAO
import de.renlezo.shipnav.commonshipnav.model.InputMode
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants

class ShipnavMenuPresenter(private val platform: Platform, private val view: GameScreenView): GameScreenPresenter {
    /**
     * Counts title taps for the life of this presenter; a replacement presenter starts again at
     * zero.
     */
    private var clicksOnTitleLabel = 0
    private val presenterUtil = ShipnavPresenterUtil(platform)
    /**
     * Read once here because createButton and createTitleLabel, called by later field
     * initializers, use these colors.
     */
    private val color1 = ShipnavBase(platform).getColorMain1()
    private val color2 = ShipnavBase(platform).getColorMain2()

    /**
     * Shares slot (1,0) with mainMenuButton; only the visibility swap keeps them from overlapping.
     */
    private val chooseLevelButton: GameObject = createButton(posX = 1, posY = 0, label = "Play", touchAction = {
        val presenter = ShipnavBase(platform).createChooseLevelPresenter(view)
        platform.setPresenter(presenter)
    })
    private val aboutButton: GameObject = createButton(posX = 1, posY = 1, label = "About", touchAction = {
        val presenter = ShipnavBase(platform).createAboutPresenter(view)
        platform.setPresenter(presenter)
    })
    private val quitButton: GameObject = createButton(posX = 1, posY = 2, label = "Exit Game", touchAction = {
        platform.quit()
    })
    /**
     * Shares slot (2,2) with toggleShowLevelNamesButton, and init overrides its visibility with
     * the dev-mode flag.
     */
    private val devOptionsButton = createButton(posX = 2, posY = 2, label = "Development", touchAction = {
        showDevButtons()
    })

    private val mainMenuButton: GameObject = createButton(posX = 1, posY = 0, label = "Main Menu", touchAction = {
        showMainMenuButtons()
    })
    /**
     * The "..." label is replaced from settings by init.
     */
    private val setInputModeButton: GameObject = createButton(posX = 0, posY = 1, label = "...", touchAction = {
        toggleInputMode()
    })
    private val setCurrentLevelButton: GameObject = createButton(posX = 1, posY = 1, label = "Dev: set current level", touchAction = {
        devSetCurrentLevel()
    })
    private val readImagesFromExternalDirButton: GameObject = createButton(posX = 2, posY = 1, label = "...", touchAction = {
        toggleReadImagesFromExternalDir()
    })


    private val playLevelInExternalDirButton: GameObject = createButton(posX = 0, posY = 2, label = "Play level in external dir", touchAction = {
        playLevelInExternalDir()
    })
    private val showSplashButton: GameObject = createButton(posX = 1, posY = 2, label = "Show Splash Screen", touchAction = {
        showSplashScreen()
    })
    private val toggleShowLevelNamesButton: GameObject = createButton(posX = 2, posY = 2, label = "Toggle show level names", touchAction = {
        toggleShowLevelNames()
    })

    /**
     * Kotlin runs these initializers in declaration order, so every button and this label must be
     * declared above uiObjects, or the list would hold nulls.
     */
    private var titleLabel: GameObject = createTitleLabel()
    private val mainMenuButtons = listOf(chooseLevelButton, aboutButton, quitButton, devOptionsButton)
    private val devOptionsButtons = listOf(mainMenuButton,setCurrentLevelButton,setInputModeButton, readImagesFromExternalDirButton, playLevelInExternalDirButton, showSplashButton, toggleShowLevelNamesButton)
    private val background = presenterUtil.createGameObject(view.getScreenSize().x / 2.0, view.getScreenSize().y / 2.0, view.getScreenSize(), null, "", 0.0, 0.0, Types.ImageResource.TITLE_SCREEN, null)
    private val uiObjects = listOf(background) + mainMenuButtons + devOptionsButtons + titleLabel
    /**
     * The !! throws at construction if the platform returns no logger.
     */
    private var logger: CommonLogger = platform.getLogger()!!
    /**
     * Built here so the field is never unset; init replaces it with a fresh model.
     */
    private var screenModel:GameScreenModel = createScreenModel()

    /**
     * Order matters: showMainMenuButtons makes devOptionsButton visible, and only the later
     * setVisible call hides it again when no dev code was entered.
     */
    fun init(){
        screenModel = createScreenModel()
        screenModel.setModelName("menu")
        updateInputModeButtonText()
        updateReadImagesFromExternalDirButtonText()
        showMainMenuButtons()
        view.setModel(screenModel)
        view.cameraPosToCenter()
        // Each time the menu opens, any saved in-progress state is cleared.
        StateDAO(platform).clearCurrentState()
        devOptionsButton.setVisible(SettingsDAO(platform).isDevModeCodeProvided())
        // The development button is restyled as plain green without the panel image, so it looks
        // different from the normal buttons.
        devOptionsButton.setBackgroundColor(platform.getColorGreen())
        devOptionsButton.setImage(null)
        devOptionsButton.setTextColor(platform.getColorBlack())
        devOptionsButton.setTextOutlineColor(platform.getColorWhite())
    }

    private fun updateInputModeButtonText() {
        val currentMode = SettingsDAO(platform).getInputMode()
        // This is a when expression over the enum, so adding an InputMode without a branch will
        // not compile.
        val name = when(currentMode){
            InputMode.SINGLE_POINTER -> "1 Finger"
            InputMode.MULTI_POINTER -> "2 Fingers"
        }
        setInputModeButton.setText("Input Mode: " + name)
    }

    private fun updateReadImagesFromExternalDirButtonText() {
        val value = SettingsDAO(platform).getReadImagesFromExternalDir()
        val name = if(value) "Yes" else "No"
        readImagesFromExternalDirButton.setText("External images: " + name)
    }

    private fun createTitleLabel(): GameObject {
        return GameObject().also{
            it.setSize(GameVector(view.getScreenSize().x, 20.0))
            it.setPos(GameVector(view.getScreenSize().x / 2.0, 10.0))
            it.setBackgroundColor(color1)
            it.setImage(platform.getImage(Types.ImageResource.MENU_PANEL))
            it.setVisible(true)
            it.setTextSize(40.0)
            it.setTextColor(color2)
            it.setTextOutlineColor(platform.getColorBlack())
            it.setText("Ship Navigator")
            it.setTextFont(platform.getFont(Types.Font.THICKHEAD))
            it.setTouchable(true)
            it.setTouchAction(object: GameAction{
                override fun onAction() {
                    titleLabelClicked()
                }
            })
        }
    }

    // repeated clicks on the title open the code entry dialog
    private fun titleLabelClicked() {
        clicksOnTitleLabel++
        platform.getLogger().debug("clicksOnTitleLabel = " + clicksOnTitleLabel)
        // Because the counter is never reset, every tap from the 20th on opens the dialog again.
        if(clicksOnTitleLabel >= 20){
            letUserEnterCode()
        }
    }

    private fun letUserEnterCode() {
        platform.getTextInput("Code", "Enter code", "", object: TextInputResultListener{
            override fun onTextInputResult(result: String?) {
                // A null result is ignored, and whitespace is trimmed before the code is compared.
                result?.let {
                    processCode(it.trim())
                }
            }
        })
    }

    /**
     * Four inputs are accepted: each constant, or that constant followed by "=false" to revoke it.
     * Any other input returns silently with no message.
     */
    private fun processCode(code: String) {
        if(code == ShipNavConstants.CODE_UNLOCK_LEVELS){
            SettingsDAO(platform).setLevelPackCodeProvided(true)
        } else if(code == ShipNavConstants.CODE_UNLOCK_LEVELS + "=false"){
            SettingsDAO(platform).setLevelPackCodeProvided(false)
        } else if(code == ShipNavConstants.CODE_DEV_MODE){
            SettingsDAO(platform).setDevModeCodeProvided(true)
        } else if(code == ShipNavConstants.CODE_DEV_MODE + "=false"){
            SettingsDAO(platform).setDevModeCodeProvided(false)
        } else {
            return
        }
        // Swapping in a new menu presenter re-reads the changed settings, such as whether the
        // development button is shown.
        platform.setPresenter(ShipnavBase(platform).createMenuPresenter(view))
        platform.showMessageDialog("Code accepted", "Code accepted")
    }

    private fun createButton(posX: Int, posY: Int, id: String = "?", label: String, visible: Boolean = true, touchAction: (() -> Unit)? = null): GameObject {
        return GameObject().also{
            it.setId(id)
            // x = centre − 60·(1 − posX), so columns 0, 1 and 2 sit 60 left of centre, at centre
            // and 60 right; y = 40 + 20·posY gives rows at 40, 60 and 80. With a width of 55,
            // neighbouring buttons leave a gap of 5.
            it.setPos(GameVector(view.getScreenSize().x / 2.0 - 60 * (2 - posX - 1), 40.0 + 20.0*posY))
            it.setSize(GameVector(55.0, 15.0))
            it.setTextSize(17.0)
            it.setTextColor(color2)
            it.setTextOutlineColor(platform.getColorBlack())
            it.setText(label)
            it.setBackgroundColor(color1)
            it.setImage(platform.getImage(Types.ImageResource.MENU_PANEL))
            it.setVisible(visible)
            it.setTouchable(true)
            it.setTextFont(platform.getFont(Types.Font.THICKHEAD))
            // With no action, the object stays touchable but has no action attached; every caller
            // in this class passes one.
            touchAction?.let{function ->
                it.setTouchAction(object: GameAction{
                    override fun onAction() {
                        function.invoke()
                    }
                })
            }
        }
    }

    private fun showDevButtons() {
        for (button in mainMenuButtons) {
            button.setVisible(false)
        }
        for (button in devOptionsButtons) {
            button.setVisible(true)
        }
    }

    private fun showMainMenuButtons() {
        for (button in mainMenuButtons) {
            button.setVisible(true)
        }
        for (button in devOptionsButtons) {
            button.setVisible(false)
        }
    }

    private fun toggleInputMode() {
        // Steps to the next ordinal and wraps: with two modes, ordinal 1 becomes 2, which is out
        // of range, so it wraps to 0.
        var currentMode = SettingsDAO(platform).getInputMode().ordinal
        currentMode++
        if(currentMode >= InputMode.values().size){
            currentMode = 0
        }
        SettingsDAO(platform).setInputMode(InputMode.values()[currentMode])
        updateInputModeButtonText()
    }

    private fun toggleReadImagesFromExternalDir() {
        val value = SettingsDAO(platform).getReadImagesFromExternalDir()
        SettingsDAO(platform).setReadImagesFromExternalDir(!value)
        updateReadImagesFromExternalDirButtonText()
    }

    private fun devSetCurrentLevel() {
        // The dialog is prefilled with the stored level as text.
        platform.getTextInput("Set current level", "Current level", "" + SettingsDAO(platform).getCurrentLevel(), object: TextInputResultListener{
            override fun onTextInputResult(result: String?) {
                handleDevSetCurrentLevel(result)
            }
        })
    }

    private fun startLevel(levelIndex: Int){
        titleLabel.setText("start level: " + levelIndex)
        ShipnavBase(platform).startLevel(levelIndex, view)
    }

    /**
     * Only the UI layer holds objects; every other layer is empty, over a pure blue (0,0,255)
     * fill.
     */
    private fun createScreenModel(): GameScreenModel {
        return GameScreenModel().also{
            it.setUiObjects(uiObjects)
            it.setBackgroundObjects(listOf())
            it.setEnemyObjects(listOf())
            it.setPlayerObjects(listOf())
            it.setForegroundObjects(listOf())
            it.setBackgroundColor(platform.getCustomColor(0,0,255))
        }
    }

    override fun onClose() {
    }

    /**
     * Nothing changes per frame; the menu reacts only to touch actions.
     */
    override fun update(
        gameInput: GameInput,
        millisSinceLastUpdate: Long,
        renderStatistics: GameRenderStatistics
    ) {
    }

    /**
     * A null result is ignored. Input that parseInt rejects, such as "3.5" or " 3" with a leading
     * space, shows a message containing the raw text. A value such as "-1" parses but fails the
     * range check, while 0 is accepted.
     */
    private fun handleDevSetCurrentLevel(result: String?) {
        if(result == null){
            return
        }
        val level : Int
        try{
            level = Integer.parseInt(result)
        } catch (ex: Exception){
            platform.showMessageDialog("Wrong value", "Could not read int value from '$result'")
            return
        }
        if(level < 0){
            platform.showMessageDialog("Wrong value","Current level value must be >= 0")
            return
        }
        SettingsDAO(platform).setCurrentLevel(level)
        platform.showMessageDialog("Current level updated", "Current level set to $level")
    }

    private fun toggleShowLevelNames() {
        // Unlike the other toggles, this one has no label to refresh, since its button text is
        // fixed.
        SettingsDAO(platform).setShowLevelNames(!SettingsDAO(platform).isShowLevelNames())
    }

    private fun showSplashScreen() {
        logger.debug("Show splash screen!")
        platform.setPresenter(ShipnavBase(platform).createSpashScreenPresenter(view))
    }

    /**
     * Index -1 is the value this path passes to start the level in the external directory.
     */
    private fun playLevelInExternalDir() {
        if(platform.isExternalDirPermissionGranted()) {
            ShipnavBase(platform).startLevel(-1, view)
        } else {
            // Without permission, only the request is shown, and this method does not start the
            // level.
            platform.showExternalDirPermissionRequest()
        }
    }
}
