// Stand-in for the mediation SDK that loads AderOfferAdapter (no registry serves it); named in README.md.
package com.adsmogo.offers.obj;

/**
 * Stand-in for the mediation SDK's offer settings: the wall's app id (key) and the offer type.
 */
public class Offer {
	public String key;
	public int type;
}
