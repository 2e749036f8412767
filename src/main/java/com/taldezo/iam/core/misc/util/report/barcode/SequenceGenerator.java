package com.taldezo.iam.core.misc.util.report.barcode;

/**
 * Plugin generating sequence numbers.
 *
 */
public interface SequenceGenerator {

	/**
	 * Resets the sequence number to 0.
	 *
	 * @throws SequenceException if sequence cannot be reset
	 */
	void reset() throws SequenceException;

	/**
	 * Increments the sequence number by one.
	 *
	 * @throws SequenceException if sequence cannot be incremented
	 */
	void increment() throws SequenceException;

	/**
	 * Returns the current sequence number for the particular sequence associated with this plug-in
	 * instance.
	 *
	 * @return the current sequence number
	 * @throws SequenceException if sequence number cannot be retrieved
	 */
	long getSequenceNumber() throws SequenceException;

}
