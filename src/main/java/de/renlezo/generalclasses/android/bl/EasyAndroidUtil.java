package de.renlezo.generalclasses.android.bl;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EasyAndroidUtil {

	/**
	 * The full stack trace with all causes. Android's Log.getStackTraceString leaves out traces
	 * that contain an UnknownHostException, this does not.
	 */
	public static String toStringAndroidBugfix(Throwable throwable) {
		StringWriter result = new StringWriter();
		throwable.printStackTrace(new PrintWriter(result));
		return result.toString();
	}

	/**
	 * Opens the mail app with a new mail to the address.
	 */
	public static void sendEMail(Activity activity, String address, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
}
