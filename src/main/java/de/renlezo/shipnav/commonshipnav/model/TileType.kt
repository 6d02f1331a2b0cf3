/*
 * Enumerates the kinds of map tiles: one concrete surface, wall pieces named by the sides or
 * corners they close, four lawn variants and four currents.
 */
package de.renlezo.shipnav.commonshipnav.model

/**
 * This is an element of the map.
 * Examples: CONCRETE_A, WALL_TOP, ...
 */
enum class TileType {
    CONCRETE_A,

    WALL_TOP,
    WALL_BOTTOM,

    WALL_LEFT,
    WALL_RIGHT,
    WALL_ALL_SIDES,
    WALL_FULL,

    WALL_TOP_LEFT,
    WALL_TOP_RIGHT,
    WALL_BOTTOM_LEFT,
    WALL_BOTTOM_RIGHT,

    WALL_TOP_LEFT_OUTSIDE,
    WALL_TOP_RIGHT_OUTSIDE,
    WALL_BOTTOM_LEFT_OUTSIDE,
    WALL_BOTTOM_RIGHT_OUTSIDE,

    WALL_TOP_BOTTOM,
    WALL_TOP_BOTTOM_START_LEFT,
    WALL_TOP_BOTTOM_START_RIGHT,
    WALL_TOP_BOTTOM_END_LEFT,
    WALL_TOP_BOTTOM_END_RIGHT,

    LAWN_A,
    LAWN_B,
    LAWN_C,
    LAWN_D,

    /**
     * Each current variant names one of four directions.
     */
    CURRENT_UP,
    CURRENT_LEFT,
    CURRENT_RIGHT,
    CURRENT_DOWN


}
