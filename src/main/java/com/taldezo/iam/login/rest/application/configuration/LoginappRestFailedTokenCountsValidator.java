/*
 * Checks that the configured user store can persist failed token counts, which the authentication
 * REST API requires. The store's plugin class name decides the rule. An LdapConnector store must
 * set failedTokenCountsAttribute, a DatabaseUserStoreProvider store with a databaseUserPersister
 * must set colFailedTokenCounts on that persister, and any other store class passes. Values are
 * resolved as effective values for the environment and context given at construction. A violation
 * throws PropertyConstraintViolationException naming the missing property and its configuration.
 */
package com.taldezo.iam.login.rest.application.configuration;

import com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider;
import com.taldezo.iam.core.misc.impl.persistency.ldap.LdapConnector;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class LoginappRestFailedTokenCountsValidator {
    /**
     * Shared by both failure cases, so LDAP and database stores report the same reason.
     */
    private static final String FAILED_TOKEN_COUNT_ERROR_MESSAGE = "The authentication REST API requires that the failed token counts can be persisted.";

    private final PluginConfiguration storeConfig;
    private final ConfigurationEnvironment env;
    private final ConfigurationContext context;

    public void validateFailedTokenCountsConfigured() throws ConfigurationException {

        // Compares canonical class names as strings, so only these exact classes trigger a check,
        // not subclasses.
        if (LdapConnector.class.getCanonicalName().equals(storeConfig.getPluginClassName())) {
            String attributeConfig =
                    StringPropertyValueReader.effectiveStringConfigValue(
                            storeConfig, "failedTokenCountsAttribute", env, context);
            // Null means no effective value exists for this environment and context.
            if (attributeConfig == null) {
                throw new PropertyConstraintViolationException(
                        "failedTokenCountsAttribute", storeConfig, env, context,
                        FAILED_TOKEN_COUNT_ERROR_MESSAGE);
            }
        } else if (DatabaseUserStoreProvider.class
                .getCanonicalName()
                .equals(storeConfig.getPluginClassName())) {
            PluginConfiguration persisterConfig =
                    PluginPropertyValueReader.effectivePluginPropertyValue(
                            storeConfig, "databaseUserPersister", env, context);
            // Without a persister there is no column to check, so the store passes.
            if (persisterConfig == null) {
                return;
            }
            String columnConfig =
                    StringPropertyValueReader.effectiveStringConfigValue(persisterConfig, "colFailedTokenCounts", env, context);
            if (columnConfig == null) {
                throw new PropertyConstraintViolationException(
                        "colFailedTokenCounts", persisterConfig, env, context,
                        FAILED_TOKEN_COUNT_ERROR_MESSAGE);
            }
        }
    }

    /**
     * Only stores the three values; validateFailedTokenCountsConfigured reads them later.
     */
    @SuppressFBWarnings(justification = "generated code")
    public LoginappRestFailedTokenCountsValidator(PluginConfiguration storeConfig, ConfigurationEnvironment env, ConfigurationContext context) {
        this.storeConfig = storeConfig;
        this.env = env;
        this.context = context;
    }

}
