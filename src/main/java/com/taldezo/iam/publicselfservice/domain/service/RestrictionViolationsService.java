/*
 * Runs the restriction check during user identification by building a user through the factory. It
 * returns only a violation marked for reporting, which callers can use to reject the
 * identification. A violation not marked for reporting yields empty, and identification goes on in
 * stealth mode with only a log line. With no violation, the identified user is logged.
 */
package com.taldezo.iam.publicselfservice.domain.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction.ViolationCode;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class RestrictionViolationsService {

	private static final ELogger LOG = ELoggerFactory.getLogger(RestrictionViolationsService.class);

	/**
	 * Resolved on each check, so the factory and the principal state it reads are the ones current
	 * at that call.
	 */
	private final Provider<PublicSelfServiceUserFactory> userFactory;

	@Inject
	public RestrictionViolationsService(final Provider<PublicSelfServiceUserFactory> userFactory) {
		this.userFactory = userFactory;
	}

	public Optional<ViolationCode> checkViolations(final UserIdentity identity) {
		// creating a Public Self-Service User evaluates all the restrictions
		final PublicSelfServiceUser user = userFactory.get().createPublicSelfServiceUser(identity);
		final Optional<ViolationCode> violationToReport = user.getViolationToReport();
		if (violationToReport.isPresent()) {
			LOG.info("Rejecting user identification because of a public self-service restriction violation: " + violationToReport.get()
					.name());
		}

		// Tests any violation, reportable or not.
		if (user.getViolationIfPresent().isPresent()) {
			LOG.info("Public self-service restriction violation (" + user.getViolationIfPresent().get()
					.name() + ") during user identification but continuing in stealth mode.");
		} else {
			// The identity id is quoted with logSafeQuote before logging.
			LOG.info("User identified as " + LogUtil.logSafeQuote(user.getIdentity().id()));
		}
		return violationToReport;
	}
}
