/*
 * Groups the game's resource, axis, font and raw-data enums inside Types. ShipNavResourceAccess
 * turns ImageResource and AnimationResource constant names into IDs and keys its tables by
 * AnimationResource, so renaming a constant changes those IDs. LevelDAO and LevelHtmlWriter fetch
 * level text through RawResource.LEVEL.
 */
package de.renlezo.shipnav.commonshipnav.base

class Types {
    /**
     * WATER_A also exists in AnimationResource. The different ID prefixes keep the two apart.
     */
    enum class ImageResource {
        SHIP, ENEMY_SHIP, CONCRETE_A, WALL_TOP, WALL_BOTTOM, WALL_LEFT, WALL_RIGHT, WALL_ALL_SIDES, WALL_FULL

        , WALL_TOP_LEFT, WALL_TOP_RIGHT, WALL_BOTTOM_LEFT, WALL_BOTTOM_RIGHT
        , WALL_TOP_LEFT_OUTSIDE, WALL_TOP_RIGHT_OUTSIDE, WALL_BOTTOM_LEFT_OUTSIDE, WALL_BOTTOM_RIGHT_OUTSIDE
        , WALL_TOP_BOTTOM, WALL_TOP_BOTTOM_START_LEFT, WALL_TOP_BOTTOM_START_RIGHT, WALL_TOP_BOTTOM_END_LEFT, WALL_TOP_BOTTOM_END_RIGHT
        , LAWN_A, LAWN_B, LAWN_C, LAWN_D, WATER_A, WATER_B

        , STEERING_WHEEL, STEERING_WHEEL_SHADOW, SPEED_BAR, SPEED_INDICATOR, WATER_C
        , PAUSE_BUTTON, LOCK, STAR, STAR_SYMBOL, COLLECT_ALL_STARS_FIRST_MESSAGE, CLOCK
        , GATE, VORTEX, WIND_SYMBOL, WIND_DIRECTION_INDICATOR, TITLE_SCREEN, BUY_LEVEL_PACK
        , MENU_PREV_ARROW, MENU_NEXT_ARROW, MENU_PANEL, HAND
        , TUTORIAL_ARROW_LEFT, TUTORIAL_ARROW_RIGHT, TUTORIAL_ARROW_UP, TUTORIAL_ARROW_DOWN
    }


    enum class Dimension3D {
        X,
        Y,
        Z
    }

    enum class Font {
        PLAIN, PLAIN_BOLD, MOONHOUSE, THICKHEAD
    }

    enum class AnimationResource {
        WATER_A, CURRENT_UP, CURRENT_DOWN, CURRENT_LEFT, CURRENT_RIGHT, TARGET
    }

    enum class RawResource {
        LEVEL
    }
}
