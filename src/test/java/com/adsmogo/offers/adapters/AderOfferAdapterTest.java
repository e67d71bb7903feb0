/*
 * Checks that AderOfferAdapter passes MogoOffer.pointTotal only from a successful points query,
 * and that clear leaves no RGManager. The first query sets the total to the server's 120. The
 * second query goes to a missing path and leaves the total at 120. After clear, an adapter built
 * with an empty key creates no manager.
 */
package com.adsmogo.offers.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;
import com.lantetix.RGManager;
import com.lantetix.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class AderOfferAdapterTest extends SdkTestBase {

	private static Offer offer(String key) {
		Offer offer = new Offer();
		offer.key = key;
		offer.type = 1;
		return offer;
	}

	/** getPoints, then the adapter's query callback (it logs once when it has run). */
	private void queried(AderOfferAdapter adapter) throws InterruptedException {
		// Counts the ADSMOGO log lines first; getPoints and its callback each add one, so the wait
		// ends when two new lines have appeared.
		int before = ShadowLog.getLogsForTag(MogoOffersUtil.ADSMOGO).size();
		adapter.getPoints(app, 1);
		waitFor(() -> ShadowLog.getLogsForTag(MogoOffersUtil.ADSMOGO).size() == before + 2);
	}

	@Test
	public void theMediationSdkIsToldOnlyAQueriedTotalAndClearWorksAfterAFailedInit() throws Exception {
		MogoOffer.pointTotal = -1;
		AderOfferAdapter adapter = new AderOfferAdapter(app, offer(APP));
		queried(adapter);
		assertEquals(120, MogoOffer.pointTotal);

		// Points the stored points address at a path the server doesn't serve, so the next query
		// fails.
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("RG_Itgl_Addr", server.address() + "/nothing").commit();
		queried(adapter);
		assertEquals(120, MogoOffer.pointTotal);

		adapter.clear();
		assertNull(RGManager.getInstance());
		AderOfferAdapter refused = new AderOfferAdapter(app, offer(""));
		assertNull(RGManager.getInstance());
		refused.clear();
	}
}
