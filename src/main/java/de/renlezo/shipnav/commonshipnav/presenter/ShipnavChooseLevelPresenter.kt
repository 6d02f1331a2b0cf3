/*
 * Builds and runs the level-selection screen: `init` assembles a `GameScreenModel` of UI objects,
 * then shows one of two "parts" of level buttons. Part one holds the first `levelsPerPart` levels.
 * Part two holds the rest and is built only when the level pack is available. Every object goes
 * into the model once, and `showPart` just toggles visibility to switch between the parts. Levels
 * above the saved current level get a lock overlay and are recorded in `lockedLevels`, which
 * `startLevel` checks before launching. `update` only refreshes the dev label when a billing event
 * arrives.
 */
package de.renlezo.shipnav.commonshipnav.presenter

import de.renlezo.shipnav.commongame.base.CommonLogger
import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.model.GameAction
import de.renlezo.shipnav.commongame.model.GameInput
import de.renlezo.shipnav.commongame.model.GameObject
import de.renlezo.shipnav.commongame.model.GameRenderStatistics
import de.renlezo.shipnav.commongame.model.GameScreenModel
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter
import de.renlezo.shipnav.commongame.util.GameMathsUtil
import de.renlezo.shipnav.commongame.view.GameScreenView
import de.renlezo.shipnav.commonshipnav.base.ShipnavBase
import de.renlezo.shipnav.commonshipnav.base.Types.Font
import de.renlezo.shipnav.commonshipnav.base.Types.ImageResource
import de.renlezo.shipnav.commonshipnav.base.Types.RawResource
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO

class ShipnavChooseLevelPresenter(private val platform: Platform, private val view: GameScreenView): GameScreenPresenter {
    private val presenterUtil: ShipnavPresenterUtil = ShipnavPresenterUtil(platform)
    private val color1 = ShipnavBase(platform).getColorMain1()
    private val color2 = ShipnavBase(platform).getColorMain2()
    /**
     * Pixel offsets of the level-button grid, added by `getLevelButtonPos` to every slot position.
     */
    private val levelButtonTop = 35
    private val levelButtonLeft = 40

    private val partOneLevelButtons = ArrayList<GameObject>()
    private val partTwoLevelButtons = ArrayList<GameObject>()

    /**
     * Replaced in `createScreenModel` by a positioned, touchable button; this first object is
     * never put into the model.
     */
    private var nextPartButton = presenterUtil.createGameObject(0.0, 0.0, view.screenSize, image = ImageResource.MENU_PANEL, id = "nextPartButton_old")
    private var nextPartButtonSymbol = presenterUtil.createGameObject(0.0, 0.0, view.screenSize, image = ImageResource.MENU_NEXT_ARROW, id = "nextPartButtonSymbol_old")

    private val background = presenterUtil.createGameObject(view.screenSize.x / 2, view.screenSize.y / 2, view.screenSize, null, "", 0.0, 0.0, ImageResource.TITLE_SCREEN, null)
    private val devInfoLabel = presenterUtil.createGameObject(view.screenSize.x / 2, view.screenSize.y - 5, GameVector(view.screenSize.x - 30, 10.0), platform.colorGreen, "DevInfo", 0.0, 0.0, null, null, textSize = 12.0, textColor = platform.colorBlack)
    private val levelButtonWidth = 15.0
    private val levelButtonHeight = 15.0
    private val levelButtonSpace = 5.0
    /**
     * 15*2+5 = 35 wide, so a navigation button spans two grid slots plus the gap between them.
     */
    private val menuNavigateButtonSize = GameVector(levelButtonWidth * 2 + levelButtonSpace, levelButtonHeight)
    /**
     * Its position is set in `createScreenModel` to the next-part button's spot, so `showPart`
     * shows at most one of the two there.
     */
    private val buyLevelPackButton = presenterUtil.createGameObject(0.0, 0.0, menuNavigateButtonSize, null, "", 0.0, 0.0, ImageResource.BUY_LEVEL_PACK, null, touchable = true, touchAction = {buyLevelPackActionPerformed()})
    private val menuButton = createMenuButton()
    private var infoLabel = createInfoLabel()
    private val testObject = createTestObject()

    /**
     * Filled by `addLockObjectIfNeeded` and consulted by `startLevel`.
     */
    private var lockedLevels = ArrayList<Int>()

    /**
     * The `!!` makes construction throw if the platform has no logger.
     */
    private var logger: CommonLogger = platform.logger!!
    /**
     * Level indices 0..9 belong to part one, 10 and above to part two.
     */
    private var levelsPerPart=10

