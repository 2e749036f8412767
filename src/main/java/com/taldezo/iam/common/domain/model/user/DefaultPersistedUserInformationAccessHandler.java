/*
 * Default PersistedUserInformationAccessHandler that answers true unconditionally, so tokens may
 * be taken from persisted user information.
 */
package com.taldezo.iam.common.domain.model.user;

import jakarta.inject.Inject;

public class DefaultPersistedUserInformationAccessHandler implements PersistedUserInformationAccessHandler {

    @Inject
    public DefaultPersistedUserInformationAccessHandler() {
    }

    @Override
    public boolean mayAccessTokensFromPersistency() {
        return true;
    }

}
