/*
 * Wraps one SAML 2.0 SP access plugin config from the serviceProviders list and exposes plain
 * values: the SP entity ID and the flow application IDs it can start, which are the default one
 * plus one per requested authn context mapping. The validator matches propagators by getEntityId,
 * and checks that a propagator's application equals defaultFlowApplicationId or is contained in
 * authnContextFlowApplicationIds. Every read passes the stored environment and context so that
 * effective values are resolved. The string getters wrap PropertyConfigurationException in
 * FailureException so they work inside lambdas, while the list methods declare their checked
 * exceptions to the caller.
 */
package com.taldezo.iam.login.rest.application.configuration.saml2;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.application.configuration.PluginConfigurationWrapper;
import com.taldezo.iam.saml2.application.configuration.Saml2ServiceProviderAccessConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Saml2ServiceProviderAccessPluginConfiguration
        extends PluginConfigurationWrapper<Saml2ServiceProviderAccessConfig> {
    private final ConfigurationEnvironment environment;
    private final ConfigurationContext context;

    public Saml2ServiceProviderAccessPluginConfiguration(final PluginConfiguration spConfig,
                                                         final ConfigurationEnvironment environment,
                                                         final ConfigurationContext context) {
        super(spConfig);
        this.environment = environment;
        this.context = context;
    }

    public String getEntityId() {
        try {
            // The entity ID sits three levels deep: the spEntityConfig sub-config, then its
            // entityId sub-config, then the spEntityId string inside that.
            PluginConfiguration spEntityId = getEffectivePluginPropertyValue("spEntityConfig", environment, context).get();
            PluginConfiguration spId = PluginPropertyValueReader.effectivePluginPropertyValue(spEntityId, "entityId", environment, context);
            return StringPropertyValueReader.effectiveStringConfigValue(spId, "spEntityId", environment, context);
        } catch (PropertyConfigurationException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Reads the applicationId string from the defaultFlowApplicationId sub-config; the validator
     * requires one propagator for this SP and this application.
     */
    public String defaultFlowApplicationId() {
        try {
            final PluginConfiguration defaultFlowApplicationIdConfig = getEffectivePluginPropertyValue("defaultFlowApplicationId",
                    environment,
                    context).get();
            return StringPropertyValueReader.effectiveStringConfigValue(defaultFlowApplicationIdConfig,
                    "applicationId",
                    environment,
                    context);
        } catch (PropertyConfigurationException e) {
            throw new FailureException(e);
        }
    }

    /**
     * Returns the raw mapping entries; the validator resolves each entry's flowApplicationId
     * itself through applicationIdFromApplicationIdConfig instead of using
     * authnContextFlowApplicationIds.
     */
    public List<PluginConfiguration> authnContexts() throws PropertyTypeMismatchException, PropertyConfigurationException {
        return getEffectivePluginListPropertyValue("requestedAuthnContextToFlowAppId", environment, context);
    }

    public Set<String> authnContextFlowApplicationIds() throws PropertyTypeMismatchException, PropertyConfigurationException {
        // A set collapses duplicates: two mapping entries that both point to app3 give {app3}; an
        // empty mapping list gives an empty set, so only the default application then counts.
        Set<String> authnContextAppIds = new HashSet<>();
        for (PluginConfiguration authnContext : authnContexts()) {
            final PluginConfiguration flowApplicationIdConfig = PluginPropertyValueReader.effectivePluginPropertyValue(
                    authnContext,
                    "flowApplicationId",
                    environment,
                    context);
            // Takes the applicationId string from each entry's flowApplicationId sub-config, the
            // same path defaultFlowApplicationId uses for the default one.
            authnContextAppIds.add(StringPropertyValueReader.effectiveStringConfigValue(flowApplicationIdConfig,
                    "applicationId",
                    environment,
                    context));
        }
        return authnContextAppIds;
    }
}
