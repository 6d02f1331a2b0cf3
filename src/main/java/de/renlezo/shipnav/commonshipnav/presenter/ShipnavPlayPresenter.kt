/*
 * Runs one level of the ship-navigation game as a screen presenter: it builds a PlayModel from a
 * stored level or a saved state, turns it into a GameScreenModel of level objects plus a fixed set
 * of UI objects, and hands that model to the view. Each frame, update reads input, then advances
 * animations, movement, ship speed, sinking, the finish animation, the timer and collisions, and
 * keeps the camera and the minimap marker on the ship. The playModel flags levelPaused,
 * levelFinished, playerShipSinking, levelComplete and levelFailed decide which of these steps run
 * and which buttons and messages show. Touched objects are dispatched by id to restart, pause,
 * resume, menu and level-choice actions. onClose pauses and saves the state so that loadState can
 * resume it on the next start.
 */
package de.renlezo.shipnav.commonshipnav.presenter

import de.renlezo.shipnav.commongame.base.CommonLogger
import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.logic.GameScreenLogic
import de.renlezo.shipnav.commongame.model.GameColor
import de.renlezo.shipnav.commongame.model.GameFont
import de.renlezo.shipnav.commongame.model.GameImage
import de.renlezo.shipnav.commongame.model.GameInput
import de.renlezo.shipnav.commongame.model.GameObject
import de.renlezo.shipnav.commongame.model.GamePointer
import de.renlezo.shipnav.commongame.model.GameRenderStatistics
import de.renlezo.shipnav.commongame.model.GameScreenModel
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter
import de.renlezo.shipnav.commongame.util.GameMathsUtil
import de.renlezo.shipnav.commongame.view.GameScreenView
import de.renlezo.shipnav.commonshipnav.base.ShipNavUtil
import de.renlezo.shipnav.commonshipnav.base.ShipnavBase
import de.renlezo.shipnav.commonshipnav.base.Types
import de.renlezo.shipnav.commonshipnav.dao.LevelDAO
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO
import de.renlezo.shipnav.commonshipnav.dao.StateDAO
import de.renlezo.shipnav.commonshipnav.logic.ShipNavCreateLevelLogic
import de.renlezo.shipnav.commonshipnav.logic.ShipNavPlayLogic
import de.renlezo.shipnav.commonshipnav.model.InputMode
import de.renlezo.shipnav.commonshipnav.model.PlayModel
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants
import kotlin.math.abs

/**
 * levelIndex is mutable because loadState replaces it with the level index stored in a saved game.
 */
class ShipnavPlayPresenter (private val platform: Platform, private val view: GameScreenView, var levelIndex: Int) : GameScreenPresenter{

    companion object {
        private var MILLIS_PER_SECOND = 1000.0
        private val MAXIMUM_ROTATION = 360.0

        /**
         * MAXIMUM_STEERING bounds playModel.steeringRotation to ±90 in both input modes. The
         * forward and backward limits clamp ship speed in updatePlayerShipSpeed, and together they
         * span the speed bar's range of 18.
         */
        private var MAXIMUM_STEERING = 90.0
        private var MAXIMUM_FORWARD_SPEED = 12.0
        private var MAXIMUM_BACKWARDS_SPEED = -6.0

        /**
         * Ids matched against touched objects in processTouchedObject.
         */
        private var MOVE_LEFT = "moveLeft"
        private var MOVE_RIGHT = "moveRight"
        private var MOVE_UP = "moveUp"
        private var MOVE_DOWN = "moveDown"

        private var BUTTON_MENU = "menu"
        private var BUTTON_PAUSE = "pause"

        private val PLAYER_SHIP = "playerShip"

        /**
         * Friction per second that pulls ship speed toward zero, applied even when the ship is not
         * steering.
         */
        private var WATER_SLOW_DOWN_FACTOR = 0.5

        /**
         * Extra friction per unit of steering: 12 / 5 / 90 ≈ 0.0267, so steering at the full 90
         * adds 2.4 per second to the base 0.5.
         */
        private var SHIP_SLOW_DOWN_DUE_TO_STEERING_FACTOR = MAXIMUM_FORWARD_SPEED / 5 / MAXIMUM_STEERING


        /**
         * The acceleration factor scales accelerationSpeed into speed gained per second, and the
         * rotation factor scales how fast steering turns the ship (see updateGameObjectPositions).
         */
        private var SHIP_ACCELERATION_FACTOR = 0.7
        private var SHIP_ROTATION_FACTOR = 0.2

        private var BUTTON_RESTART_LEVEL = "restartLevel"
        private var BUTTON_NEXT_LEVEL = "openChooseLevelScreen"
        private var BUTTON_RESUME_LEVEL = "continueLevel"

        /**
         * Size of one level tile in world units; updatePosInMap divides the ship position by it to
         * get tile coordinates.
         */
        val TILE_SIZE_X = 10
        val TILE_SIZE_Y = 10
        val TILE_SIZE = GameVector(TILE_SIZE_X.toDouble(), TILE_SIZE_Y.toDouble())

        /**
         * Minimap size and reference point. MAP_VIEW_POS works out to (165, 15), and
         * updatePosInMap subtracts half of MAP_VIEW_SIZE from positions computed against it.
         */
        private val MAP_VIEW_SIZE = GameVector(30.0, 30.0)
        private val MAP_VIEW_POS = GameVector(180.0 - MAP_VIEW_SIZE.x / 2.0, MAP_VIEW_SIZE.y / 2.0)

    }

    private val color1 = ShipnavBase(platform).getColorMain1()
    private val color2 = ShipnavBase(platform).getColorMain2()

    private val presenterUtil = ShipnavPresenterUtil(platform)

    /**
     * Wall-clock milliseconds spent in the last collision check; it is measured in update and
     * pushed into lastCollitionCheckDurations.
     */
    private var collisionCheckDuration: Long = 0
    /**
     * restartLevel replaces both models. Every UI update method reads these fields, so they must
     * be assigned before those methods run.
     */
    private var gameScreenModel: GameScreenModel = GameScreenModel()
    private var playModel: PlayModel = PlayModel()

    private val playLogic = ShipNavPlayLogic(platform)

    private val logger: CommonLogger = platform.getLogger()

    /**
     * Rolling windows of the last 60 samples each, filled by updateTimeStatistics and averaged for
     * the dev info label and for logStatistics.
     */
    private val lastIdleTimes = ArrayList<Long>()
    private val lastDrawDurations = ArrayList<Long>()
    private val lastCollitionCheckDurations = ArrayList<Long>()
    private val lastUpdateDurations = ArrayList<Long>()
    private val lastFPS = ArrayList<Long>()

    /**
     * Dev-only text label showing the averaged frame statistics; it is visible only when a dev
     * mode code is provided.
     */
    private val infoLabelObject = presenterUtil.createGameObject(100.0, 95.0, GameVector(140.0, 10.0), platform.colorYellow, "", 0.0, 0.0, null, null, platform.getFont(Types.Font.PLAIN), 12.0)


    private val buttonSize = GameVector(40.0, 15.0)
    private val gameScreenLogic = GameScreenLogic()
    /**
     * buttonMenu carries an id that processTouchedObject handles. buttonQuit has no id, so that
     * loop ignores it, and it carries a touchAction instead.
     */
    private val buttonMenu = presenterUtil.createGameObject(50.0, 60.0, buttonSize, color1,"Menu" , 0.0, 0.0, Types.ImageResource.MENU_PANEL, BUTTON_MENU, textColor = color2, textOutlineColor = platform.colorBlack, touchable = true)
    private val buttonQuit = presenterUtil.createGameObject(50.0, 60.0, buttonSize, color1,"Exit Game" , 0.0, 0.0,  Types.ImageResource.MENU_PANEL, null, textColor = color2, textOutlineColor = platform.colorBlack, touchable = true, touchAction={platform.quit()})

    /**
     * The pause button sits left of the minimap, at x = 173 - 30 = 143.
     */
    private val buttonPause = presenterUtil.createGameObject(173.0 - MAP_VIEW_SIZE.x, 7.0, GameVector(10.0, 10.0), null,"" , 0.0, 0.0, Types.ImageResource.PAUSE_BUTTON, BUTTON_PAUSE, touchable = true)

