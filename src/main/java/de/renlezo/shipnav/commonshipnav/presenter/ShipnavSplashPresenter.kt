/*
 * Shows the title screen over a demo scene of water tiles, enemy ships and a player ship, while
 * measuring how fast the device renders. Each update feeds frame timings into rolling windows of
 * the last 60 samples and shows their averages in a debug label. Once two seconds have passed
 * since construction, it reports the averages to the platform once. It then either moves on to the
 * menu or play presenter, or shows a too-slow message with a close button. Property initializers
 * build the objects first, and then init assembles them into the screen model for the view.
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
import de.renlezo.shipnav.commonshipnav.base.ShipNavUtil.average
import de.renlezo.shipnav.commonshipnav.base.ShipnavBase
import de.renlezo.shipnav.commonshipnav.base.Types
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO
import de.renlezo.shipnav.commonshipnav.dao.StateDAO
import de.renlezo.shipnav.commonshipnav.logic.ShipNavCreateLevelLogic
import de.renlezo.shipnav.commonshipnav.model.ShipNavConstants
import kotlin.math.roundToInt

class ShipnavSplashPresenter(
    private val platform: Platform,
    private val view: GameScreenView
) : GameScreenPresenter {

    /**
     * Each colour comes from its own new ShipnavBase built on the same platform.
     */
    private val colorMain1 = ShipnavBase(platform).getColorMain1()
    private val colorMain2 = ShipnavBase(platform).getColorMain2()

    /**
     * This guard makes the report-and-decide step in update run only once, whichever way the
     * decision goes.
     */
    private var done = false
    private val screenShowDurationInMillis = 2000
    /**
     * This limit is compared with the average draw duration over the recent frames, not with any
     * single frame.
     */
    private val maximumDrawDurationInMillisToAllowPlay = 160
    private val tooSlowMessageText = "Your device is too slow to play the game :-("

    private val presenterUtil: ShipnavPresenterUtil = ShipnavPresenterUtil(platform)

    private val startButton = createStartButton()
    /**
     * Kotlin runs property initializers in declaration order, and createInfoLabel reads
     * colorMain2, which is declared above, so it is already set here.
     */
    private val infoLabel: GameObject = createInfoLabel()
    private val logger: CommonLogger = platform.getLogger()!!
    private val createLevelLogic = ShipNavCreateLevelLogic(platform)
    /**
     * This label's text is replaced on every update with the averaged timings; init makes it
     * visible only when a dev mode code is provided.
     */
    private val infoLabelObject: GameObject =
        presenterUtil.createGameObject(
            view.getScreenSize().x / 2,
            95.0,
            GameVector(140.0, 10.0),
            platform.getColorYellow(),
            "",
            font = platform.getFont(Types.Font.PLAIN),
            textSize = 12.0,
        )
    /**
     * This stays hidden from init until update finds the average draw time above the limit.
     */
    private val tooSlowMessage =
        presenterUtil.createGameObject(
            view.getScreenSize().x / 2,
            40.0,
            GameVector(view.getScreenSize().x, view.getScreenSize().y + 40.0),
            platform.getColorGray(),
            tooSlowMessageText,
            font = platform.getFont(Types.Font.PLAIN),
            textSize = 24.0,
            textColor = platform.getColorBlack(),
            textOutlineColor = null,
        )
    /**
     * Touching this asks the platform to quit; it is shown together with tooSlowMessage.
     */
    private val closeButton =
        presenterUtil.createGameObject(
            view.getScreenSize().x / 2,
            80.0,
            GameVector(50.0, 10.0),
            platform.getCustomColor(100, 100, 100),
            "CLOSE",
            touchable = true,
            touchAction = { platform.quit() },
            font = platform.getFont(Types.Font.PLAIN),
            textSize = 24.0,
            textOutlineColor = null,
        )

    private val background: GameObject = presenterUtil.createGameObject(
        x = view.getScreenSize().x / 2,
        y = view.getScreenSize().y / 2,
        size = view.getScreenSize(),
        color = null,
        text = "",
        image = Types.ImageResource.TITLE_SCREEN
    )

    /**
     * Each list is a rolling window that updateTimeStatistics caps at 60 entries by dropping the
     * oldest.
     */
    private val lastIdleTimes = ArrayList<Long>()
    private val lastDrawDurations = ArrayList<Long>()
    private val lastUpdateDurations = ArrayList<Long>()
    private val lastFPS = ArrayList<Long>()

    /**
     * The two-second display window is timed from construction, not from the first update.
     */
    private val startTime = System.currentTimeMillis()

    /**
     * This block comes after all the property initializers, so every object it puts into the model
     * already exists when createScreenModel runs.
     */
    init {
        logger.debug("Hello! Init Splash")
        tooSlowMessage.visible = false
        closeButton.visible = false
        infoLabelObject.visible = SettingsDAO(platform).isDevModeCodeProvided()
        view.setModel(createScreenModel())
        view.cameraPosToCenter()
    }

    override fun onClose() {
    }

    private fun createInfoLabel(): GameObject {
        val result = GameObject()
        result.size = GameVector(view.getScreenSize().x, 20.0)
        result.pos = GameVector(view.getScreenSize().x / 2, 30.0)
        result.visible = true
        result.text = "Ship Navigator"
        result.textFont = platform.getFont(Types.Font.THICKHEAD)
        result.textSize = 60.0
        result.textColor = colorMain2
        result.textOutlineColor = platform.getColorBlack()
        return result
    }

    private fun createStartButton(): GameObject {
        val result = GameObject()
        result.size = GameVector(view.getScreenSize().x / 2, 20.0)
        result.pos = GameVector(view.getScreenSize().x / 2,
            view.getScreenSize().y - 20.0)
        result.visible = true
        result.text = "START"
        result.blinkingInterval = 500
        result.textSize = 30.0
        result.textColor = platform.getColorRed()
        result.textOutlineColor = platform.getColorYellow()
        result.touchable = true
        result.touchAction = object: GameAction {
            override fun onAction() {
                startActionPerformed()
            }
        }

        return result
    }

    /**
     * With no saved state the menu presenter is set, otherwise the play presenter with 0 is set.
     * This runs from the start button's touch action and also automatically from update when the
     * device is fast enough.
     */
    private fun startActionPerformed() {
        val stateDAO = StateDAO(platform)
        val latestState = stateDAO.loadCurrentState()
        if (latestState == null) {
            platform.setPresenter(ShipnavBase(platform).createMenuPresenter(view))
        } else {
            platform.setPresenter(ShipnavBase(platform).createPlayLevelGamePresenter(view, 0))
        }
    }

    override fun update(
        gameInput: GameInput,
        millisSinceLastUpdate: Long,
        renderStatistics: GameRenderStatistics
    ) {
        // The windows are refreshed first, so the label and the decision below include this
        // frame's sample.
        updateTimeStatistics(millisSinceLastUpdate, renderStatistics)
        infoLabelObject.text = "fps: ${average(lastFPS)}, idle:${average(lastIdleTimes)}, upd:${average(lastUpdateDurations)}, drw:${average(lastDrawDurations)}"
        // The check uses a strict greater-than, so the first update after more than 2000 ms have
        // elapsed triggers it, for example at 2001 ms.
        if (!done && System.currentTimeMillis() - startTime > screenShowDurationInMillis) {
            platform.addStatistics(
                average(lastFPS).toDouble(),
                average(lastIdleTimes).toDouble(),
                average(lastDrawDurations).toDouble(),
                average(lastUpdateDurations).toDouble(),
                null,
                null,
                null,
                "splash")
            platform.sendStatisticsIfNotBusy()
            // For example, an average draw time of 170 ms is above 160, so the message and close
            // button appear. An average of exactly 160 does not pass the strict comparison, so the
            // game starts.
            if (average(lastDrawDurations) > maximumDrawDurationInMillisToAllowPlay) {

                tooSlowMessage.visible = true
                closeButton.visible = true
            } else {
                startActionPerformed()
            }
            // Setting done in both branches stops statistics from being sent again on later
            // updates while the slow-device message stays on screen.
            done = true
        }
    }

    private fun updateTimeStatistics(millisSinceLastUpdate: Long, renderStatistics: GameRenderStatistics) {
        // Long integer division truncates, so 16 ms gives 1000/16 = 62 fps. An interval of 0 ms is
        // recorded as 0 fps instead of dividing by zero.
        val fps = if (millisSinceLastUpdate != 0L) (1000/millisSinceLastUpdate).toInt() else 0

        lastFPS.add(fps.toLong())
        // Removing index 0 drops the oldest sample, keeping at most 60, which is about one second
        // at 60 fps.
        if (lastFPS.size > 60) { lastFPS.removeAt(0) }

        lastIdleTimes.add(renderStatistics.getIdleTime())
        if (lastIdleTimes.size > 60) { lastIdleTimes.removeAt(0) }

        lastDrawDurations.add(renderStatistics.getDrawDuration())
        if (lastDrawDurations.size > 60) { lastDrawDurations.removeAt(0) }

        lastUpdateDurations.add(renderStatistics.getUpdateDuration())
        if (lastUpdateDurations.size > 60) { lastUpdateDurations.removeAt(0) }
    }

    private fun createScreenModel(): GameScreenModel {
        val result = GameScreenModel()
        result.uiObjects = arrayListOf(background, infoLabel, infoLabelObject, tooSlowMessage, closeButton)
        // The scene layers are filled from the helpers below, which all place objects by tile size
        // and ShipnavBase.virtualSize.
        result.backgroundObjects = createTiles()
        result.enemyObjects = createEnemyShips()
        result.playerObjects = listOf(createPlayerShip())
        result.foregroundObjects = listOf()

        result.backgroundColor = platform.getCustomColor(255, 96, 0)
        return  result
    }

    private fun createBackground(): GameObject{
        val virtualSize = ShipnavBase.virtualSize
        val center = GameMathsUtil.divide(virtualSize, 2.0)
        return presenterUtil.createGameObject(center.x, center.y,
            virtualSize, platform.getColorBlue(), "")
    }

    /**
     * Ten enemy ships are placed in one row at y = 2 × TILE_SIZE_Y, with x running from 1 ×
     * TILE_SIZE_X up to 10 × TILE_SIZE_X.
     */
    private fun createEnemyShips():List<GameObject> {
        return ArrayList<GameObject>().apply {
            for (i in 1..10) {
                add(
                    createLevelLogic.createGameObject(
                    GameVector(i * ShipnavPlayPresenter.TILE_SIZE_X, 2 * ShipnavPlayPresenter.TILE_SIZE_Y),
                    ShipNavConstants.ENENY_SHIP_SIZE,
                    null,
                    "",
                    0.0,
                    0.0,
                    Types.ImageResource.ENEMY_SHIP,
                    null,
                    null
                ))
            }
        }
    }

    /**
     * The single player ship sits at a fixed point (50, 50) with the standard player size and ship
     * image.
     */
    private fun createPlayerShip(): GameObject {
        return createLevelLogic.createGameObject(
            GameVector(50.0, 50.0),
            ShipNavConstants.PLAYER_SHIP_SIZE,
            null,
            "",
            0.0,
            0.0,
            Types.ImageResource.SHIP,
            null,
            null
        )
    }

    /**
     * The tile grid covers the virtual size divided by the tile size, rounded, plus extra rows and
     * columns: the ranges are inclusive and end at count + 1. For example, tilesX = 10.4 rounds to
     * 10 and gives columns 0..11, which is 12 columns.
     */
    private fun createTiles(): List<GameObject> {
        return ArrayList<GameObject>().apply {
            val tilesX = ShipnavBase.virtualSize.x / ShipnavPlayPresenter.TILE_SIZE_X
            val tilesY = ShipnavBase.virtualSize.y / ShipnavPlayPresenter.TILE_SIZE_Y

            for (x in 0..15) {
                for (tileX in 0..tilesX.roundToInt() + 1) {
                    for (tileY in 0..tilesY.roundToInt() + 1) {

                        add(createLevelLogic.createLevelTile(tileX, tileY, Types.ImageResource.WATER_A))
                    }
                }
            }
        }
    }

}
