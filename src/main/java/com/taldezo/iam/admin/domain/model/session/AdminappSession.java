/*
 * Holds the state of an admin application session: fixed session and state ids, replaceable
 * nonces, an optional authenticated administrator and a freshness flag. authenticate sets the
 * administrator and deauthenticate clears it. The role, identity, name and user id accessors all
 * derive from that single optional, returning empty results when unauthenticated, except
 * getAuthenticatedAdminName, which throws. A session starts fresh until setNotFresh is called, and
 * isLockAcquired always reports true.
 */
package com.taldezo.iam.admin.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.model.session.SessionNonces;
import com.taldezo.iam.common.domain.model.state.SessionStateId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;

public final class AdminappSession implements IamSession {

    private final SessionId sessionId;

    private final SessionStateId sessionStateId;

    private SessionNonces nonces;

    /**
     * Starts empty; only authenticate fills it and only deauthenticate empties it again.
     */
    private Optional<Authentee> authenticatedAdmin = Optional.empty();

    private boolean fresh;

    public AdminappSession(@NonNull SessionId sessionId, @NonNull SessionStateId sessionStateId,
                           @NonNull SessionNonces nonces) {
        this.sessionId = sessionId;
        this.sessionStateId = sessionStateId;
        this.nonces = nonces;
        // Every new session starts fresh; only setNotFresh clears the flag, and nothing sets it
        // back.
        fresh = true;
    }

    /**
     * {@inheritDoc}
     * <p>
     * If session is already authenticated for same admin, it is overwritten, e.g. after assume operation.
     * </p>
     * @throws ViolationException if session is already authenticated for a different admin
     */
    public void authenticate(final Authentee admin) {
        // Sameness is judged by user id alone, so re-authenticating the same id replaces the
        // stored Authentee, for example with different roles.
        if (authenticatedAdmin.isPresent()
            && !authenticatedAdmin.get().userIdentity().id().equals(admin.userIdentity().id())) {
            throw new ViolationException(
                "Session is already authenticated for a different user: " + authenticatedAdmin.get().userIdentity().id());
        }
        authenticatedAdmin = Optional.of(admin);
    }

    public void deauthenticate() {
        authenticatedAdmin = Optional.empty();
    }

    public boolean isAuthenticated() {
        return authenticatedAdmin.isPresent();
    }

    /**
     * {@inheritDoc}
     */
    public Set<Role> getRoles() {
        // An unauthenticated session has no roles, and an empty set is returned instead of null.
        return authenticatedAdmin.map(Authentee::roles).orElse(Collections.emptySet());
    }

    public String getAuthenticatedAdminName() {
        // Returns the string value of the authenticated administrator's id and throws
        // FailureException when no administrator is set.
        return getAuthenticatedAdminIdentity()
            .orElseThrow(() -> new FailureException("Session is not authenticated"))
            .id()
            .getValue();
    }

    /**
     * {@inheritDoc}
     */
    public Optional<UserIdentity> getAuthenticatedAdminIdentity() {
        return authenticatedAdmin.map(Authentee::userIdentity);
    }

    public Optional<Authentee> getAuthentee() {
        return authenticatedAdmin;
    }

    @Override
    public Optional<UserId> userId() {
        return authenticatedAdmin.map(authentee -> authentee.userIdentity().id());
    }

    @Override
    public SessionId sessionId() {
        return sessionId;
    }

    @Override
    public SessionStateId sessionStateId() {
        return sessionStateId;
    }

    @Override
    public Optional<SessionNonces> sessionNonces() {
        return Optional.of(nonces);
    }

    @Override
    public void setSessionNonces(final SessionNonces nonces) {
        this.nonces = nonces;
    }

    @Override
    public boolean isLockAcquired() {
        // This class takes no lock itself and always answers true.
        return true;
    }

    public void setNotFresh() {
        fresh = false;
    }

    @SuppressFBWarnings(justification = "generated code")
    public boolean isFresh() {
        return fresh;
    }

}
