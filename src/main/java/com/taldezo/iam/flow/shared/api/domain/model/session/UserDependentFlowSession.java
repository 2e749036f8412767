package com.taldezo.iam.flow.shared.api.domain.model.session;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;

import java.util.Optional;

/**
 * When removing the {@link UserIdentity} from a {@link UserSession}, the default implementation of the
 * {@link FlowSession} might remain the same. For example, when a local context creates an attribute whose presence
 * makes a difference in the outcome of a flow object lifecycle policy condition.
 */
public interface UserDependentFlowSession extends FlowSession {

	/**
	 * Empty when no user identity is set.
	 */
	Optional<UserIdentity> getUserIdentity();

	/**
	 * Replaces the identity that the session's outcome may depend on.
	 */
	void setUserIdentity(UserIdentity newUserIdentity);

}
