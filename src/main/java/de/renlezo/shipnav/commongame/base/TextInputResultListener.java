/*
 * Callback that receives the string from a Platform.getTextInput request.
 */
package de.renlezo.shipnav.commongame.base;

public interface TextInputResultListener {

    void onTextInputResult(String result);
}