    /**
     * The dev buttons are laid out right to left, each one button width left of the previous: Dev
     * at x 128, Save at 118, Load at 108 and Scroll at 98. The Dev button jumps straight to the
     * finish animation.
     */
    private val buttonDev = presenterUtil.createGameObject(173.0 - MAP_VIEW_SIZE.x - 15.0, 7.0, GameVector(10.0, 10.0), platform.getColorGreen(),"Dev", 0.0, 0.0, null, null, touchable = true, touchAction = {startFinishAnimation()})
    private val buttonSave = presenterUtil.createGameObject(buttonDev.pos.x - buttonDev.size.x, buttonDev.pos.y, buttonDev.size, platform.getColorGreen(),"Save", 0.0, 0.0, null, null, textSize = 10.0, touchable = true, touchAction = {saveState()})
    private val buttonLoad = presenterUtil.createGameObject(buttonSave.pos.x - buttonDev.size.x, buttonDev.pos.y, buttonDev.size, platform.getColorGreen(),"Load", 0.0, 0.0, null, null, textSize = 10.0, touchable = true, touchAction = {loadState()})
    private val buttonScroll = presenterUtil.createGameObject(buttonLoad.pos.x - buttonDev.size.x, buttonDev.pos.y, buttonDev.size, platform.getColorGreen(),"Scroll", 0.0, 0.0, null, null, textSize = 10.0, touchable = true, touchAction = {toggleScrollMode()})

    /**
     * When true, update only pans the camera from pointer drags and skips all game logic.
     */
    private var scrollMode = false

    /**
     * HUD row along the top. Each symbol and amount is placed from the x of the previous object,
     * so the whole row shifts together if the first one moves.
     */
    private val starsLabelSymbol = presenterUtil.createGameObject(5.0, 5.0, GameVector(5.0, 5.0), null, "", 0.0, 0.0, Types.ImageResource.STAR_SYMBOL, null)
    private val starsLabelAmount = presenterUtil.createGameObject(starsLabelSymbol.pos.x + 7.0, 5.0, GameVector(10.0, 5.0), null, "", textShadowColor = platform.colorBlack)

    private val timeLabelSymbol = presenterUtil.createGameObject(starsLabelAmount.pos.x + 12.0, 5.0, GameVector(5.0, 5.0), null, "", 0.0, 0.0, Types.ImageResource.CLOCK, null)
    private val timeLabelAmount = presenterUtil.createGameObject(timeLabelSymbol.pos.x + 10.0, 5.0, GameVector(10.0, 5.0), null, "", textShadowColor = platform.colorBlack)

    private val windLabelSymbol = presenterUtil.createGameObject(timeLabelAmount.pos.x + 14.0, 5.0, GameVector(5.0, 5.0), null, "", 0.0, 0.0, Types.ImageResource.WIND_SYMBOL, null)
    private val windLabelDirection = presenterUtil.createGameObject(windLabelSymbol.pos.x + 6.0, 5.0, GameVector(5.0, 5.0), null, "", 0.0, 0.0, Types.ImageResource.WIND_DIRECTION_INDICATOR, null)
    private val windLabelSpeed = presenterUtil.createGameObject(windLabelDirection.pos.x + 6.0, 5.0, GameVector(10.0, 5.0), null, "", textShadowColor = platform.colorBlack)

    /**
     * Centre of the steering wheel and of its touch area; multi-pointer steering measures pointer
     * x against this point.
     */
    private val steeringWheelPos = GameVector(20.0, 80.0)
    private val steeringWheelShadowOffset = GameVector(1.0, 1.0)
    /**
     * The area is 40 wide, which gives the half-width of 20 that
     * updateSteeringDirectionMultiPointer divides by.
     */
    private val steeringWheelTouchInputAreaSize = GameVector(40.0, 40.0)

    /**
     * The touch area displays are created invisible; they only mark the regions the multi-pointer
     * handlers test touch-down positions against.
     */
    private val steeringWheelTouchInputAreaDisplay = presenterUtil.createGameObject(steeringWheelPos.x, steeringWheelPos.y, steeringWheelTouchInputAreaSize, platform.colorBlue,"steering wheel", visible = false)
    private val steeringWheel = presenterUtil.createGameObject(steeringWheelPos.x, steeringWheelPos.y, GameVector(25.0, 25.0), null,"", 0.0, 0.0, Types.ImageResource.STEERING_WHEEL, null)
    private val steeringWheelShadow = presenterUtil.createGameObject(steeringWheelPos.x + steeringWheelShadowOffset.x, steeringWheelPos.y + steeringWheelShadowOffset.y, GameVector(25.0, 25.0), null,"", 0.0, 0.0, Types.ImageResource.STEERING_WHEEL_SHADOW, null)
    /**
     * The speed bar touch area is 30 wide and 40 tall around (160, 80), so the top edge used in
     * updateSteeringSpeedMultiPointer is y 60.
     */
    private val speedBarPos = GameVector(160.0, 80.0)
    private val speedBarTouchInputAreaSize = GameVector(30.0, 40.0)
    private val speedBarBackground = createGameObject(speedBarPos, GameVector(10.0, 30.0), null,"", 0.0, 0.0, Types.ImageResource.SPEED_BAR, null)
    /**
     * Created at the origin; updateSpeedInfo moves it along the bar to reflect accelerationSpeed.
     */
    private val speedBarIndicator = presenterUtil.createGameObject(0.0, 0.0, GameVector(10.0, 5.0), null,"", 0.0, 0.0, Types.ImageResource.SPEED_INDICATOR, null)
    private val speedBarTouchInputAreaDisplay = presenterUtil.createGameObject(speedBarPos.x, speedBarPos.y, speedBarTouchInputAreaSize, platform.colorBlue,"speed bar", visible = false)
    /**
     * Default only; restartLevel replaces it with the input mode stored in settings.
     */
    private var inputMode = InputMode.MULTI_POINTER

    /**
     * Markers for up to three pointers, positioned by updateTouchPosMarkers.
     */
    private val touchPoint1 = presenterUtil.createGameObject(0.0, 0.0, GameVector(5.0, 5.0), platform.colorYellow,"(one)", visible = false)
    private val touchPoint2 = presenterUtil.createGameObject(0.0, 0.0, GameVector(5.0, 5.0), platform.colorRed,"(two)", visible = false)
    private val touchPoint3 = presenterUtil.createGameObject(0.0, 0.0, GameVector(5.0, 5.0), platform.colorBlue,"(three)", visible = false)
    private var debugText = ""

    private val messageObjectPos = GameVector(90.0, 10.0)
    /**
     * Arrows and hands appear only on the tutorial level and are animated by
     * playLogic.updateTutorialGameObjects from the elapsed level time.
     */
    private val tutorialArrows = createTutorialArrows()

    /**
     * The hand image is scaled by 0.05, giving 23.55 by 24.55 units.
     */
    private val handSize = GameMathsUtil.multiply(GameVector(471.0, 491.0), 0.05)
    private val tutorialDirectionHand = createGameObject(steeringWheelPos.x + 10, steeringWheelPos.y + 12, handSize, null,"", 0.0, 0.0, platform.getImage(Types.ImageResource.HAND))
    private val tutorialSpeedHand = createGameObject(speedBarPos.x + 10, speedBarPos.y, handSize, null,"", 0.0, 0.0, platform.getImage(Types.ImageResource.HAND))


    /**
     * All four messages share one position and size. restartLevel hides them, and the state
     * methods show whichever one fits.
     */
    private val levelCompleteMessageObject = createGameObject(messageObjectPos, GameVector(85.71428571428571, 11.428571428571429), null, "LEVEL COMPLETE", 0.0, 0.0, null, null, textColor = platform.colorGreen, textOutlineColor = platform.colorBlack, textSize = 32.0)
    private val levelPausedMessageObject = createGameObject(messageObjectPos, GameVector(85.71428571428571, 11.428571428571429), null, "LEVEL PAUSED", 0.0, 0.0, null, null, textColor = ShipnavBase(platform).getColorMain2(), textOutlineColor = platform.colorBlack, textSize = 32.0)
    private val levelFailedMessageObject = createGameObject(messageObjectPos, GameVector(85.71428571428571, 11.428571428571429), null, "TIME IS UP!", 0.0, 0.0, null, null, textColor = platform.getCustomColor(255, 60, 60), textOutlineColor = platform.colorBlack, textSize = 32.0)

