/*
 * Wraps a Cronto engine AccountID, built either from an existing engine object or by parsing a
 * string with the engine's Util.genAccountID, and exposes its string form as the ID.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoAccountId;

import cronto.crontosign.exceptions.CSInvalidInputException;
import cronto.crontosign.server.engine.AccountID;
import cronto.crontosign.server.engine.Util;

import lombok.NonNull;

public class CrontoEngineAccountId implements CrontoAccountId {

	private final AccountID accountId;

	public CrontoEngineAccountId(AccountID accountId) {
		this.accountId = accountId;
	}

	/**
	 * Lombok rejects a null string with NullPointerException before any parsing.
	 */
	public CrontoEngineAccountId(@NonNull String accountIdStr) {
		try {
			accountId = Util.genAccountID(accountIdStr);
		} catch (CSInvalidInputException e) {
			// The engine's checked invalid-input exception becomes an unchecked FailureException
			// that keeps the cause.
			throw new FailureException("Error while generating account ID: " + e.getMessage(), e);
		}
	}

	@Override
	public String getId() {
		return accountId.toString();
	}

	public AccountID getAccountId() {
		return accountId;
	}

	@Override
	public String toString() {
		return getId();
	}

}
