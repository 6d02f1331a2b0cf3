/*
 * Holds shared game constants, here the up, down and drag touch kinds.
 */
package de.renlezo.shipnav.commongame.base;

public class GameConstants {
    public static enum TouchType{
        UP,
        DOWN,
        DRAG
    }

}