    private val collectAllStarsFirstMessageObject = createGameObject(messageObjectPos, GameVector(85.71428571428571, 11.428571428571429), null, "", 0.0, 0.0, Types.ImageResource.COLLECT_ALL_STARS_FIRST_MESSAGE, null)

    /**
     * These buttons start at fixed positions that updateButtonVisibilityAndPos moves to the
     * choiceButtonPos slots for each state.
     */
    private var buttonRestartLevel = presenterUtil.createGameObject(50.0, 150.0, buttonSize, color1,"Restart Level" , 0.0, 0.0,  Types.ImageResource.MENU_PANEL, BUTTON_RESTART_LEVEL, textColor = color2, textOutlineColor = platform.colorBlack, touchable = true)
    private var buttonContinueLevel = presenterUtil.createGameObject(50.0, 90.0, buttonSize, color1,"Resume" , 0.0, 0.0,  Types.ImageResource.MENU_PANEL, BUTTON_RESUME_LEVEL, textColor = color2, textOutlineColor = platform.colorBlack, touchable = true)
    private var buttonNextLevel = presenterUtil.createGameObject(50.0, 120.0, buttonSize, color1,"Continue" , 0.0, 0.0,  Types.ImageResource.MENU_PANEL, BUTTON_NEXT_LEVEL, textColor = color2, textOutlineColor = platform.colorBlack, touchable = true)

    /**
     * Grid-based start value; createPlayModelFromLevel overwrites it with the ship position after
     * initLevel.
     */
    private var playerShipStartPos = playLogic.translateGridPosToPos(13, 17)

    /**
     * createGameScreenModel replaces this with the object that shows the level's minimap image.
     */
    private var mapGameObject = presenterUtil.createGameObject(0.0, 0.0, GameVector(0.0, 0.0))
    /**
     * One-unit red marker for the ship's place on the minimap, moved by updatePosInMap.
     */
    private var posOnMapGameObject = presenterUtil.createGameObject(MAP_VIEW_POS.x, MAP_VIEW_POS.y, GameVector(1.0, 1.0), platform.colorRed,
            "")

    /**
     * Four vertical slots, 20 units apart, used by the pause, fail and complete menus.
     */
    private val choiceButtonPos1 =  GameVector(90.0, 30.0)
    private val choiceButtonPos2 =  GameVector(90.0, 50.0)
    private val choiceButtonPos3 =  GameVector(90.0, 70.0)
    private val choiceButtonPos4 =  GameVector(90.0, 90.0)



    /**
     * Reset at most once per second at the end of update.
     */
    private var lastLoggingTime:Long = 0
    private var updatePositionMethodCalls = 0
    /**
     * Set by restartLevel to the first background object whose id is "water".
     */
    private var debugFirstWaterTile:GameObject? = null




    /**
     * A saved state takes precedence. A fresh PlayModel is built from levelIndex only when
     * loadState returns false.
     */
    init {
        val showDevButton = SettingsDAO(platform).isDevModeCodeProvided()
        buttonDev.visible = showDevButton
        buttonSave.visible = showDevButton
        buttonLoad.visible = showDevButton
        buttonScroll.visible = showDevButton
        infoLabelObject.visible = showDevButton

        // On success, loadState has already called restartLevel with the loaded model, so both
        // paths end with the view holding a screen model.
        if (!loadState()){
            playModel = PlayModel()
            gameScreenModel = restartLevel()
        }
    }


    /**
     * The raw arrow size is 100 by 145 scaled by 0.1, i.e. 10 by 14.5, and the left and right
     * arrows use the swapped size. The up and down arrows sit over the speed bar at x 160; the
     * left and right arrows sit either side of the wheel at x 8 and 32.
     */
    private fun createTutorialArrows():List<GameObject>{
        val rawArrowSize = GameMathsUtil.multiply(GameVector(100.0, 145.0), 0.1)
        val rawArrowSizeVertical = GameVector(rawArrowSize.y, rawArrowSize.x)


        val arrowUp = createGameObject(160.0, 60.0, rawArrowSize, null,"", 0.0, 0.0,  platform.getImage(Types.ImageResource.TUTORIAL_ARROW_UP))
        val arrowDown = createGameObject(arrowUp.pos.x, 90.0, rawArrowSize, null,"", 0.0, 0.0,  platform.getImage(Types.ImageResource.TUTORIAL_ARROW_DOWN))
        val arrowLeft = createGameObject(8.0, 80.0, rawArrowSizeVertical, null,"", 0.0, 0.0,  platform.getImage(Types.ImageResource.TUTORIAL_ARROW_LEFT))
        val arrowRight = createGameObject(32.0, 80.0, rawArrowSizeVertical, null,"", 0.0, 0.0,  platform.getImage(Types.ImageResource.TUTORIAL_ARROW_RIGHT))

        return listOf(arrowUp, arrowDown, arrowLeft, arrowRight)
    }

    /**
     * Enters the finishing phase. While levelFinished is set, update skips speed, sinking, stars,
     * vortexes and collisions, and updateLevelFinished counts down the 2 seconds before completing
     * the level.
     */
    private fun startFinishAnimation(){
        playModel.levelFinished = true
        playModel.levelFinishedAnimationRemainingSeconds = 2.0

        playModel.finishAnimationObjects = ShipNavCreateLevelLogic(platform).createFinishAnimationObjects(playModel.playerShip!!)
        // Adding the animation objects to playerObjects puts them into the screen model, so they
        // are drawn and pass through updateAnimations and updateGameObjectPositions.
        gameScreenModel.playerObjects.addAll(playModel.finishAnimationObjects.map { it.gameObject })

        // Logged with a null reason, which logStatistics reports as done.
        logStatistics(null)
    }

    /**
     * The early return keeps a repeated collision or timeout from restarting the sink animation or
     * overwriting the first fail reason.
     */
    private fun startPlayerShipSink(failReason: FailReason){
        if (playModel.playerShipSinking) return

        playModel.playerShipSinking = true
        // The sink animation runs down from 1.0; updatePlayerShipSinking shrinks the ship by this
        // factor and fails the level at 0.2.
        playModel.playerShipSinkAnimationPos = 1.0
        playModel.failReason = failReason
        logStatistics(failReason)
    }

    /**
     * Fills the existing playModel in place from the stored level and returns that same instance.
     * The list fields are cleared before refilling, so objects from an earlier run do not remain.
     */
    private fun createPlayModelFromLevel(levelIndex: Int):PlayModel{

        val createLevelLogic = ShipNavCreateLevelLogic(platform)

        val levelDAO = LevelDAO(platform)
        val level = levelDAO.readLevel(this.levelIndex)
        logger.debug("Level startPos = ${level.startPos}")
        logger.debug("Level targetPos = ${level.targetPos}")
        logger.debug("Level tiles = ${level.tiles}")


        playModel.levelIndex = levelIndex

        playModel.stars.clear()
        playModel.stars.addAll(createLevelLogic.createStarObjects(level))

        playModel.vortexes.clear()
        playModel.vortexes.addAll(createLevelLogic.createVortexObjects(level))


        playModel.playerShip = createLevelLogic.createPlayerObject(level)
        playModel.enemies = createLevelLogic.createEnemyObjects(level)


        playModel.currents.clear()
        playModel.currents.addAll(createLevelLogic.createCurrentTiles(level))


        playModel.targetPos = createLevelLogic.createTargetObject(level)
        playModel.tiles = createLevelLogic.createLevelTiles(level)
        playModel.backgoundTiles = createLevelLogic.createBackgroundTiles(level)
        playModel.levelTimeInSeconds = level.givenTimeInSeconds
        playModel.showMap = level.showMap
        playModel.levelSize = level.size
        playModel.mapColors = createLevelLogic.createMapColors(level)

        // initLevel runs before the start position is captured, so playerShipStartPos reflects
        // where initLevel placed the ship.
        playLogic.initLevel(playModel, level.startPos)
        playerShipStartPos = playModel.playerShip!!.pos

        playModel.windDirection = level.windDirection
        playModel.windSpeed = level.windSpeed


        // Clears the sink and finish state a previous attempt may have left, and restores full
        // ship size and visibility.
        playModel.playerShipSinking = false
        playModel.playerShip?.size = ShipNavConstants.PLAYER_SHIP_SIZE
        playModel.playerShip?.visible = true
        playModel.levelFinished = false


        return playModel
    }

