/*
 * Checked exception that only wraps another exception as its cause.
 */
package de.renlezo.shipnav.commonstatistics.exception;

public class StatisticsCommunicationException extends Exception{
	public StatisticsCommunicationException(Exception cause) {
		super(cause);
	}

}
