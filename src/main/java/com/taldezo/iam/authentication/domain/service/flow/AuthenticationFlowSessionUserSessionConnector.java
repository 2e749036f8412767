/*
 * Bridges a user session that spans several flows and the session of a single flow, in both
 * directions. createFlowSessionFromUserSession seeds a FlowSessionImpl with the user session's
 * tags. It takes the identity from the user session or, only if that has none, from the record a
 * completed public flow left. It claims the exclusive right to operate on that user and copies
 * attributes across. finalizeFlowSessionToUserSession writes tag changes, attributes and any
 * identity back.
 */
package com.taldezo.iam.authentication.domain.service.flow;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.service.SingleRequestPerUserService;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.flow.ExclusiveRightToOperateOnUserException;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.service.session.UserIdentifiedUponFlowStart;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionImpl;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.taldezo.iam.flow.shared.domain.model.session.PublicFlowsCompletedInformation;
import com.taldezo.iam.flow.shared.domain.service.FlowSessionUserSessionConnector;
import com.taldezo.iam.flow.shared.domain.service.SessionAttributesHelper;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Transfers between a {@link MultiFlowCapableUserSession} and an {@link InternalFlowSession}.
 *
 */
public final class AuthenticationFlowSessionUserSessionConnector implements
		FlowSessionUserSessionConnector {
	private final Provider<SigningLogger> signingLogger;

	private final Provider<SingleRequestPerUserService> singleRequestPerUserService;

	@Inject
	public AuthenticationFlowSessionUserSessionConnector(
			Provider<SigningLogger> signingLogger,
			Provider<SingleRequestPerUserService> singleRequestPerUserService) {

		this.signingLogger = signingLogger;
		this.singleRequestPerUserService = singleRequestPerUserService;
	}

	@Override
	public InternalFlowSession createFlowSessionFromUserSession(FlowConfigHash flowConfigHash,
			MultiFlowCapableUserSession userSession)
			throws ExclusiveRightToOperateOnUserException {

		FlowSessionImpl flowSession = new FlowSessionImpl(flowConfigHash, userSession.getTags());

		userSession.userId().ifPresent(userId -> {
			flowSession.setUserIdentity(userId);

			// If the claim is denied, the exception leaves the lambda and the method, so no flow
			// session is returned. It must be unchecked, since an ifPresent lambda cannot throw a
			// checked one.
			startOperatingExclusively(userId);
			// Only this branch marks the user as identified at flow start; the completed-flow
			// branch adds no such attribute.
			flowSession.flowAttributes().putOrMergeAttribute(new UserIdentifiedUponFlowStart());

			signingLogger.get()
					.log("Initializing flow session with user Id \"" + userId + "\" from user session.");
		});

		// Acts only when the user session has no id, so at most one exclusive claim is made per
		// call.
		initializeFromPublicFlowCompletion(userSession, flowSession);

		SessionAttributesHelper.takeOverAttributesFromUserSessionToFlowSession(userSession, flowSession);

		return flowSession;
	}

	/**
	 * Turns the service's denial into the exception type this connector declares, carrying the
	 * user id.
	 */
	private void startOperatingExclusively(UserIdentity userId) {
		try {
			singleRequestPerUserService.get().startOperatingExclusively(userId.id());
		} catch (ExclusiveOperationDeniedException e) {
			throw new ExclusiveRightToOperateOnUserException(userId.id());
		}
	}

	private void initializeFromPublicFlowCompletion(UserSession userSession,
			FlowSessionImpl flowSession) {

		Optional<PublicFlowsCompletedInformation> completedFlowInformation =
				userSession.findUserSessionAttribute(PublicFlowsCompletedInformation.class);

		// Example: an anonymous user session holding completion info for user X adopts X and its
		// tags; a session already bound to a user ignores it.
		if (userSession.userId().isEmpty() && completedFlowInformation.isPresent()) {
			UserIdentity userIdentity = completedFlowInformation.get().getUserIdentity();
			Set<Tag> tags = completedFlowInformation.get().getTags();

			flowSession.setUserIdentity(userIdentity);

			startOperatingExclusively(userIdentity);


			flowSession.getFlowSessionTags().addTags(tags);

			signingLogger.get().log("Initializing flow session with user Id "
					+ LogUtil.logSafeQuote(userIdentity.id()) +
					" and tags " + tags.stream().map(Tag::name).collect(Collectors.toSet())
					+ " from previous completed flow.");
		}
		// Removed whether used or not, so the info seeds at most one flow session.
		userSession.removeUserSessionAttribute(PublicFlowsCompletedInformation.class);
	}

	@Override
	public void finalizeFlowSessionToUserSession(InternalFlowSession flowSession,
			MultiFlowCapableUserSession userSession) {

		Set<Tag> tagsToAdd = flowSession.getFlowSessionTags().getTagsToAdd();
		// Timeouts start at finalization, before the tags reach the user session.
		tagsToAdd.forEach(Tag::startTagTimeout);
		userSession.addTags(tagsToAdd);
		flowSession.getFlowSessionTags().getTagsToRemove().forEach(userSession::removeTagByName);

		SessionAttributesHelper.takeOverAttributesFromFlowSessionToUserSession(flowSession, userSession);

		// Only user-dependent flow sessions carry an identity; when it is absent, the user session
		// keeps its existing id.
		if (flowSession instanceof UserDependentFlowSession) {
			((UserDependentFlowSession)flowSession).getUserIdentity().ifPresent(userSession::setUserId);
		}
	}
}