    /**
     * Builds the minimap image with a one-tile border on each side, hence level size plus 2. The
     * map object is stored in mapGameObject before createUIObjects, so later visibility updates
     * act on the current map.
     */
    private fun createGameScreenModel(playModel: PlayModel):GameScreenModel{
        val createLevelLogic = ShipNavCreateLevelLogic(platform)

        //create map image and add as game object to game screen
        val mapImageSize = GameMathsUtil.add(GameVector(playModel.levelSize.x.toDouble(), playModel.levelSize.y.toDouble()), 2.0)
        val mapImage = platform.createGameImageFromColorMap(playModel.mapColors, mapImageSize, platform.getCustomColor(128, 0,0, 255))
        mapGameObject = createMapObject(mapImage)

        val uiObjects = createUIObjects(mapGameObject)
        // The ship and the target are required here. The !! throws if either is missing, and the
        // exception travels up to the catch in restartLevel() or loadState.
        val screenModel = createLevelLogic.createGameScreenModel(playModel.playerShip!!, playModel.targetPos!!, playModel.stars, playModel.vortexes, playModel.currents, playModel.enemies.map { it.gameObject }, playModel.tiles, playModel.backgoundTiles, uiObjects)
        updateUIObjectPositions()
        return screenModel
    }

    /**
     * Every UI object is added once, whatever its visibility; the state methods later toggle
     * visibility rather than adding or removing objects.
     */
    private fun createUIObjects(mapObject: GameObject):List<GameObject>{
        val result = ArrayList<GameObject>()

        result.add(steeringWheelTouchInputAreaDisplay)
        result.add(speedBarTouchInputAreaDisplay)
        result.add(steeringWheelShadow)
        result.add(steeringWheel)
        result.add(infoLabelObject)
        result.add(speedBarBackground)
        result.add(speedBarIndicator)



        // The tutorial arrows and hands become part of the screen only on the tutorial level.
        if (levelIndex == ShipNavConstants.TUTORIAL_LEVEL_INDEX){
            result.addAll(tutorialArrows)
            result.add(tutorialDirectionHand)
            result.add(tutorialSpeedHand)
        }


        result.add(buttonMenu)
        result.add(buttonPause)
        result.add(buttonQuit)
        result.add(buttonDev)
        result.add(buttonLoad)
        result.add(buttonSave)
        result.add(buttonScroll)
        result.add(starsLabelSymbol)
        result.add(starsLabelAmount)
        result.add(timeLabelSymbol)
        result.add(timeLabelAmount)
        result.add(windLabelSymbol)
        result.add(windLabelSpeed)
        result.add(windLabelDirection)
        result.add(touchPoint1)
        result.add(touchPoint2)
        result.add(touchPoint3)
        result.add(mapObject)
        result.add(posOnMapGameObject)
        result.add(buttonRestartLevel)
        result.add(buttonNextLevel)
        result.add(buttonContinueLevel)
        result.add(collectAllStarsFirstMessageObject)
        result.add(levelCompleteMessageObject)
        result.add(levelPausedMessageObject)
        result.add(levelFailedMessageObject)

        return result
    }

    private fun createMapObject(mapImage: GameImage): GameObject {

        return createGameObject(MAP_VIEW_POS.x, MAP_VIEW_POS.y, MAP_VIEW_SIZE, null, "", 0.0, 0.0, mapImage)
    }


    /**
     * Rebuilds the current level. Any failure while building is logged, and the previous
     * gameScreenModel is returned.
     */
    private fun restartLevel():GameScreenModel{
        try {
            return restartLevel(createPlayModelFromLevel(levelIndex))
        } catch (e:Throwable){
            platform.getLogger().error(e)
        }
        return gameScreenModel
    }

    /**
     * this.playModel is assigned first because the update helpers called from
     * createGameScreenModel and below read the field, not the parameter.
     */
    private fun restartLevel(playModel: PlayModel):GameScreenModel{
        this.playModel = playModel
        gameScreenModel = createGameScreenModel(playModel)
        view.setModel(gameScreenModel)
        view.setCameraPos(playModel.playerShip!!.pos)

        levelCompleteMessageObject.visible = false
        levelFailedMessageObject.visible = false
        levelPausedMessageObject.visible = false
        collectAllStarsFirstMessageObject.visible = false

        updateMapVisibility()
        updateSpeedInfo()
        updateSteeringWheelInfo()
        updateButtonVisibilityAndPos()
        updateTimeLabel()
        updateWindInfoOnLevelStart()

        inputMode = SettingsDAO(platform).getInputMode()

        debugFirstWaterTile = debugFindFirstWaterTile()
        // A loaded state may already be in an end phase. A finished or complete level goes
        // straight to completion without replaying the animation, and a failed or sinking one goes
        // straight to the fail screen.
        if (playModel.levelComplete || playModel.levelFinished){
            finishLevelAfterFinishAnimation()
        } else if (playModel.levelFailed || playModel.playerShipSinking){
            failLevel(playModel.failReason)
        }

        return gameScreenModel
    }

    private fun updateMapVisibility(){
        mapGameObject.visible = playModel.showMap
        posOnMapGameObject.visible = playModel.showMap
    }

    /**
     * The wind labels show only when the wind speed is above zero. The speed is rounded to a whole
     * number, so 2.6 shows as 3, and the indicator's rotation is taken from windDirection through
     * GameMathsUtil.rotate with no added offset.
     */
    private fun updateWindInfoOnLevelStart(){
        val windExists = playModel.windSpeed > 0
        platform.logger.debug("windExists = $windExists")
        if (windExists){
            val windStrengthValue = Math.round(playModel.windSpeed).toInt()
            platform.logger.debug("playModel.windSpeed = ${playModel.windSpeed}")
            platform.logger.debug("windStrengthValue = $windStrengthValue")

            windLabelSpeed.text = windStrengthValue.toString()
            platform.logger.debug("windLabelSpeed.text = ${windLabelSpeed.text}")

            windLabelDirection.rotation = GameMathsUtil.rotate(playModel.windDirection, 0.0)
        }


        windLabelSpeed.visible = windExists
        windLabelDirection.visible = windExists
        windLabelSymbol.visible = windExists
    }

    /**
     * Linear scan that returns the first match, or null when no background object has that id.
     */
    private fun debugFindFirstWaterTile():GameObject?{
        for(backgroundObject in gameScreenModel.backgroundObjects){
            logger.debug("checking enemy object with id '${backgroundObject.id}'...")
            if (backgroundObject.id == "water"){
                return backgroundObject
            }
        }
        return null
    }

    /**
     * Marks the level complete and shows the success message. It is reached from
     * updateLevelFinished after the animation, or from restartLevel for a loaded finished state.
     */
    private fun finishLevelAfterFinishAnimation(){
        playModel.levelComplete = true
        levelCompleteMessageObject.visible = true

        val settingsDAO = SettingsDAO(platform)
        // Unlocks the next level only when the stored progress is not already past this one.
        // Finishing level 3 with progress 3 stores 4; finishing level 1 with progress 3 leaves it
        // at 3.
        if (settingsDAO.getCurrentLevel() <= playModel.levelIndex){
            settingsDAO.setCurrentLevel(playModel.levelIndex+1)
        }

        updateButtonVisibilityAndPos()
        platform.sendStatisticsIfNotBusy()
    }

