/*
 * Declares a logger contract for debug text and for reporting throwables.
 */
package de.renlezo.shipnav.commongame.base;

public interface CommonLogger {
    void debug(String text);

    void error(Throwable t);
}
