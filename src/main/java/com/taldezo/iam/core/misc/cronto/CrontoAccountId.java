package com.taldezo.iam.core.misc.cronto;

/**
 * May an account store the (technically) unique id of the account.
 */
public interface CrontoAccountId {

	/**
	 * @return the technical unique id, denoting this account
	 */
	String getId();
}