    /**
     * Turns the fail reason into the fail message and stops the wind labels blinking. Once
     * levelFailed is set, update returns right after input processing, so only the buttons still
     * react.
     */
    private fun failLevel(failReason: FailReason){
        playModel.levelFailed = true
        playModel.failReason = failReason
        windLabelSpeed.blinkingInterval = null
        windLabelDirection.blinkingInterval = null
        windLabelSymbol.blinkingInterval = null
        levelFailedMessageObject.visible = true
        levelFailedMessageObject.text = when(failReason){
            FailReason.COLLISION -> "LEVEL FAILED"
            FailReason.TIMEOUT -> "TIME IS UP!"
        }
        updateButtonVisibilityAndPos()
        platform.sendStatisticsIfNotBusy()
    }
    /**
     * Both fail paths only start the sink animation; the level counts as failed once
     * updatePlayerShipSinking reaches its threshold.
     */
    private fun failLevelDueToCollision(){
        startPlayerShipSink(FailReason.COLLISION)
    }
    private fun failLevelDueToTimeout(){
        startPlayerShipSink(FailReason.TIMEOUT)
    }

    /**
     * Pause and resume only flip the flag, the message and the buttons; update skips all
     * simulation while levelPaused is true.
     */
    private fun pauseLevel(){
        playModel.levelPaused = true
        levelPausedMessageObject.visible = true
        updateButtonVisibilityAndPos()
    }
    private fun continueLevel(){
        playModel.levelPaused = false
        levelPausedMessageObject.visible = false
        updateButtonVisibilityAndPos()
    }

    /**
     * Replaces this presenter with the level-choice screen, reusing the same view.
     */
    private fun openChooseLevelScreen(){
        platform.setPresenter(ShipnavBase(platform).createChooseLevelPresenter(view))
    }


    /**
     * Picks the button set by phase: complete takes precedence over failed, and failed over
     * paused. When complete, Continue is in slot 1, Restart in 2 and Menu in 3, and Continue shows
     * only if levelIndex is below the number of level resources. When failed, Restart is in slot 1
     * and Menu in 2. When paused, Resume, Restart, Menu and Exit fill slots 1 to 4. While playing,
     * only the pause button shows.
     */
    private fun updateButtonVisibilityAndPos(){
        if (playModel.levelComplete){
            buttonRestartLevel.visible = true
            buttonMenu.visible = true
            buttonNextLevel.visible = playModel.levelIndex<platform.getRawResourceNumberOfElements(Types.RawResource.LEVEL)
            buttonPause.visible = false
            buttonQuit.visible = false

            buttonRestartLevel.pos = choiceButtonPos2
            buttonMenu.pos = choiceButtonPos3
            buttonNextLevel.pos = choiceButtonPos1

        } else if (playModel.levelFailed){
            buttonRestartLevel.visible = true
            buttonMenu.visible = true
            buttonNextLevel.visible = false
            buttonPause.visible = false
            buttonQuit.visible = false

            buttonRestartLevel.pos = choiceButtonPos1
            buttonMenu.pos = choiceButtonPos2

        } else if (playModel.levelPaused){
            buttonRestartLevel.visible = true
            buttonMenu.visible = true
            buttonNextLevel.visible = false
            buttonPause.visible = false
            buttonQuit.visible = true

            buttonContinueLevel.pos = choiceButtonPos1
            buttonRestartLevel.pos = choiceButtonPos2
            buttonMenu.pos = choiceButtonPos3
            buttonQuit.pos = choiceButtonPos4
        } else {
            buttonRestartLevel.visible = false
            buttonMenu.visible = false
            buttonNextLevel.visible = false
            buttonPause.visible = true
            buttonQuit.visible = false
        }
        // Resume depends on the paused flag alone, outside the branches above.
        buttonContinueLevel.visible = playModel.levelPaused
    }


    private fun updateUIObjectPositions(){
        updateSpeedInfo()
    }





    /**
     * Maps accelerationSpeed from -6..12 onto the bar's height, with full forward at the top. With
     * the bar at y 80 and 30 tall: 12 gives (12+6)/18 = 1 and y 65, 0 gives 6/18 and y 85, and -6
     * gives 0 and y 95.
     */
    private fun updateSpeedInfo(){
        val speedRange = MAXIMUM_FORWARD_SPEED + abs(MAXIMUM_BACKWARDS_SPEED)
        val speedValueForSpeedBar = (playModel.accelerationSpeed - MAXIMUM_BACKWARDS_SPEED) / speedRange

        speedBarIndicator.pos = GameVector(speedBarBackground.pos.x, speedBarBackground.pos.y - speedBarBackground.size.y / 2 + (1 - speedValueForSpeedBar) * speedBarBackground.size.y)
    }

    /**
     * Overload for image resources and text styling. It delegates to a new ShipnavPresenterUtil,
     * passing the position as separate x and y.
     */
    private fun createGameObject(pos: GameVector, size: GameVector, color: GameColor?, text:String, rotation:Double, speed:Double, image: Types.ImageResource?, id:String?, touchable: Boolean = false, font: GameFont = platform.getFont(Types.Font.THICKHEAD), textColor: GameColor = platform.colorBlack, textOutlineColor: GameColor? = platform.colorWhite, textSize:Double = 17.0): GameObject {
        return ShipnavPresenterUtil(platform).createGameObject(pos.x, pos.y, size, color, text, rotation, speed, image, id, font, textSize, textColor, textOutlineColor, touchable = touchable)
    }

    /**
     * Overload for an already loaded GameImage. It builds the object directly, always visible and
     * without an id.
     */
    private fun createGameObject(x: Double, y: Double, size:GameVector, color: GameColor?, text:String, rotation:Double, speed:Double, image: GameImage, touchable: Boolean = false): GameObject {
        val result = GameObject()
        val pos = GameVector()
        pos.x = x
        pos.y = y
        result.touchable = touchable
        result.visible = true
        result.pos = pos
        result.size = size
        result.backgroundColor = color
        result.text = text
        result.rotation = rotation
        result.speed = speed
        result.image = image
        return result
    }


    /**
     * Converts the frame time to seconds (16 ms gives 0.016) for every time-based step below.
     */
    override fun update(gameInput: GameInput, millisSinceLastUpdate: Long, renderStatistics: GameRenderStatistics) {
        val secondsSinceLastUpdate = millisSinceLastUpdate / MILLIS_PER_SECOND

        // Returns before the frame statistics are recorded, so the averages stop updating while
        // scrolling.
        if (scrollMode){
            updateScrolling(gameInput)
            return
        }

        updateTimeStatistics(millisSinceLastUpdate, renderStatistics)

        infoLabelObject.text = "fps: ${ShipNavUtil.average(lastFPS)}, idle:${ShipNavUtil.average(lastIdleTimes)}, upd:${ShipNavUtil.average(lastUpdateDurations)}, drw:${ShipNavUtil.average(lastDrawDurations)}"

        // Input is handled before the early returns, so the menu and restart buttons still work
        // after the level ends or while it is paused.
        processInput(gameInput)

        if (playModel.levelComplete || playModel.levelFailed) return

        if (playModel.levelPaused) return


        updateTouchPosMarkers(gameInput)

        // Movement runs before the speed and sinking updates, so a speed change takes effect on
        // the next frame.
        updateAnimations(secondsSinceLastUpdate)
        updateGameObjectPositions(secondsSinceLastUpdate)
        if (!playModel.levelFinished){
            updatePlayerShipSpeed(secondsSinceLastUpdate)
            updatePlayerShipSinking(secondsSinceLastUpdate)
        }

        // Counts down the finish animation. When it expires the level completes, and from the next
        // frame on update returns early.
        updateLevelFinished(secondsSinceLastUpdate)

        if (!playModel.levelFinished){
            playLogic.updateStars(playModel.stars)
            playLogic.updateVortexes(playModel.vortexes, secondsSinceLastUpdate)
        }

        // The timer keeps counting during the finish and sink animations.
        updateTime()
        updateWindInfoWhilePlaying()

        starsLabelAmount.text = "${playModel.collectedStars}/${playModel.stars.size}"

        updateMessages()


        // Collision checking is timed separately so its cost can be kept in its own statistics
        // window.
        val beginTimeCollisionCheck = System.currentTimeMillis()

        if (!playModel.levelFinished){
            updateCheckCollisions(secondsSinceLastUpdate)
        }

        collisionCheckDuration = System.currentTimeMillis() - beginTimeCollisionCheck

        // The camera follows the ship on every playing frame, which also overrides any manual
        // camera offset once scroll mode is turned off.
        updateCameraPos()
        updatePosInMap()

        if (levelIndex == ShipNavConstants.TUTORIAL_LEVEL_INDEX){
            playLogic.updateTutorialGameObjects(tutorialArrows, tutorialDirectionHand, tutorialSpeedHand, playModel.passedTimeInSeconds)
        }


        // lastLoggingTime is refreshed at most once per second; nothing else here reads it.
        if (System.currentTimeMillis() - lastLoggingTime > 1000){
            lastLoggingTime = System.currentTimeMillis()
        }
    }

