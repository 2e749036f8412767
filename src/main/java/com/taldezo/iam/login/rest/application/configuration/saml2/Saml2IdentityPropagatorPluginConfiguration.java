/*
 * Wraps one SAML 2.0 identity propagator plugin config together with the ID of the application it
 * belongs to, and reads the service provider entity ID from it on demand. Both getters read
 * effective values through the stored environment and context, and turn a checked
 * ConfigurationException into an unchecked FailureException, so the validator can call them inside
 * stream filters.
 */
package com.taldezo.iam.login.rest.application.configuration.saml2;

import com.taldezo.iam.authentication.application.configuration.idpropagation.Saml2IdentityPropagatorConfig;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.PluginConfigurationWrapper;

import lombok.Getter;

public class Saml2IdentityPropagatorPluginConfiguration
        extends PluginConfigurationWrapper<Saml2IdentityPropagatorConfig> {

    private final ConfigurationEnvironment environment;
    private final ConfigurationContext context;

    /**
     * Not read from the wrapped config: the caller supplies it, and the validator passes the ID of
     * the application whose identityPropagation list held this config.
     */
    @Getter
    private final String applicationId;

    public Saml2IdentityPropagatorPluginConfiguration(final PluginConfiguration idPropagatorConfig,
                                                      final String applicationId,
                                                      final ConfigurationEnvironment environment,
                                                      final ConfigurationContext context) {
        super(idPropagatorConfig);
        this.environment = environment;
        this.context = context;
        this.applicationId = applicationId;
    }

    /**
     * Reads two levels deep: the serviceProviderId sub-config, then its spEntityId string, which
     * the validator compares with each SP's entity ID.
     */
    public String getServiceProviderId() {
        try {
            PluginConfiguration spEntityIdConfig = getServiceProviderIdConfig();
            return StringPropertyValueReader.effectiveStringConfigValue(spEntityIdConfig, "spEntityId", environment, context);
        } catch (ConfigurationException e) {
            throw new FailureException(e);
        }
    }

    public PluginConfiguration getServiceProviderIdConfig() {
        try {
            // The result is unwrapped with get() without a presence check before it is returned.
            return getEffectivePluginPropertyValue("serviceProviderId", environment, context).get();
        } catch (ConfigurationException e) {
            throw new FailureException(e);
        }
    }

}
