/*
 * Checked exception carrying a message, optionally with the exception that caused it.
 */
package de.renlezo.shipnav.commonstatistics.exception;

public class StatisticsSenderException extends Exception {

	public StatisticsSenderException(String msg) {
		super(msg);
	}

	public StatisticsSenderException(String msg, Exception cause) {
		super(msg, cause);
	}

}