    /**
     * Pans the camera by a tenth of the first pointer's drag distance each frame, so a 50-unit
     * drag moves it 5 units per frame.
     */
    private fun updateScrolling(gameInput: GameInput) {
        val movementVector = GameMathsUtil.multiply(getDragDistanceOfFirstPointer(gameInput), 0.1)
        view.setCameraPos(GameMathsUtil.add(view.getCameraPos(), movementVector))
    }

    /**
     * The wind labels blink during the first BLINKING_TIME_FOR_WIND_INFO_IN_SECONDS of the level
     * and stop afterwards. Elapsed time is measured as the given time minus the remaining time.
     */
    private fun updateWindInfoWhilePlaying(){
        if (playModel.windSpeed < 0) return

        val blinking = playModel.levelTimeInSeconds - playModel.remainingTimeInSeconds <= ShipNavConstants.BLINKING_TIME_FOR_WIND_INFO_IN_SECONDS
        val blinkingInterval:Long? = when(blinking){
            true -> 500L
            false -> null
        }

        windLabelSpeed.blinkingInterval = blinkingInterval
        windLabelDirection.blinkingInterval = blinkingInterval
        windLabelSymbol.blinkingInterval = blinkingInterval
    }






    /**
     * Counts down the 2-second finish phase. Once it drops below zero, all animation objects are
     * hidden and the level completes. Until then the ship is held still, and each animation object
     * hides itself when its own remainingSeconds reach zero.
     */
    private fun updateLevelFinished(secondsSinceLastUpdate: Double) {
        if (!playModel.levelFinished) return

        playModel.levelFinishedAnimationRemainingSeconds -= secondsSinceLastUpdate
        if (playModel.levelFinishedAnimationRemainingSeconds < 0.0){
            playModel.finishAnimationObjects.forEach { it.gameObject.visible = false }
            finishLevelAfterFinishAnimation()
            return
        } else {
            playModel.playerShip!!.speed = 0.0
        }

        playModel.finishAnimationObjects.forEach {
            if (it.gameObject.visible){
                it.remainingSeconds -= secondsSinceLastUpdate
                if (it.remainingSeconds <= 0.0){
                    it.gameObject.visible = false
                }
            }
        }
    }



    /**
     * Shrinks the ship linearly over time: after 0.5 s it is half size. Once the value falls to
     * 0.2, about 0.8 s in, the ship is hidden and failLevel ends the level.
     */
    private fun updatePlayerShipSinking(secondsSinceLastUpdate: Double) {
        if (!playModel.playerShipSinking) return

        playModel.playerShipSinkAnimationPos -= secondsSinceLastUpdate / 1.0

        playModel.playerShip?.speed = 0.0
        if (playModel.playerShipSinkAnimationPos > 0){
            playModel.playerShip?.size = GameMathsUtil.multiply(ShipNavConstants.PLAYER_SHIP_SIZE, playModel.playerShipSinkAnimationPos)
        }
        if (playModel.playerShipSinkAnimationPos <= 0.2){
            playModel.playerShip?.visible = false
            failLevel(playModel.failReason)
        }

    }



    /**
     * Returns without changes when there is no pointer map. Otherwise it hides the three markers
     * and moves the markers for the first three pointers, in map iteration order, to their
     * positions; pointers beyond the third get no marker.
     */
    private fun updateTouchPosMarkers(gameInput: GameInput) {

        val pointers = gameInput.pointers ?: return

        touchPoint1.visible = false
        touchPoint2.visible = false
        touchPoint3.visible = false

        pointers.values.forEachIndexed { index, gamePointer ->
            val touchPointObject = when(index){
                0 -> touchPoint1
                1 -> touchPoint2
                2 -> touchPoint3
                else -> null
            }
            touchPointObject?.let {
                if (gamePointer.pos != null) {
                    touchPointObject.pos = gamePointer.pos
                }
            }
        }
    }

    /**
     * Advances each object's own animation state by the frame time.
     */
    private fun updateAnimations(secondsSinceLastUpdate: Double) {
        for (gameObject in gameScreenLogic.getAllGameObjects(gameScreenModel, false)){
            gameScreenLogic.animate(gameObject, secondsSinceLastUpdate)
        }
    }

    /**
     * Blinks below 10 seconds and starts the timeout sink at zero or less. The text is minutes and
     * zero-padded seconds: 75 gives 1:15 and 7 gives 0:07.
     */
    private fun updateTimeLabel(){


        if (playModel.remainingTimeInSeconds < 10) timeLabelAmount.blinkingInterval = 500 else timeLabelAmount.blinkingInterval = null

        if (playModel.remainingTimeInSeconds <= 0) {
            failLevelDueToTimeout()
            timeLabelAmount.blinkingInterval = null
        }

        val minutes = playModel.remainingTimeInSeconds / 60
        val seconds = playModel.remainingTimeInSeconds - minutes * 60
        val leadingZero = if (seconds < 10) "0" else ""
        timeLabelAmount.text = "$minutes:$leadingZero$seconds"
    }

    /**
     * Counts down once whenever the wall-clock second changes, not once per elapsed second, so a
     * frame gap spanning several seconds still counts one. update skips this while paused or after
     * the level ends, so the first playing frame after a pause counts one second.
     */
    private fun updateTime(){
        val newTimeInSeconds = System.currentTimeMillis() / 1000
        if (playModel.lastUpdateTimeInSeconds != newTimeInSeconds){
            playModel.lastUpdateTimeInSeconds = newTimeInSeconds
            playModel.passedTimeInSeconds++
            playModel.remainingTimeInSeconds--

            updateTimeLabel()
        }

    }

    /**
     * Hides the collect-all-stars message once its end time has passed; updateCheckCollisions sets
     * that time 5000 ms ahead.
     */
    private fun updateMessages(){
        if (collectAllStarsFirstMessageObject.visible && System.currentTimeMillis() >= playModel.setCollectAllStarsFirstMessageEnd) collectAllStarsFirstMessageObject.visible = false
    }

    /**
     * Converts the ship position to tile coordinates, shifts it by the one-tile map border, takes
     * its fraction of the bordered level size and scales that onto the minimap. On x with a
     * 20-tile level, a ship at 50 is tile 5, or 6 with the border. The fraction is 6/22 ≈ 0.27,
     * giving an offset of about 8.2, so the marker lands at 165 + 8.2 - 15 ≈ 158.2.
     */
    private fun updatePosInMap(){
        val playerShipPos = playModel.playerShip!!.pos
        val tilePos = GameMathsUtil.divide(playerShipPos, TILE_SIZE)
        val tilePosWithBorder =  GameMathsUtil.add(tilePos, 1.0)
        val mapSizeInTiles = GameVector(playModel.levelSize.x + 2.0, playModel.levelSize.y + 2.0)
        val relativePos = GameMathsUtil.divide(tilePosWithBorder, mapSizeInTiles)
        val offsetOnMap = GameMathsUtil.multiply(relativePos, MAP_VIEW_SIZE)
        val uncenteredPosOnMap = GameMathsUtil.add(offsetOnMap, MAP_VIEW_POS)
        val posOnMap = GameMathsUtil.subtract(uncenteredPosOnMap, GameMathsUtil.divide(MAP_VIEW_SIZE, 2.0))

        posOnMapGameObject.pos = posOnMap

    }