    fun init() {
        logger.debug("init. 1")
        // The model must be built before `showPart`, because `createScreenModel` fills the part
        // lists and replaces `nextPartButton` and its symbol.
        view.model = createScreenModel()
        view.cameraPosToCenter()
        logger.debug("init. 2")
        devInfoLabel.isVisible = SettingsDAO(platform).isDevModeCodeProvided()
        updateDevInfoLabel()

        // Opens part two only if the current level lies in it and the pack exists; e.g. current
        // level 12 with the pack gives index 1, without the pack 0.
        val showPartIndex = if (SettingsDAO(platform).getCurrentLevel() > levelsPerPart-1 && isLevelPackAvailable()) 1 else 0
        showPart(showPartIndex)
    }

    private fun isLevelPackAvailable(): Boolean {
        return ShipnavBase(platform).isLevelPack1Available()
    }

    private fun showPart(partIndex: Int) {
        platform.logger.debug("showPart: "+partIndex)
        setVisible(partOneLevelButtons, partIndex == 0)
        setVisible(partTwoLevelButtons, partIndex == 1)
        // Part one with current level ≥ 10 means every part-one level is unlocked. It then offers
        // the next-part arrow if the pack exists, or else the buy button. Any other case hides all
        // three.
        if (partIndex == 0 && SettingsDAO(platform).getCurrentLevel() >= levelsPerPart) {
            if (isLevelPackAvailable()) {
                nextPartButton.isVisible = true
                nextPartButtonSymbol.isVisible = true
            } else {
                buyLevelPackButton.isVisible = true
            }
        } else {
            nextPartButton.isVisible = false
            nextPartButtonSymbol.isVisible = false
            buyLevelPackButton.isVisible = false
        }
        platform.logger.debug("isLevelPackAvailable() = "+isLevelPackAvailable())
        platform.logger.debug("nextPartButton.isVisible = "+nextPartButton.isVisible)
        platform.logger.debug("buyLevelPackButton.isVisible = "+buyLevelPackButton.isVisible)
    }

    private fun setVisible(gameObjects: ArrayList<GameObject>, visible: Boolean) {
        gameObjects.forEach{it.isVisible = visible}
    }

    private fun createScreenModel(): GameScreenModel {
        val result = GameScreenModel()
        val uiObjects = arrayListOf(background, infoLabel, menuButton, devInfoLabel)
        // E.g. 25 level resources give index 24 and a part-two range of 10..24; with 10 or fewer
        // resources that range is empty.
        val lastLevelIndex = platform.getRawResourceNumberOfElements(RawResource.LEVEL) - 1

        val showLevelNames = SettingsDAO(platform).isShowLevelNames() && SettingsDAO(platform).isDevModeCodeProvided()
        val currentLevel = SettingsDAO(platform).getCurrentLevel()
        val partOneList = ArrayList<GameObject>()
        val partTwoList = ArrayList<GameObject>()
        createLevelButtons(0..levelsPerPart-1, partOneList, showLevelNames, currentLevel)
        if (isLevelPackAvailable()) {
            createLevelButtons(levelsPerPart..lastLevelIndex, partTwoList, showLevelNames, currentLevel)
        }

        // The fields get only level buttons and locks at this point; navigation objects are added
        // to the local lists afterwards.
        partOneLevelButtons.addAll(partOneList)
        partTwoLevelButtons.addAll(partTwoList)
        // With `considerLevelPart` false, slots 10 and 11 are (120,55) and (140,55), so the
        // 35-wide button covers both cells right after part one's last row. Slots 0 and 1, (40,35)
        // and (60,35), are the two cells that part-two buttons skip.
        val nextButtonPos = GameMathsUtil.average(getLevelButtonPos(levelsPerPart, false), getLevelButtonPos(levelsPerPart+1, false))
        val prevButtonPos = GameMathsUtil.average(getLevelButtonPos(0, false), getLevelButtonPos(1, false))
        platform.logger.debug("getLevelButtonPos(0, false) = "+getLevelButtonPos(0, false))
        platform.logger.debug("getLevelButtonPos(1, false) = "+getLevelButtonPos(1, false))
        platform.logger.debug("prevButtonPos = "+prevButtonPos)
        // Touching this switches to part two; the previous-part button switches back to part one.
        nextPartButton = presenterUtil.createGameObject(nextButtonPos.x, nextButtonPos.y, menuNavigateButtonSize, color1, "", 0.0, 0.0, ImageResource.MENU_PANEL, null, touchable = true, touchAction = {showPart(1)})
        val prevPartButton = presenterUtil.createGameObject(prevButtonPos.x, prevButtonPos.y, menuNavigateButtonSize, color1, "", 0.0, 0.0, ImageResource.MENU_PANEL, null, touchable = true, touchAction = {showPart(0)})

        val symbolSizeFactor = 0.5
        // Centered on its button at half the button's size.
        nextPartButtonSymbol = presenterUtil.createGameObject(nextPartButton.pos.x, nextPartButton.pos.y, GameMathsUtil.multiply(nextPartButton.size, symbolSizeFactor), null, "", 0.0, 0.0, ImageResource.MENU_NEXT_ARROW, "nextPartButtonSymbol_new")
        val prevPartSymbol = presenterUtil.createGameObject(prevPartButton.pos.x, prevPartButton.pos.y, GameMathsUtil.multiply(prevPartButton.size, symbolSizeFactor), null, "", 0.0, 0.0, ImageResource.MENU_PREV_ARROW, null)

        partOneList.add(buyLevelPackButton)
        partOneList.add(nextPartButton)
        partOneList.add(nextPartButtonSymbol)
        partTwoList.add(prevPartButton)
        partTwoList.add(prevPartSymbol)

        // The previous-part button and symbol join `partTwoLevelButtons` so `setVisible` shows and
        // hides them with part two. The next-part and buy buttons stay out of
        // `partOneLevelButtons` and are handled individually by `showPart`.
        partTwoLevelButtons.add(prevPartButton)
        partTwoLevelButtons.add(prevPartSymbol)
        prevPartButton.isVisible = true
        prevPartSymbol.isVisible = true

        buyLevelPackButton.pos = nextButtonPos
        buyLevelPackButton.isVisible = false
        nextPartButton.isVisible = false
        nextPartButtonSymbol.isVisible = false



        // Objects of both parts all stay in the model; visibility alone decides what is shown.
        uiObjects += partOneList
        uiObjects += partTwoList

        result.uiObjects = uiObjects
        result.backgroundObjects = emptyList()
        result.enemyObjects = emptyList()
        result.playerObjects = emptyList()
        result.foregroundObjects = emptyList()
        result.backgroundColor = platform.getCustomColor(0,0,255)
        return result
    }

