// Stand-in for the mediation SDK that loads AderOfferAdapter (no registry serves it); named in README.md.
package com.adsmogo.offers.util;

/**
 * Stand-in for the mediation SDK's constants: its log tag.
 */
public class MogoOffersUtil {
	public static final String ADSMOGO = "AdsMOGO";
}
