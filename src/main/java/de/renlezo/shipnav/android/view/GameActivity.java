/*
 * Lets game code reach the hosting activity and context, swap the active screen presenter, and
 * poll the back-button flag.
 */
package de.renlezo.shipnav.android.view;

import android.app.Activity;
import android.content.Context;

import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;

public interface GameActivity {
    public abstract Context getContext();

	public abstract void setGameScreenPresenter(GameScreenPresenter gameScreenPresenter);

	public abstract Activity getActivity();

	public abstract boolean isBackButtonPressed();
}
