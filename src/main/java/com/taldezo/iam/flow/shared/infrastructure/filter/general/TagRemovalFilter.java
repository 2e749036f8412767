/*
 * Prunes tags from the user session before each request is processed, and stops the request if the
 * flow it belongs to has become invalid. First, expired tags are removed. Next, tags whose roles
 * were removed are dropped through the role removal service. Each removal that changes anything is
 * written to the signing log. Finally, if any initial tag used by the current flow has expired or
 * been removed, the whole multi-flow is destroyed and the request is aborted with 403 and
 * FLOW_SESSION_EXPIRED.
 */
package com.taldezo.iam.flow.shared.infrastructure.filter.general;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.infrastructure.error.ErrorResponse;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.infrastructure.exception.IamRestErrorCode;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.application.service.RoleRemovalService;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.annotation.Priority;
import jakarta.inject.Inject;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.ext.Provider;

import java.io.IOException;
import java.util.Set;

/**
 * Removes expired tags and tags of removed roles from the user session.
 */
@Provider
@Priority(804)
public final class TagRemovalFilter implements ContainerRequestFilter {
    /**
     * All four dependencies are resolved through Providers on each call, so session-scoped state
     * is read for the current request.
     */
    private final jakarta.inject.Provider<UserSession> userSession;
    private final jakarta.inject.Provider<MultiFlowManager> flowManager;
    private final jakarta.inject.Provider<RoleRemovalService> roleRemoval;
    private final jakarta.inject.Provider<SigningLogger> signingLogger;

    @Inject
    public TagRemovalFilter(jakarta.inject.Provider<UserSession> userSession,
                            jakarta.inject.Provider<MultiFlowManager> flowManager,
                            jakarta.inject.Provider<RoleRemovalService> roleRemoval,
                            jakarta.inject.Provider<SigningLogger> signingLogger) {
        this.userSession = userSession;
        this.flowManager = flowManager;
        this.roleRemoval = roleRemoval;
        this.signingLogger = signingLogger;
    }

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        // The same session instance is used for both removals and the final check, so the check
        // sees the tags as both removal steps left them.
        UserSession session = userSession.get();

        // The return value is only the set that was removed. It feeds the log line, and an empty
        // set means nothing is logged.
        Set<Tag> expiredTags = session.removeExpiredTags();
        if (!expiredTags.isEmpty()) {
            signingLogger.get().log("Removed %d expired tags from session of user %s: %s", expiredTags.size(),
                    userId(), expiredTags);
        }

        // This runs after the expiry removal, so a tag that both expired and lost its role is
        // counted only in the first log line.
        Set<Tag> removedTags = roleRemoval.get().removeTagsFromRemovedRoles(session);
        if (!removedTags.isEmpty()) {
            signingLogger.get().log("Removed %d tags because of removed roles from session of user %s: %s",
                    removedTags.size(), userId(), removedTags);
        }

        // The check comes after both removals, so tags dropped in either step count toward
        // invalidating the flow.
        if (session.haveUsedInitialTagsExpired()) {
            signingLogger.get().log("Aborting flow of user %s because some of the initial tags that were used " +
                    "during this flow have expired or have been removed.", userId());
            // The flow is destroyed before the abort, so a client retrying with the same session
            // does not resume it.
            flowManager.get().destroyCurrentMultiFlow();
            // abortWith stops later request filters and the resource method, and sends this 403
            // response with the FLOW_SESSION_EXPIRED error code.
            containerRequestContext.abortWith(ErrorResponse.forbidden()
                    .errorCode(IamRestErrorCode.FLOW_SESSION_EXPIRED)
                    .log("The flow is no longer valid: Some of the initial tags that were used during this flow " +
                            "have expired or have been removed.")
                    .build()
                    .toResponse());
        }
    }

    /**
     * Formats the session's user id for the log lines. When the session has no user, it uses a
     * placeholder id of "<unknown user>", so logging never fails on an anonymous session.
     */
    private String userId() {
        return LogUtil.quote(userSession.get().userId().map(UserIdentity::id).orElseGet(() -> UserId.userId("<unknown user>")));
    }
}
