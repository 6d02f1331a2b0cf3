/*
 * Hosts the game in one full-screen Android activity. onCreate builds the platform, starts in-app
 * billing, wires the view component to the presenter and model, then creates the game screen with
 * its splash presenter. Touches go to the presenter, and the back button only sets a model flag
 * that game code reads through isBackButtonPressed. Billing callbacks refresh SKU data and the
 * bought cache, run the SKU listeners, and recreate the activity after every purchase attempt.
 * Pause, resume and destroy forward to the view component and billing.
 */
package de.renlezo.shipnav.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidutil.aibutil.Inventory;
import androidutil.aibutil.Purchase;

import de.renlezo.shipnav.android.base.AndroidPlatform;
import de.renlezo.shipnav.android.iab.GeneralIAB;
import de.renlezo.shipnav.android.iab.GeneralIABListener;
import de.renlezo.shipnav.android.iab.ShipNavIABUtil;
import de.renlezo.shipnav.android.model.MainActivityModel;
import de.renlezo.shipnav.android.presenter.MainActivityPresenter;
import de.renlezo.shipnav.commongame.base.CommonLogger;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;
import de.renlezo.shipnav.commongame.view.GameScreenView;
import de.renlezo.shipnav.commonshipnav.base.ShipnavBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FullscreenActivity extends Activity implements GameActivity {
	private AndroidGameViewComponent gameViewComponent;
	private GameScreenView gameView;
	/**
	 * The same virtual size goes to the view component and to GameScreenView, so both work in one
	 * virtual coordinate space.
	 */
	private GameVector virtualSize = ShipnavBase.Companion.getVirtualSize();
    private MainActivityModel model = new MainActivityModel();
    private MainActivityPresenter presenter = new MainActivityPresenter(model);
	private AndroidPlatform platform;
	private CommonLogger logger;
	private GeneralIAB iab;
	/**
	 * Handed to ShipNavIABUtil.updateSKUs after inventory or purchase results; the one added in
	 * onCreate marks a new billing event on the model.
	 */
	private List<Runnable> skuListeners = new ArrayList<Runnable>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		platform = new AndroidPlatform(this.getResources(), this);
		logger = platform.getLogger();

		{
			skuListeners.add(createSKUListener());

			// Billing failures are reported without rethrowing, so the game still starts without
			// in-app buying; if the constructor throws, iab stays null, which onDestroy checks.
			try {
				iab = new GeneralIAB(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY"
						, createIABListener());
				iab.onActivityCreate();
				platform.setGeneralIAB(iab);
			} catch (Throwable e) {
				platform.handleError(e, false);
			}
		}

		// Pointer tracking starts with empty maps on every creation, including after recreate.
		model.setActivePointers(new SparseArray<Integer>());
		model.setActiveGamePointers(new HashMap<Integer, GameScreenPresenter.GamePointerInfo>());
		gameViewComponent = new AndroidGameViewComponent(this);
		gameViewComponent.setVirtualSize(virtualSize);
		gameViewComponent.setPlatform(platform);
        gameViewComponent.setPresenter(this.presenter);

		// Must come after the component is built, since the flags are set on it.
		enterFullScreenMode();

		setContentView(gameViewComponent);

		// On failure the component gets no game view or presenter, and only a log entry and a
		// toast report it.
		try {
			gameView = new GameScreenView(platform, virtualSize);
			GameScreenPresenter gameScreenPresenter = new ShipnavBase(platform).createSpashScreenPresenter(gameView);
			gameViewComponent.setGameView(gameView);
			gameViewComponent.setGameScreenPresenter(gameScreenPresenter);
		} catch (Exception ex) {
			Log.e("ShipNav", "error", ex);
			ex.printStackTrace();
			Toast.makeText(FullscreenActivity.this, "Could not initialize: " + ex, Toast.LENGTH_LONG).show();
		}
	}

	
	/**
	 * Immersive sticky hides the bars again after a swipe shows them; onResume calls this again
	 * because the flags can be lost while the activity is in the background.
	 */
	private void enterFullScreenMode() {
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LOW_PROFILE;
		gameViewComponent.setSystemUiVisibility(flags);
	}

    private Runnable createSKUListener() {
		return new Runnable() {
			@Override
			public void run() {
                if (model != null) {
                    // Locks the model itself, so this write is ordered with any other block
                    // synchronized on the same model.
                    synchronized (model) {
						model.setNewBillingEvent(true);
					}
                }
			}
		};
	}

 	@Override
    protected void onPause() {
        super.onPause();
        gameViewComponent.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        enterFullScreenMode();
		gameViewComponent.resume();
    }

    @Override
	public void setGameScreenPresenter(GameScreenPresenter gameScreenPresenter) {
		gameViewComponent.setGameScreenPresenter(gameScreenPresenter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The presenter gets the event with the game view and the component's current size; the
		// event still goes on to the base class.
		presenter.onTouchEvent(event, gameView, gameViewComponent.getSizeAsVector());

		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
        // Only sets a flag and skips the default finish, so the game decides what back means.
        model.setBackButtonPressed(true);
	}

	private GeneralIABListener createIABListener() {
		return new GeneralIABListener() {
			@Override public void handleError(String msg) {
				if (platform != null) {
					platform.handleError(new Exception("In-App-Buying-Error: " + msg), true);
					platform.logPurchaseFlow("GeneralIABListener.handleError", msg, null);
				} else {
					Log.e("BugJockey", "Error", new Exception("In-App-Buying-Error with platform = null: " + msg));
				}
			}

			@Override public void queryInventoryFinished(boolean success, String message, Inventory inventory) {
				if (!success) {
					platform.handleError(new Exception("Error while querying inventory: " + message), true);
				} else {
					// On success the SKUs are updated and the listeners run before the bought
					// cache is refreshed.
					ShipNavIABUtil.updateSKUs(platform, inventory, skuListeners);
					platform.updateIsBoughtCache();
				}
			}


				@Override public void purchaseFinished(boolean success, String message, Purchase purchase) {
					platform.logPurchaseFlow("GeneralIABListener.purchaseFinished", "success: " + success + ", message: " + message + ", purchase: " + purchase, null);
					if (!success) {
						platform.handleError(new Exception("Error while purchasing: " + message), true);
					} else {
						Toast.makeText(FullscreenActivity.this, "Thank you for you purchase", Toast.LENGTH_LONG).show();
						ShipNavIABUtil.updateSKUs(platform, purchase, skuListeners);
						platform.updateIsBoughtCache();
					}
					// Runs after success and failure alike, so the recreated activity reflects the
					// current purchase state; the log lines bracket the restart.
					platform.logPurchaseFlow("GeneralIABListener.purchaseFinished", "now restarting activity", null);
					FullscreenActivity.this.recreate();
					platform.logPurchaseFlow("GeneralIABListener.purchaseFinished", "restarting activity done", null);
				}


		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Passes the result to billing first; the base class gets it only when billing did not
		// claim it.
		boolean handled = iab.onActivityResult(requestCode, resultCode, data);
		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}		
		
	
	@Override
	protected void onDestroy() {
		// Errors from billing teardown are printed and reported but never stop super.onDestroy
		// from running.
		try {
			if (iab != null) {
				iab.onDestroy();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (platform != null) {
				platform.handleError(t, false);
			}
		}
		super.onDestroy();
	}

	@Override
	public Context getContext() {
		return this;
	}


	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public boolean isBackButtonPressed() {
		return model.isBackButtonPressed();
	}
}