    /**
     * Each list keeps only the newest 60 samples by dropping the oldest. FPS is 1000 divided by
     * the frame time in whole numbers, so 16 ms gives 62; a zero frame time records 0 instead of
     * dividing by zero.
     */
    private fun updateTimeStatistics(millisSinceLastUpdate: Long, renderStatistics: GameRenderStatistics){
        val currentFPS = if (millisSinceLastUpdate == 0L) 0 else (1000 / millisSinceLastUpdate).toInt()
        lastFPS.add(currentFPS.toLong())
        if (lastFPS.size > 60){
            lastFPS.removeAt(0)
        }
        lastIdleTimes.add(renderStatistics.idleTime)
        if (lastIdleTimes.size > 60){
            lastIdleTimes.removeAt(0)
        }
        lastDrawDurations.add(renderStatistics.drawDuration)
        if (lastDrawDurations.size > 60){
            lastDrawDurations.removeAt(0)
        }

        lastCollitionCheckDurations.add(collisionCheckDuration)
        if (lastCollitionCheckDurations.size > 60){
            lastCollitionCheckDurations.removeAt(0)
        }

        lastUpdateDurations.add(renderStatistics.updateDuration)
        if (lastUpdateDurations.size > 60){
            lastUpdateDurations.removeAt(0)
        }
    }

    /**
     * Enemy contact starts the collision sink, and the collision count rises on every frame an
     * overlap is found. Each colliding star is counted and hidden.
     */
    private fun updateCheckCollisions(secondsSinceLastUpdate: Double) {
        if (!gameScreenLogic.getAllCollidingObjects(playModel.playerShip, gameScreenModel.enemyObjects).isEmpty()) {
            failLevelDueToCollision()
            playModel.collisions++
        }

        val collidingStarObjects = gameScreenLogic.getAllCollidingObjects(playModel.playerShip, playModel.stars)
        for (star in collidingStarObjects) {

            playModel.collectedStars++
            star.visible = false
        }

        // Current tiles are handled by playLogic, which receives the frame time.
        playLogic.processCollisionWithCurrent(playModel, secondsSinceLastUpdate)

        val playerShipPos = playModel.playerShip!!.pos
        val targetPos = playModel.targetPos!!
        // Reaching the target with stars still missing only shows the reminder for 5 seconds,
        // renewed on every frame the ship stays in range. With all stars collected, the finish
        // animation starts.
        if (GameMathsUtil.getDistance(playerShipPos, targetPos.pos) < ShipNavConstants.DISTANCE_TO_CONSIDER_TARGET_REACHED){

            if (playModel.collectedStars < playModel.stars.size){
                playModel.setCollectAllStarsFirstMessageEnd = System.currentTimeMillis() + 5000
                collectAllStarsFirstMessageObject.visible = true
            } else {
                startFinishAnimation()
            }
        }
    }




    /**
     * Adds acceleration, applies friction toward zero without crossing it, then clamps to -6..12,
     * so with accelerationSpeed 0 the ship coasts to a stop. For example, speed 5,
     * accelerationSpeed 12, 0.1 s and steering 45 gives 5 + 12·0.1·0.7 = 5.84. Friction of 0.5 +
     * 0.0267·45 ≈ 1.7 per second then removes 0.17, leaving about 5.67.
     */
    private fun updatePlayerShipSpeed(secondsSinceLastUpdate: Double) {
        var playerSpeed = playModel.playerShip?.speed ?: 0.0
        playerSpeed += playModel.accelerationSpeed * secondsSinceLastUpdate * SHIP_ACCELERATION_FACTOR
        var speedReductionByWaterFriction = (WATER_SLOW_DOWN_FACTOR +  SHIP_SLOW_DOWN_DUE_TO_STEERING_FACTOR * abs(playModel.steeringRotation))
        if (playerSpeed > 0.0){
            playerSpeed -= speedReductionByWaterFriction * secondsSinceLastUpdate
            if (playerSpeed < 0.0) playerSpeed = 0.0
        } else if (playerSpeed < 0.0){
            playerSpeed += speedReductionByWaterFriction * secondsSinceLastUpdate
            if (playerSpeed > 0.0) playerSpeed = 0.0
        }
        if (playerSpeed > MAXIMUM_FORWARD_SPEED) playerSpeed = MAXIMUM_FORWARD_SPEED
        if (playerSpeed < MAXIMUM_BACKWARDS_SPEED) playerSpeed = MAXIMUM_BACKWARDS_SPEED

        playModel.playerShip?.speed = playerSpeed
    }

    /**
     * Moves every object with a nonzero speed along its rotation by speed times frame time.
     */
    private fun updateGameObjectPositions(secondsSinceLastUpdate: Double) {
        for (gameObject in gameScreenLogic.getAllGameObjects(gameScreenModel, false)) {
            if (gameObject.speed != 0.0) {
                val newLocation = GameMathsUtil.moveInDirection(gameObject.pos, gameObject.rotation, gameObject.speed * secondsSinceLastUpdate)
                gameObject.pos = newLocation
            }
        }


        // Turning scales with speed, so a stopped ship does not turn and a reversing ship turns
        // the other way. Steering 90 at speed 6 turns 90·0.2·6/6 = 18 per second.
        if (playModel.playerShip != null) {
            playModel.playerShip!!.rotation = GameMathsUtil.rotate(playModel.playerShip!!.rotation, playModel.steeringRotation * secondsSinceLastUpdate * SHIP_ROTATION_FACTOR * playModel.playerShip!!.speed / 6.0)
            // Wind drift is skipped while the finish animation runs.
            if (!playModel.levelFinished){
                playModel.playerShip!!.pos = playLogic.applyWind(playModel.playerShip!!, playModel.windDirection, playModel.windSpeed, secondsSinceLastUpdate)
            }
        }

        playLogic.updateEnemies(playModel.enemies, secondsSinceLastUpdate, ShipNavConstants.DISTANCE_TO_CONSIDER_PATH_POINT_REACHED)
    }

    private fun updateCameraPos(){
        view.setCameraPos(playModel.playerShip!!.pos)
    }

    /**
     * Shifts the camera 3 units per call in the given direction.
     */
    private fun moveCamera(x:Int, y:Int){
        view.setCameraPos(GameMathsUtil.add(view.getCameraPos(), GameVector((x*3).toDouble(), (y*3).toDouble())))
    }


    /**
     * The back button toggles pause unless the level is complete. Steering input is read only
     * while playing, using single- or multi-pointer handling according to inputMode, and touched
     * objects are processed in every phase.
     */
    private fun processInput(gameInput: GameInput) {

        if (gameInput.isBackButtonPressed && !playModel.levelComplete){
            if (playModel.levelPaused) continueLevel() else pauseLevel()
        }

        if (!playModel.levelPaused && !playModel.levelComplete && !playModel.levelFailed) {
            if (inputMode == InputMode.SINGLE_POINTER){
                updateSteeringSpeedSinglePointer(gameInput)
                updateSteeringDirectionSinglePointer(gameInput)
            } else {
                updateSteeringSpeedMultiPointer(gameInput)
                updateSteeringDirectionMultiPointer(gameInput)
            }

            updateShipPosWithSteering()
        }

        processTouchedObject(gameInput)
    }

    /**
     * Dispatches each touched object by its id; objects whose id is null or not listed here are
     * ignored in this loop.
     */
    private fun processTouchedObject(gameInput: GameInput) {
        for (touchedObject in gameInput.touchedObjects ?: emptyList()) {
            val id = touchedObject.id
            if (id == MOVE_DOWN){
                moveCamera(0, 1)
            } else if (id == MOVE_UP){
                moveCamera(0, -1)
            } else if (id == MOVE_LEFT){
                moveCamera(-1, 0)
            } else if (id == MOVE_RIGHT){
                moveCamera(1, 0)
            } else if (id == BUTTON_RESTART_LEVEL){
                restartLevel()
            } else if (id == BUTTON_NEXT_LEVEL){
                openChooseLevelScreen()
            } else if (id == BUTTON_RESUME_LEVEL){
                continueLevel()
            } else if (id == BUTTON_MENU){
                openMenu()
            } else if (id == BUTTON_PAUSE){
                pauseLevel()
            }
        }
    }

