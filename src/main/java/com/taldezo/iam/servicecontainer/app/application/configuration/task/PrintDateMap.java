package com.taldezo.iam.servicecontainer.app.application.configuration.task;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.Date;

/**
 * Counts dates per normalized print day.
 */
class PrintDateMap {

	/**
	 * Dates are keyed by their NormalizedPrintDate, so counting relies on its equals and hashCode
	 * treating dates of the same print day as one key.
	 */
	private final Multiset<NormalizedPrintDate> multiset = HashMultiset.create();

	/**
	 * Add entry to multiset (the tasks internal structure). The parameter is
	 * normalized before putting it to the multiset.
	 *
	 * @param printDate the date to store
	 */
	void put(Date printDate) {
		NormalizedPrintDate normalizedPrintDate = new NormalizedPrintDate(printDate);
		multiset.add(normalizedPrintDate);
	}

	/**
	 * Returns the number of stored entries for the normalized form of the given printDate.
	 *
	 * @param printDate printDate
	 * @return the number of objects stored for the printDay
	 */
	int getCountByDate(Date printDate) {
		NormalizedPrintDate normalizedPrintDate = new NormalizedPrintDate(printDate);
		return multiset.count(normalizedPrintDate);
	}

	/**
	 * Returns the total number of stored entries, duplicates included.
	 *
	 * @return the total number of stored entries
	 */
	int getSize() {
		// Counts every put, so two dates on the same print day add 2.
		return multiset.size();
	}

}
