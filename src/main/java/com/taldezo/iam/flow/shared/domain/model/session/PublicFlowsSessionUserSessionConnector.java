/*
 * createFlowSessionFromUserSession is the entry step: it either returns a fresh FlowSessionImpl or
 * rejects the start. finalizeFlowSessionToUserSession runs after the flow and writes a
 * PublicFlowsCompletedInformation into the user session, plus the auth token attribute when one
 * exists. All collaborators are injected as Providers and resolved on each call, so settings,
 * principal and flow attributes are read at use time rather than at construction.
 */
package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.application.configuration.flow.FlowConfigHash;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.service.FlowNotAllowedException;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdFlowSessionAttribute;
import com.taldezo.iam.flow.shared.domain.service.FlowSessionUserSessionConnector;
import com.taldezo.iam.flow.types.api.domain.model.session.MultiFlowType;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * A {@link FlowSessionUserSessionConnector connector} implementation for <code>public</code> flows. It only starts
 * a flow on a pristine user session and, if configured, stores the identified user and tags of a completed flow in
 * the user session to initialize the next authentication flow.
 */
public final class PublicFlowsSessionUserSessionConnector implements FlowSessionUserSessionConnector {

   private final Provider<PublicFlowsSessionUserSessionConnectorSettings> settings;
   private final Provider<PrincipalInfo> principalInfo;
   private final Provider<SigningLogger> signingLogger;
   private final Provider<FlowAttributeRepository> flowAttributes;
   private final Provider<MultiFlowType> sourceFlowType;

   @Inject
   public PublicFlowsSessionUserSessionConnector(
      Provider<PublicFlowsSessionUserSessionConnectorSettings> settings,
      Provider<PrincipalInfo> principalInfo,
      Provider<SigningLogger> signingLogger,
      Provider<FlowAttributeRepository> flowAttributes,
      Provider<MultiFlowType> sourceFlowType
   ) {
      this.settings = settings;
      this.principalInfo = principalInfo;
      this.signingLogger = signingLogger;
      this.flowAttributes = flowAttributes;
      this.sourceFlowType = sourceFlowType;
   }

   @Override
   public InternalFlowSession createFlowSessionFromUserSession(
      FlowConfigHash flowConfigHash,
      MultiFlowCapableUserSession userSession
   ) {
      // A non-pristine user session makes the start fail with FlowNotAllowedException, so a public
      // flow never starts on top of existing user-session state.
      if (userSession.isPristine()) {
         // clear runs before the new flow session is built, so the flow starts from an emptied
         // user session.
         userSession.clear();
         return new FlowSessionImpl(flowConfigHash, Set.of());
      }
      throw new FlowNotAllowedException();
   }

   @Override
   public void finalizeFlowSessionToUserSession(
      InternalFlowSession flowSession,
      MultiFlowCapableUserSession userSession
   ) {
      // Both conditions must hold. Without a known identity nothing is stored, even with the
      // setting on, and the auth token attribute is not copied either.
      if (settings.get().isInitializeNextAuthFlow() && principalInfo.get().getKnownIdentity().isPresent()) {
         // Safe to unwrap here because the same Optional was checked for presence in the condition
         // above.
         final UserIdentity userIdentity = principalInfo.get().getKnownIdentity().get();
         final Set<Tag> tagsToAdd = flowSession.getFlowSessionTags().getTagsToAdd();
         // Logs the quoted user ID, the tag names and the source flow type name through the
         // signing logger before anything is written.
         signingLogger.get().log("Storing user ID " + LogUtil.quote(userIdentity.id()) + " and tags "
            + tagsToAdd.stream().map(Tag::name).collect(Collectors.toSet())
            + " of completed " + sourceFlowType.get().name()
            + " flow to initialize next authentication flow.");
         // Only the flow's tags-to-add are stored alongside the identity.
         final var completedInformation = new PublicFlowsCompletedInformation(userIdentity, tagsToAdd);
         // The token attribute added next comes from the injected FlowAttributeRepository, not
         // from the flowSession argument.
         userSession.addUserSessionAttribute(completedInformation);
         // If present, copy the authentication token ID from the previous authentication session
         flowAttributes.get()
               .tryGetAttribute(AuthTokenIdFlowSessionAttribute.class)
               .ifPresent(userSession::addUserSessionAttribute);
      }
   }
}
