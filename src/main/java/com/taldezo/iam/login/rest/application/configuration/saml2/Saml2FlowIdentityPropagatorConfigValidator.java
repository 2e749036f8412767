package com.taldezo.iam.login.rest.application.configuration.saml2;

import com.taldezo.iam.authentication.application.configuration.idpropagation.Saml2IdentityPropagatorConfig;
import com.taldezo.iam.login.rest.application.configuration.LoginappFlowConfigValidationUtils;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import static com.taldezo.iam.base.misc.log.LogUtil.quote;
import static com.taldezo.iam.login.rest.application.configuration.LoginappFlowConfigValidationUtils.applicationIdFromApplicationConfig;
import static com.taldezo.iam.login.rest.application.configuration.LoginappFlowConfigValidationUtils.applicationIdFromApplicationIdConfig;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;

/**
 * Performs consistency checks on the SAML 2.0 Flow Idps and SAML 2.0 SP Access plugin configurations.
 * If a SAML 2.0 SP Access can start an authn flow for an application, there must be exactly 1 SAML 2.0 Flow Idp with the
 * same application ID as the flow application and with the Service Provider ID configured in the SAML 2.0 SP Access
 * <br>
 * <pre>
 * Example:
 * If a SAML 2.0 SP access with entity ID "https://app2.example.org/saml" starts an authn flow for application
 * "app2", there must be exactly 1 SAML 2.0 Flow IdP for application "app2" that has "https://app2.example.org/saml"
 * configured as its Service Provider ID
 *
 * If a SAML 2.0 SP access with entity ID "https://app3.example.org/saml" has a "Request Authn Context to Application
 * ID mapping" that triggers an authn flow for "app3" and another one for "app4", there must be exactly 1 SAML 2.0 Flow
 * IdP for application "app3" that has "https://app3.example.org/saml" configured as its Service Provider ID and there
 * must be exactly 1 SAML 2.0 Flow IdP for application "app4" that has "https://app3.example.org/saml" configured as its
 * Service Provider ID
 * </pre>
 *
 * We also ensure that if a SAML 2.0 Flow Idp is configured with a certain SP ID, the corresponding SAML 2.0 SP Access
 * plugin config is configured as a SP Access Service Provider and can start an authn flow for that application.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class Saml2FlowIdentityPropagatorConfigValidator {
    @NonNull
    private final Optional<PluginConfiguration> authenticationFlows;
    @NonNull
    private final Optional<PluginConfiguration> samlConfig;
    @NonNull
    private final ConfigurationEnvironment environment;

    @NonNull
    private final ConfigurationContext context;

    /**
     * Checks both directions: every SAML Flow IdP propagator must point to an SP that starts its
     * application's flow, and every flow application an SP can start must have exactly one
     * matching propagator.
     */
    public void validate() throws ConfigurationException {
        // Without authentication flows no propagators can be read, so no SP is checked either; the
        // SP-side check is skipped entirely.
        if (authenticationFlows.isEmpty()) {
            return;
        }

        // The application ID passed in is the one of the application that contains the propagator,
        // not a value from the propagator itself.
        for (Saml2IdentityPropagatorPluginConfiguration identityPropagator : allSamlIdPropagators()) {
            validateSpInSamlIdentityPropagator(identityPropagator, identityPropagator.getApplicationId());
        }

        for (Saml2ServiceProviderAccessPluginConfiguration sp : allSamlSps()) {
            validateExactlyOneSamlIdPropagatorPerSpFlowAppId(sp.getEntityId(),
                    sp.defaultFlowApplicationId(),
                    sp.getPluginConfiguration(),
                    "defaultFlowApplicationId");
            // Each authn context to application mapping counts like the default flow application,
            // so one SP may need several propagators, one per target application.
            for (PluginConfiguration authnContext : sp.authnContexts()) {
                String flowAppId = applicationIdFromApplicationIdConfig(effectivePluginPropertyValue(authnContext,
                                "flowApplicationId",
                                environment,
                                context),
                        environment,
                        context);
                validateExactlyOneSamlIdPropagatorPerSpFlowAppId(sp.getEntityId(), flowAppId, authnContext, "flowApplicationId");
            }
        }
    }

    /**
     * Fails if no SP has the propagator's SP entity ID, or if that SP starts neither its default
     * flow nor any authn context flow for flowAppId. Only the first SP with a matching entity ID
     * is inspected.
     */
    private void validateSpInSamlIdentityPropagator(Saml2IdentityPropagatorPluginConfiguration idPropagator, String flowAppId)
            throws ConfigurationException {
        Saml2ServiceProviderAccessPluginConfiguration samlSpWithMatchingId = allSamlSps().stream()
                .filter(sp -> sp.getEntityId().equals(idPropagator.getServiceProviderId()))
                .findFirst()
                .orElseThrow(() -> new PropertyConstraintViolationException("spEntityId",
                        idPropagator.getServiceProviderIdConfig(),
                        environment,
                        context,
                        "The SP entity ID " + quote(idPropagator.getServiceProviderId()) + " is not configured as a Service Provider in SAML 2.0 Flow Idp"));

        // One match is enough: the default flow application or any mapped authn context
        // application.
        if (!samlSpWithMatchingId.defaultFlowApplicationId().equals(flowAppId) && !samlSpWithMatchingId.authnContextFlowApplicationIds().contains(flowAppId)) {
            throw new PropertyConstraintViolationException("spEntityId",
                    idPropagator.getServiceProviderIdConfig(),
                    environment,
                    context,
                    "The SAML 2.0 SP with entity ID " + quote(idPropagator.getServiceProviderId()) + " is not configured to start the authentication flow for application " + quote(flowAppId));
        }
    }

    /**
     * Both zero and more than one matching propagator are errors, and the error is attached to the
     * given property of pc. Example: SP "sp-a" starting "app2", with two propagators for "app2"
     * naming "sp-a", gives count 2 and fails.
     */
    private void validateExactlyOneSamlIdPropagatorPerSpFlowAppId(String serviceProviderId, String flowAppId,
                                                                  PluginConfiguration pc, String property)
            throws ConfigurationException {
        // The propagator set is rebuilt from configuration on every call, once per SP and per
        // authn context.
        long numMatchingIdPropagators = allSamlIdPropagators().stream()
                .filter(idPropagator -> idPropagator.getServiceProviderId().equals(serviceProviderId))
                .filter(idPropagator -> idPropagator.getApplicationId().equals(flowAppId))
                .count();
        if (numMatchingIdPropagators != 1) {
            throw new PropertyConstraintViolationException(property,
                    pc,
                    environment,
                    context,
                    String.format("Expected to find exactly 1 SAML 2.0 Flow Identity Propagator with entity ID %s for application %s but found %d instead",
                            quote(serviceProviderId), quote(flowAppId), numMatchingIdPropagators));
        }
    }

    /**
     * Returns an empty set when there is no SAML config or no samlFlowIdpSettings. Any configured
     * propagator then fails the SP-existence check.
     */
    private Set<Saml2ServiceProviderAccessPluginConfiguration> allSamlSps() throws PropertyTypeMismatchException {
        if (samlConfig.isEmpty()) {
            return Collections.emptySet();
        }
        Optional<PluginConfiguration> samlFlowIdpConfig = Optional.ofNullable(effectivePluginPropertyValue(samlConfig.get(),
                "samlFlowIdpSettings",
                environment,
                context));
        if (samlFlowIdpConfig.isEmpty()) {
            return Collections.emptySet();
        }
        return effectivePluginListPropertyValue(samlFlowIdpConfig.get(),
                "serviceProviders",
                environment,
                context)
                .stream()
                .map(config -> new Saml2ServiceProviderAccessPluginConfiguration(config, environment, context))
                .collect(Collectors.toSet());
    }

    /**
     * Requires authenticationFlows to be present because of the get(); validate() returns early
     * otherwise.
     */
    private Set<Saml2IdentityPropagatorPluginConfiguration> allSamlIdPropagators()
            throws ConfigurationException {
        final LoginappFlowConfigValidationUtils.ApplicationConfigs applicationConfigs = LoginappFlowConfigValidationUtils
                .ApplicationConfigs.applicationConfigs(authenticationFlows.get(),
                        environment,
                        context);

        final Set<Saml2IdentityPropagatorPluginConfiguration> samlIdentityPropagators = new HashSet<>();

        for (PluginConfiguration applicationConfig : applicationConfigs.allApplications()) {
            for (PluginConfiguration identityPropgatorConfig : getIdentityPropagators(applicationConfig)) {
                // Propagators of other plugin classes are ignored and never validated here.
                if (identityPropgatorConfig.isOfPluginClass(Saml2IdentityPropagatorConfig.class)) {
                    String appId = applicationIdFromApplicationConfig(applicationConfig, environment, context);
                    samlIdentityPropagators.add(new Saml2IdentityPropagatorPluginConfiguration(identityPropgatorConfig,
                            appId,
                            environment,
                            context));
                }
            }
        }

        return samlIdentityPropagators;
    }

    private List<PluginConfiguration> getIdentityPropagators(PluginConfiguration applicationConfig)
            throws PropertyTypeMismatchException {
        final String propagatorsProperty = "identityPropagation";
        return effectivePluginListPropertyValue(applicationConfig, propagatorsProperty, environment, context);
    }
}
