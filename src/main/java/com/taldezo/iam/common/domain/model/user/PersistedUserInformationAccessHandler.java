package com.taldezo.iam.common.domain.model.user;

/**
 * DefaultPersistedUserInformationAccessHandler answers true unconditionally.
 */
public interface PersistedUserInformationAccessHandler {

    /**
     * @return true if the token things may be referenced from persisted user information, false otherwise.
     */
    boolean mayAccessTokensFromPersistency();

}
