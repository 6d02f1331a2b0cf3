/*
 * Stand-in for the in-app billing broadcast receiver: tells its listener when the store announces
 * changed purchases.
 */
package androidutil.aibutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
	private final IabBroadcastListener listener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		listener.receivedBroadcast();
	}

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}
}
