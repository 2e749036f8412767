package com.taldezo.iam.flow.shared.domain.model.session;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.domain.model.session.FlowSessionStatus;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.domain.model.session.MultiFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;

import java.util.Optional;
import java.util.Set;

/**
 * A user session that manages everything belonging to the user that is being authenticated.
 * That is, it manages everything that is not specific to a certain/newly started flow but things that
 * belong to the user that's being authenticated.
 */
public interface MultiFlowCapableUserSession extends UserSession {

   /**
    * Holds the identity for the whole user session, not for a single flow.
    */
   void setUserId(UserIdentity userIdentity);

   /**
    * The flow session currently being processed, if any.
    */
   Optional<InternalFlowSession> getCurrentFlowSession();

   /**
    * Does the same as {@link #getCurrentFlowSession()} but makes sure that the session is not yet
    * {@link com.taldezo.iam.flow.domain.model.session.FlowSessionStatus#TERMINATED terminated}.
    */
   default Optional<InternalFlowSession> getCurrentUnterminatedFlowSession() {
      // A current session with status TERMINATED or later yields empty, just like having no
      // current flow session.
      return getCurrentFlowSession()
            .filter(fs -> fs.getStatus().isBefore(FlowSessionStatus.TERMINATED));
   }

   /**
    * Only one flow session is current at a time; clearCurrentFlowSession leaves none.
    */
   void setCurrentFlowSession(InternalFlowSession flowSession);

   void clearCurrentFlowSession();

   /**
    * Empty when no multi flow session has been set.
    */
   Optional<MultiFlowSession> getMultiFlowSession();

   void setMultiFlowSession(MultiFlowSession multiFlowSession);

   /**
    * Tags are collected at the user session level, across flows.
    */
   void addTags(Set<Tag> tags);

   /**
    * Destroys the current multi flow.
    */
   boolean destroyCurrentMultiFlow();
}
