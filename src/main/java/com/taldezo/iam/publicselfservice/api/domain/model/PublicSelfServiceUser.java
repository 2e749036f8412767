package com.taldezo.iam.publicselfservice.api.domain.model;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Optional;

/**
 * This identity object is for use in combination with public self-service operations, mostly in the context of public
 * self-service policies.
 */
public interface PublicSelfServiceUser {

    UserIdentity getIdentity();

    boolean isPublicSelfServiceAllowed();

    Optional<PublicSelfServiceRestriction.ViolationCode> getViolationToReport();

    Optional<PublicSelfServiceRestriction.ViolationCode> getViolationIfPresent();

    /**
     * Marked for removal, so new code should not start calling it.
     */
    @Deprecated(since = "8.5", forRemoval = true)
    void orderPasswordLetter();

    void reloadPrincipal();
}