    private fun updateDevInfoLabel() {
        devInfoLabel.textFont = platform.getFont(Font.PLAIN)
        // Rebuilt from current platform and settings state each call, so `update` can refresh it
        // after a purchase.
        devInfoLabel.text = "Dev Info: pack available = "+isLevelPackAvailable()+", bought = "+platform.isBought+", currentLevel = "+SettingsDAO(platform).getCurrentLevel()
    }

    private fun createTestObject(): GameObject {
        val result = GameObject()
        result.size = GameVector(100.0, 100.0)
        result.pos = GameVector(0.0, 0.0)
        result.setBackgroundColor(platform.getCustomColor(0,100,0))
        result.text = "Test!!!"
        result.isVisible = true
        return result
    }

    private fun createInfoLabel(): GameObject {
        val result = GameObject()
        result.size = GameVector(view.screenSize.x, 20.0)
        result.pos = GameVector(view.screenSize.x / 2, 10.0)
        result.setBackgroundColor(color1)
        result.image = platform.getImage(ImageResource.MENU_PANEL)
        result.isVisible = true
        result.text = "Choose Level"
        result.textSize = 30.0
        result.textColor = color2
        result.textOutlineColor = platform.getColorBlack()
        result.textFont = platform.getFont(Font.THICKHEAD)
        return result
    }

    private fun createMenuButton(): GameObject {
        val result = GameObject()
        result.size = GameVector(view.screenSize.x / 2, 20.0)
        result.pos = GameVector(view.screenSize.x / 2, view.screenSize.y - 20.0)
        result.setBackgroundColor(color1)
        result.isVisible = true
        result.text = "Menu"
        result.textSize = 23.0
        result.textColor = color2
        result.textOutlineColor = platform.getColorBlack()
        result.isTouchable = true
        result.image = platform.getImage(ImageResource.MENU_PANEL)
        result.textFont = platform.getFont(Font.THICKHEAD)
        result.touchAction = GameAction({
            platform.setPresenter(ShipnavBase(platform).createMenuPresenter(view))
        })
        return result
    }

