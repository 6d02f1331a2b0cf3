/*
 * Forwards the game's CommonLogger calls unchanged to EasyAndroidLogger: debug texts to its debug
 * method and throwables to its error method.
 */
package de.renlezo.shipnav.android.base;

import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.shipnav.commongame.base.CommonLogger;

/**
 * The game's logger on Android, writing through EasyAndroidLogger.
 */
public class AndroidLogger implements CommonLogger {

	@Override
	public void debug(String text) {
		EasyAndroidLogger.debug(text);
	}

	@Override
	public void error(Throwable t) {
		EasyAndroidLogger.error(t);
	}
}
