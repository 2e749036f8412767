/*
 * Defines a session that holds user-level state while sub-flows run: a status of ACTIVE or
 * TERMINATED, a set of tags, an optional user identity and user-session-scoped attributes. Tags
 * can be listed, pruned when expired or removed by name. Attributes are found by class, added, or
 * removed by class either from this session alone or from both the user and the flow session.
 */
package com.taldezo.iam.flow.shared.api.domain.model.session;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Session that is retained for user authentication and authorization attributes etc. while parallel sub-flows are
 * running.
 */
public interface UserSession {

	UserSessionStatus getStatus();

	boolean isPristine();

	Set<Tag> getTags();

	Set<Tag> removeExpiredTags();

	Optional<Tag> removeTagByName(TagName tagName);

	boolean haveUsedInitialTagsExpired();

	Optional<UserIdentity> userId();

	Collection<UserSessionScopedFlowAttribute<?>> userSessionAttributes();

	<T extends UserSessionScopedFlowAttribute<?>> Optional<T> findUserSessionAttribute(Class<T> authSessionAttributeClass);

	void addUserSessionAttribute(UserSessionScopedFlowAttribute<?> userSessionScopedFlowAttribute);

	boolean removeUserSessionAttribute(Class<? extends UserSessionScopedFlowAttribute<?>> authSessionAttributeClass);

	void removeAttributeFromUserAndFlowSession(Class<? extends UserSessionScopedFlowAttribute<?>> attributeClass);

	void terminate();

	void clear();

}
