/*
 * Central factory that builds each screen's presenter for a given view, always with the same
 * Platform. It also supplies shared colours, the virtual screen size and the level-pack check. The
 * choose-level and menu presenters get init() before they are returned, while the other presenters
 * are returned as constructed. startLevel switches screens itself by installing a fresh play
 * presenter on the platform.
 */
package de.renlezo.shipnav.commonshipnav.base

import de.renlezo.shipnav.commongame.base.Platform
import de.renlezo.shipnav.commongame.model.GameColor
import de.renlezo.shipnav.commongame.model.GameVector
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter
import de.renlezo.shipnav.commongame.view.GameScreenView
import de.renlezo.shipnav.commonshipnav.dao.SettingsDAO
import de.renlezo.shipnav.commonshipnav.dao.StateDAO
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavAboutPresenter
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavChooseLevelPresenter
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavMenuPresenter
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavPlayPresenter
import de.renlezo.shipnav.commonshipnav.presenter.ShipnavSplashPresenter

class ShipnavBase(private val platform: Platform) {

    companion object {
        /**
         * Each access builds a new GameVector of 180 by 100 rather than returning a shared
         * instance.
         */
        val virtualSize: GameVector
            get() {
                return GameVector(180, 100)
            }
    }

    fun createPlayLevelGamePresenter(view: GameScreenView, levelIndex: Int): GameScreenPresenter {
        return ShipnavPlayPresenter(platform, view, levelIndex)
    }

    fun createChooseLevelPresenter(view: GameScreenView): GameScreenPresenter {
        val presenter = ShipnavChooseLevelPresenter(platform, view)
        presenter.init()
        return presenter
    }

    fun createMenuPresenter(view: GameScreenView): GameScreenPresenter {
        val result = ShipnavMenuPresenter(platform, view)
        result.init()
        return result
    }

    /**
     * Deletes the stored play state first, then builds and installs the play presenter. Anything
     * the new presenter reads from that state file during construction therefore finds nothing.
     */
    fun startLevel(levelIndex: Int, view: GameScreenView) {
        val stateDAO = StateDAO(platform)
        stateDAO.clearCurrentState()

        val newPresenter = createPlayLevelGamePresenter(view, levelIndex)
        platform.setPresenter(newPresenter)
    }

    fun createSpashScreenPresenter(view: GameScreenView): GameScreenPresenter? {
        return ShipnavSplashPresenter(platform, view)
    }

    fun createAboutPresenter(view: GameScreenView): GameScreenPresenter? {
        return ShipnavAboutPresenter(platform, view)
    }

    /**
     * Both colours are built by the platform from three fixed component values on each call.
     */
    fun getColorMain1(): GameColor {
        return platform.getCustomColor(163, 73, 8)
    }

    fun getColorMain2(): GameColor {
        return platform.getCustomColor(200, 200, 100)
    }

    /**
     * The cached purchase flag is checked first. The settings file is read only when that flag is
     * false.
     */
    fun isLevelPack1Available(): Boolean {
        return platform.readIsBoughtFromCache() || SettingsDAO(platform).isLevelPackCodeProvided()
    }


}
