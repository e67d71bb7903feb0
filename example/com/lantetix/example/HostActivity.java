/*
 * Plays the host app for the wall SDK. onCreate initialises RGManager with APP_ID and registers
 * itself as the listener. The package-private methods are what RunExample calls in place of
 * buttons. Each RGListener callback raises the shared callbacks counter and prints its arguments,
 * and RunExample polls that counter to learn the SDK has answered. adapter() drives the mediation
 * path through AderOfferAdapter instead of RGManager.
 */
package com.lantetix.example;

import android.app.Activity;
import android.os.Bundle;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.adapters.AderOfferAdapter;
import com.adsmogo.offers.obj.Offer;
import com.lantetix.RGListener;
import com.lantetix.RGManager;

/**
 * The host app's part, as an app that shows the wall does it: init and listener on create, then
 * what its buttons would call. Prints every callback.
 */
public class HostActivity extends Activity implements RGListener {

	/**
	 * RunExample registers this same id with WallServer, and it is both the init app id and the
	 * adapter's offer key, so the three must agree.
	 */
	static final String APP_ID = "demo-app";
	/** how many callbacks have come */
	static volatile int callbacks = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// false equals RGDevMode.RELEASE_MODE, so dev_mode goes out as release rather than
		// developer mode.
		RGManager.init(this, APP_ID, false);
		RGManager.getInstance().setListener(this);
		System.out.println("init: SDK " + RGManager.getInstance().getSDKVersion() + ", app id " + APP_ID);
	}

	void query() {
		RGManager.getInstance().query();
	}

	void spend() {
		RGManager.getInstance().spend();
	}

	void show() {
		RGManager.getInstance().show();
	}

	void destroyWall() {
		RGManager.getInstance().destroy();
	}

	/** What the mediation SDK does with the adapter. */
	AderOfferAdapter adapter() {
		// Builds the Offer the mediation SDK would hand the adapter, keyed by APP_ID, with type 1
		// used both as the offer type and as the getPoints argument; RunExample then waits for
		// MogoOffer.pointTotal to reach 50.
		Offer offer = new Offer();
		offer.key = APP_ID;
		offer.type = 1;
		AderOfferAdapter adapter = new AderOfferAdapter(this, offer);
		adapter.getPoints(this, offer.type);
		return adapter;
	}

	static int mediationPointTotal() {
		return MogoOffer.pointTotal;
	}

	/**
	 * Every callback below counts first and then prints; answered and waitFor in RunExample
	 * compare this count with a value taken before the call, so any callback, success or failure,
	 * ends the wait.
	 */
	public void RGCloseActionCallback() {
		callbacks++;
		System.out.println("RGCloseActionCallback()");
	}

	public void RGQueryCallback(boolean result, long points, String jsonData) {
		callbacks++;
		System.out.println("RGQueryCallback(" + result + ", " + points + ", " + jsonData + ")");
	}

	public void RGSpendCallback(boolean consume_result, String jsonData) {
		callbacks++;
		System.out.println("RGSpendCallback(" + consume_result + ", " + jsonData + ")");
	}

	public void RGLoadSuccessCallback() {
		callbacks++;
		System.out.println("RGLoadSuccessCallback()");
	}

	public void RGLoadFailedCallback(int errorcode, String errorinfo) {
		callbacks++;
		System.out.println("RGLoadFailedCallback(" + errorcode + ", " + errorinfo + ")");
	}
}
