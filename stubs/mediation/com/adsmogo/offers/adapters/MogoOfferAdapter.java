// Stand-in for the mediation SDK that loads AderOfferAdapter (no registry serves it); named in README.md.
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.obj.Offer;

/**
 * Stand-in for the mediation SDK's adapter base class, which loads AderOfferAdapter: only the
 * members the adapter calls and overrides.
 */
public abstract class MogoOfferAdapter {
	protected Context context;
	protected Offer offer;

	public MogoOfferAdapter(Context context, Offer offer) {
		this.context = context;
		this.offer = offer;
	}

	public abstract void handle(Context context);

	public abstract long getPoints(Context context, int type);

	public abstract void spendPoints(Context context, int points);

	public abstract void addPoints(Context context, int points);

	public abstract void showOffer(Context context);

	public abstract void clear();
}