    private fun createLevelButton(levelIndex: Int, showLevelNames: Boolean): GameObject {
        val result = GameObject()
        result.pos = getLevelButtonPos(levelIndex, true)
        result.size = GameVector(levelButtonWidth, levelButtonHeight)
        // The label is 1-based (index 0 shows "1"). With names enabled it reads like "1 (name)"
        // and drops to text size 8.
        result.text = (levelIndex+1).toString()+(if (showLevelNames) " ("+platform.getRawResourceName(RawResource.LEVEL, levelIndex)+")" else "")
        result.setBackgroundColor(color1)
        result.isVisible = true
        result.textSize = 30.0
        if (showLevelNames) {
            result.textSize = 8.0
        }
        result.textColor = color2
        result.textOutlineColor = null
        result.textShadowOffset = GameVector(0.2, 0.2)
        result.textShadowColor = platform.getColorBlack()
        result.textFont = platform.getFont(Font.THICKHEAD)
        result.image = platform.getImage(ImageResource.MENU_PANEL)
        result.isTouchable = true
        // The closure captures this button's `levelIndex`; locked indices are filtered later in
        // `startLevel`, not here.
        result.touchAction = GameAction( {
            startLevel(levelIndex)
        })

        return result
    }

    private fun createLockObject(levelIndex: Int): GameObject {
        val result = GameObject()
        result.pos = getLevelButtonPos(levelIndex, true)
        // Placed at the same center as the level button and slightly smaller than its 15×15.
        result.size = GameVector(13.0, 13.0)
        result.text = ""
        result.isVisible = true
        result.image = platform.getImage(ImageResource.LOCK)
        return result
    }

    /**
     * E.g. index 12 with `considerLevelPart`: slot 12+2-10 = 4, row 0, column 4, giving (4*20+40,
     * 0*20+35) = (120,35). Index 10 gives slot 2, so (80,35).
     */
    private fun getLevelButtonPos(levelIndex: Int, considerLevelPart: Boolean): GameVector {
        var slot = levelIndex
        // buttons of the second part start two slots later, leaving room for the back button
        if (considerLevelPart && slot >= levelsPerPart) {
            slot += 2
            slot -= levelsPerPart
        }
        // six buttons per row
        val y = slot / 6
        val x = slot - y * 6

        return GameVector(x * (levelButtonWidth + levelButtonSpace) + levelButtonLeft, y * (levelButtonHeight + levelButtonSpace) + levelButtonTop)
    }

    /**
     * Billing events are the only input handled; a purchase updates the dev label text but leaves
     * the buttons already in the model as they are.
     */
    override fun update(gameInput: GameInput, millisSinceLastUpdate: Long, renderStatistics: GameRenderStatistics) {
        if (gameInput.isBillingEventOccurred) {
            updateDevInfoLabel()
        }
    }

    private fun startLevel(levelIndex: Int) {
        platform.logger.debug("start level "+levelIndex)
        // A touch on a locked level is silently ignored.
        if (lockedLevels.contains(levelIndex)) {
            return
        }
        // Shows the 0-based index, unlike the 1-based button labels.
        infoLabel.text = "start level: "+levelIndex
        ShipnavBase(platform).startLevel(levelIndex, view)
    }

    override fun onClose() {
    }

    /**
     * Each button is followed directly by its lock object, if any, so the lock comes after the
     * button in the list.
     */
    fun createLevelButtons(indices: IntRange, buttonList: ArrayList<GameObject>, showLevelNames: Boolean, currentLevel: Int) {
        platform.logger.debug("indices = "+indices)
        for (idx in indices) {
            buttonList.add(createLevelButton(idx, showLevelNames))
            addLockObjectIfNeeded(buttonList, idx, currentLevel)
        }
    }

    private fun addLockObjectIfNeeded(uiObjects: ArrayList<GameObject>, levelIndex: Int, currentLevel: Int) {
        // Levels up to and including the current one are playable; e.g. current level 3 leaves
        // indices 0..3 open and locks 4 and above.
        if (levelIndex <= currentLevel) {
            return
        }

        lockedLevels.add(levelIndex)

        uiObjects.add(createLockObject(levelIndex))

    }

    private fun buyLevelPackActionPerformed() {
        platform.buyLevelPack()
    }
}

/**
 * File-private operators that let `GameVector` values be combined with `/`, `+` and `-`, each
 * delegating to the matching `GameMathsUtil` function.
 */
private operator fun GameVector.div(value: Double): GameVector = GameMathsUtil.divide(this, value)

private operator fun GameVector.plus(value: GameVector?): GameVector = GameMathsUtil.add(this, value)

private operator fun GameVector.minus(value: GameVector?): GameVector = GameMathsUtil.subtract(this, value)