    /**
     * Replaces this presenter with the menu screen on the same view.
     */
    private fun openMenu() {
        platform.setPresenter(ShipnavBase(platform).createMenuPresenter(view))
    }

    /**
     * Uses the first pointer in the map's iteration order; a missing or empty map yields a zero
     * vector.
     */
    private fun getDragDistanceOfFirstPointer(gameInput: GameInput): GameVector {
        gameInput.pointers?.values?.let {
            for (gamePointer in it) {
                    return gamePointer.dragDistance
            }
        }
        return GameVector(0.0, 0.0)

    }

    /**
     * Horizontal drag steers at 3 per unit, clamped to ±90, so a drag of 10 gives 30 and a drag of
     * 40 gives 90. With no drag, steering resets to 0.
     */
    private fun updateSteeringDirectionSinglePointer(gameInput: GameInput){
        val dragDistance = getDragDistanceOfFirstPointer(gameInput)
        val steeringRotation = if (!GameMathsUtil.isZero(dragDistance)) {
            var sr = dragDistance.x * 3
            if (sr > MAXIMUM_STEERING) sr = MAXIMUM_STEERING
            if (sr < -MAXIMUM_STEERING) sr = -MAXIMUM_STEERING
            sr
        } else {
            0.0
        }
        playModel.steeringRotation = steeringRotation
    }

    /**
     * Only pointers whose touch-down lay in the wheel area steer, so a finger can slide out of the
     * area and keep steering. The horizontal offset is divided by the half-width of 20, clamped to
     * ±0.8 and scaled so that 0.8 means the full 90; an offset of 10 gives 0.5/0.8·90 = 56.25. The
     * last qualifying pointer wins, and with none, steering returns to 0.
     */
    private fun updateSteeringDirectionMultiPointer(gameInput: GameInput){
        val pointers = gameInput.pointers?.values ?: emptyList<GamePointer>()
        var steeringRotation = 0.0

        for (gamePointer in  pointers){
            if (GameMathsUtil.isInCenteredArea(gamePointer.touchDownPos, steeringWheelPos, steeringWheelTouchInputAreaSize)) {
                val distX = gamePointer.pos.x - steeringWheelPos.x
                val totalDistance = steeringWheelTouchInputAreaSize.x / 2
                var steerX = distX / totalDistance
                if (steerX < -0.8) steerX = -0.8
                if (steerX > 0.8) steerX = 0.8

                steeringRotation = steerX / 0.8 * MAXIMUM_STEERING
            }


        }
        playModel.steeringRotation = steeringRotation

    }

    /**
     * An upward drag accelerates at one unit per 3 units of drag, clamped to ±12, so dragging up
     * 18 gives 6. With no drag, acceleration returns to 0.
     */
    private fun updateSteeringSpeedSinglePointer(gameInput: GameInput){
        val dragDistance = getDragDistanceOfFirstPointer(gameInput)
        val accelerationSpeed = if (!GameMathsUtil.isZero(dragDistance)) {
            var speed = dragDistance.y / -3
            if (speed > MAXIMUM_FORWARD_SPEED) speed = MAXIMUM_FORWARD_SPEED
            if (speed < -MAXIMUM_FORWARD_SPEED) speed = -MAXIMUM_FORWARD_SPEED
            speed
        } else {
            0.0
        }
        playModel.accelerationSpeed = accelerationSpeed
        updateSpeedInfo()
    }



    /**
     * Maps the pointer's height in the 40-tall area to acceleration, with full forward at the top.
     * The outer fifth at each end saturates and the middle is rescaled: y 60 gives 1 and so 12, y
     * 80 gives 0.5 and so 3, and y 100 gives 0 and so -6. Only pointers that touched down in the
     * area count, the last one wins, and with none the acceleration is 0.
     */
    private fun updateSteeringSpeedMultiPointer(gameInput: GameInput){
        val speedRange = MAXIMUM_FORWARD_SPEED + abs(MAXIMUM_BACKWARDS_SPEED)
        val speedBarTouchInputAreaTop = speedBarPos.y - speedBarTouchInputAreaSize.y / 2.0


        val pointers = gameInput.pointers?.values ?: emptyList<GamePointer>()
        var accelerationSpeed =  0.0
        for (gamePointer in  pointers){
            if (GameMathsUtil.isInCenteredArea(gamePointer.touchDownPos, speedBarPos, speedBarTouchInputAreaSize)) {
                var distY = gamePointer.pos.y - speedBarTouchInputAreaTop

                val normalizedPos = distY / speedBarTouchInputAreaSize.y
                var normalizedInvertedPos = 1.0 - normalizedPos
                val minNormalized = 0.2
                if (normalizedInvertedPos < minNormalized) normalizedInvertedPos = minNormalized
                if (normalizedInvertedPos > 1 - minNormalized) normalizedInvertedPos = 1 - minNormalized
                normalizedInvertedPos -= minNormalized


                normalizedInvertedPos /= (1- minNormalized * 2)



                accelerationSpeed = normalizedInvertedPos * speedRange + MAXIMUM_BACKWARDS_SPEED
            }
        }

        playModel.accelerationSpeed = accelerationSpeed
        updateSpeedInfo()
    }


    private fun updateShipPosWithSteering() {
        updateSteeringWheelInfo()
    }

    /**
     * The wheel and its shadow rotate by the steering value, up to ±90.
     */
    private fun updateSteeringWheelInfo() {
        steeringWheel.rotation = playModel.steeringRotation
        steeringWheelShadow.rotation = playModel.steeringRotation
        steeringWheel.text = ""
    }

    /**
     * Persists the whole playModel; onClose and the dev Save button call it.
     */
    private fun saveState(){
        StateDAO(platform).saveCurrentState(playModel)
    }

    /**
     * The Scroll button turns a darker green while scroll mode is on.
     */
    private fun toggleScrollMode(){
        scrollMode = !scrollMode
        buttonScroll.backgroundColor = when (scrollMode){
            true -> platform.getCustomColor(0, 100, 0)
            false -> platform.getColorGreen()
        }
    }

    /**
     * Resumes a saved state if one exists, switching levelIndex to the saved level first. Returns
     * false when nothing is stored, or when loading throws, in which case the exception is logged.
     */
    private fun loadState():Boolean{
        try {
            val loadedPlayModel = StateDAO(platform).loadCurrentState()
            if (loadedPlayModel != null){
                levelIndex = loadedPlayModel.levelIndex
                restartLevel(loadedPlayModel)
                return true
            } else {
                return false
            }
        } catch (e:Exception){
            platform.logger.error(e)
            return false
        }
    }

    /**
     * A level still in play is paused before saving, so a reopened state resumes paused; levels
     * that have ended or are ending are saved as they are.
     */
    override fun onClose() {
        if (!playModel.levelComplete && !playModel.levelFailed && !playModel.levelFinished && !playModel.playerShipSinking) {
            pauseLevel()
        }

        saveState()
    }

    /**
     * Reports averaged frame statistics along with the level, the ship position ("?" when there is
     * no ship) and the remaining time. A null reason is reported as "done", and any other reason
     * as "failed:" followed by the reason.
     */
    private fun logStatistics(failReason: FailReason?){
        val success = when (failReason){
            null -> "done"
            else -> "failed: $failReason"
        }
        val position:String = when (playModel.playerShip){
            null -> "?"
            else -> "${playModel.playerShip!!.pos.x}, ${playModel.playerShip!!.pos.y}"
        }
        platform.addStatistics(ShipNavUtil.average(lastFPS).toDouble(), ShipNavUtil.average(lastIdleTimes).toDouble(), ShipNavUtil.average(lastDrawDurations).toDouble(), ShipNavUtil.average(lastUpdateDurations).toDouble(), playModel.levelIndex, position, playModel.remainingTimeInSeconds, success)
    }

    /**
     * In failLevel, COLLISION shows LEVEL FAILED and TIMEOUT shows TIME IS UP!
     */
    enum class FailReason{
        COLLISION,
        TIMEOUT
    }
}
