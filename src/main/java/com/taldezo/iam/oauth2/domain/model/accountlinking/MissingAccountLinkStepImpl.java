/*
 * Flow step that turns the pending external account held in the session into a stored account link
 * for the known user. initialize() reads the user and the
 * OAuth2MissingAccountLinkFlowSessionAttribute from the UserDependentFlowSession and persists the
 * link through AccountLinkRepository. It then writes a log line and a helpdesk entry, takes down
 * the injected red flag and reports success. Both lookups throw FailureException when their value
 * is absent, so nothing is persisted in that case.
 */
package com.taldezo.iam.oauth2.domain.model.accountlinking;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.accountlink.persistence.AccountLinkData;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.MissingAccountLinkStepConfig;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkRepository;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(MissingAccountLinkStepConfig.class)
public class MissingAccountLinkStepImpl implements MissingAccountLinkStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(MissingAccountLinkStepImpl.class);

	private final HelpdeskLogger helpdeskLogger;
	private final Provider<UserDependentFlowSession> flowSession;

	/**
	 * The flag this step clears once the link is stored. It is injected directly and not read from
	 * a configuration object.
	 */
	private final RedFlag redFlag;
	private final AccountLinkRepository repository;

	@Inject
	public MissingAccountLinkStepImpl(
			HelpdeskLogger helpdeskLogger,
			Provider<UserDependentFlowSession> flowSession,
			RedFlag redFlag,
			AccountLinkRepository repository) {
		this.helpdeskLogger = helpdeskLogger;
		this.flowSession = flowSession;
		this.redFlag = redFlag;
		this.repository = repository;
	}

	public StepResult initialize() {
		UserId userId = userId();
		OAuth2MissingAccountLinkFlowSessionAttribute missingAttribute = missingAccountLinkFlowSessionAttribute();

		// The log lines below use the values returned by the repository, not the session
		// attribute, so they show what was actually stored.
		AccountLinkData accountLinkData = repository.persistAndLoadAccountLink(
				userId.getValue(),
				missingAttribute.getProviderId(),
				missingAttribute.getAccountSub(),
				missingAttribute.getAccountInfo());
		LOG.info(String.format("Linked user %s with sub %s of provider %s",
				LogUtil.quote(userId.getValue()),
				LogUtil.quote(accountLinkData.getAccountSub()),
				LogUtil.quote(accountLinkData.getProviderId())));
		helpdeskLogger.log(userId, "Linked user with sub %s of provider %s",
				LogUtil.quote(accountLinkData.getAccountSub()),
				LogUtil.quote(accountLinkData.getProviderId()));

		// Runs only after the link is persisted. If any earlier call throws, the red flag stays
		// raised.
		flowSession.get().takeDownRedFlag(redFlag);

		return stepResultFactory().success().build();
	}

	/**
	 * A step reached without this attribute in the session fails here, before anything is
	 * persisted.
	 */
	private OAuth2MissingAccountLinkFlowSessionAttribute missingAccountLinkFlowSessionAttribute() {
		return flowSession.get().flowAttributes().tryGetAttribute(OAuth2MissingAccountLinkFlowSessionAttribute.class)
				.orElseThrow(() -> new FailureException("Missing account link attribute not found in session."));
	}

	/**
	 * Requires an identified user, so an anonymous session cannot be linked.
	 */
	private UserId userId() {
		return flowSession.get().getUserIdentity().orElseThrow(() ->
				new FailureException("User must be known at this point"))
				.id();
	}

	public String getDescription() {
		return "Missing Account Link Step";
	}
}
