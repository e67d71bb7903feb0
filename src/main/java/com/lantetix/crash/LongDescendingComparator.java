/*
 * Comparator on raw Objects that casts both to Long and puts larger values first, so sorting [3,
 * 10, 7] gives [10, 7, 3].
 */
package com.lantetix.crash;

import java.util.Comparator;

/**
 * 按 Long 值降序排列
 */
public final class LongDescendingComparator implements Comparator {
	/* =======================instance variable========== */
	private CrashReporter reporter;

	/* =======================constructor===============*/
	public LongDescendingComparator(CrashReporter crashReporter) {
	}
	
	/* ===============instance method============= */
	@Override
	public final int compare(final Object o1, final Object o2) {
		// Arguments that are not Long throw ClassCastException, and a null throws
		// NullPointerException when it is unboxed below.
		Long s1 = (Long) o1;
		Long s2 = (Long) o2;
		return compareDescending(s1, s2);
	}

	private static int compareDescending(final Long i1, final Long i2) {
		// The values are unboxed, so equal numbers compare as 0 even when they are different Long
		// objects; a larger first value returns -1, which places it earlier.
		if (i1 > (i2)) {
			return -1;
		} else if (i1 < (i2)) {
			return 1;
		} else {
			return 0;
		}
	}
}
