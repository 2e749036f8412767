package com.taldezo.iam.core.misc.impl.persistency.ldap;

import com.taldezo.iam.core.misc.impl.authen.ldap.LdapPasswordAuthenticatorConfig;

import jakarta.annotation.Nullable;

/**
 * Abstracts all necessary config values needed to run the services of the various {@code LdapConnectors}.
 *
 */
public interface LdapConnectorConfig
        extends LdapUserPersisterConfig, LdapCredentialPersisterConfig, LdapPasswordAuthenticatorConfig {

    /**
     * @return whether statistics are not updated along with the context data.
     */
    boolean isDoNotUpdateUserStatistics();

    /**
     * May be null; callers must handle its absence.
     */
    @Nullable
    Integer getMaxFailedLogins();

    /**
     * May be null; callers must handle its absence.
     */
    @Nullable
    Integer getPasswordValidityDays();

    int getMaximumWrongOldPasswords();
}
