// Stand-in for the mediation SDK that loads AderOfferAdapter (no registry serves it); named in README.md.
package com.adsmogo.offers;

import android.content.Context;

import com.adsmogo.offers.adapters.MogoOfferAdapter;

/**
 * Stand-in for the mediation SDK's entry point: pointChange keeps the total an adapter reports,
 * so a run can read it.
 */
public class MogoOffer {
	public static int pointTotal;

	public static void pointChange(Context context, MogoOfferAdapter adapter, int type, int pointTotal) {
		MogoOffer.pointTotal = pointTotal;
	}
}
