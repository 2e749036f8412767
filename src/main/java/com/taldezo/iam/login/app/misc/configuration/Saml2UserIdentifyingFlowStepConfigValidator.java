/*
 * Checks that every SAML 2.0 User Identifying Step found anywhere under the Authentication Flows
 * config names an SP entity id that matches one of the SAML 2.0 Flow SP entries in the SAML
 * config. validate reads the SP entries once. For each step it resolves the step's
 * entityId.spEntityId and scans the entries, comparing against each entry's
 * spEntityConfig.entityId.spEntityId. The first step without a match causes a
 * PropertyConstraintViolationException on that step's entityId property. Absent configs yield
 * empty lists: with no flows there is nothing to check, while with no SAML config any step fails.
 */
package com.taldezo.iam.login.app.misc.configuration;

import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader.effectiveStringConfigValue;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.pluginsOfClass;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepPluginConfiguration;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.framework.application.configuration.PluginConfigurationWrapper;
import com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2UserIdentifyingStepConfig;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.NonNull;

@Builder
public final class Saml2UserIdentifyingFlowStepConfigValidator {

    @NonNull
    private final Optional<PluginConfiguration> authenticationFlows;

    @NonNull
    private final Optional<PluginConfiguration> samlConfig;

    @NonNull
    private final ConfigurationEnvironment environment;

    @NonNull
    private final ConfigurationContext context;

    // Check that all SAML 2.0 User Identifying Steps use a SP Entity ID that is available in the Loginapp.
    public void validate() throws ConfigurationException {

        // Read once, outside the loop, because every step is matched against the same list.
        final List<PluginConfiguration> samlFlowSpConfigs = samlFlowSpConfigs();

        for (final PluginConfiguration samlUserIdentifyingStep: getAllSaml2UserIdentifyingSteps()) {
            final String samlUserIdentifyingStepSpEntityId = getSaml2UserIdentifyingStepSpEntityId(
                    samlUserIdentifyingStep);

            if (!saml2FlowSpConfigExists(samlFlowSpConfigs, samlUserIdentifyingStepSpEntityId)) {
                // The error is attached to the step's entityId property and quotes the unmatched
                // id.
                throw new PropertyConstraintViolationException("entityId",
                        samlUserIdentifyingStep, environment, context,
                        "A SAML 2.0 Flow SP with the SP Entity ID " + LogUtil.quote(samlUserIdentifyingStepSpEntityId)
                            + " must be configured in the Loginapp's SAML SP Settings (Flow Auth)");
            }
        }
    }

    private List<PluginConfiguration> samlFlowSpConfigs() throws PropertyTypeMismatchException {
        // An absent SAML config gives an empty list, so saml2FlowSpConfigExists returns false for
        // every step.
        if (samlConfig.isEmpty()) {
            // we cannot find the list property in this case, hence we need an additional check for "empty" samlconfig.
            return List.of();
        }
        return effectivePluginListPropertyValue(samlConfig.get(), "samlFlowSpSettings",
                environment, context);
    }

    /**
     * Each collected plugin is wrapped as a flow step and unwrapped again, so the list holds the
     * PluginConfiguration that the wrapper exposes for each step.
     */
    private List<PluginConfiguration> getAllSaml2UserIdentifyingSteps() {
        if (authenticationFlows.isEmpty()) {
            return List.of();
        }
        return PluginValidationUtils.collectPluginConfigurationsFromSubTree(authenticationFlows.get(),
                environment, context, pluginsOfClass(Saml2UserIdentifyingStepConfig.class)).stream()
                    .map(FlowStepPluginConfiguration::wrapFlowStepPluginConfiguration)
                    .map(PluginConfigurationWrapper::getPluginConfiguration)
                    .collect(Collectors.toList());
    }

    /**
     * The id is nested two levels deep in a step: first the entityId plugin, then its spEntityId
     * string.
     */
    private String getSaml2UserIdentifyingStepSpEntityId(final PluginConfiguration samlUserIdentifyingStep)
            throws PropertyTypeMismatchException {
        final PluginConfiguration spId = effectivePluginPropertyValue(samlUserIdentifyingStep,
                "entityId", environment, context);

        return effectiveStringConfigValue(spId, "spEntityId", environment, context);
    }

    /**
     * A linear scan that stops at the first match. An empty list returns false. The comparison
     * uses String.equals, so it is case-sensitive.
     */
    private boolean saml2FlowSpConfigExists(final List<PluginConfiguration> samlFlowSpConfigs,
                                     final String spEntityId) throws PropertyTypeMismatchException {
        for (final PluginConfiguration samlFlowSpConfig: samlFlowSpConfigs) {
            final String saml2FlowSpConfigEntityId = getSaml2FlowSpConfigEntityId(samlFlowSpConfig);

            if (spEntityId.equals(saml2FlowSpConfigEntityId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * SP entries nest the id one level deeper than steps do: spEntityConfig, then entityId, then
     * the spEntityId string.
     */
    private String getSaml2FlowSpConfigEntityId(final PluginConfiguration saml2FlowSpConfig)
            throws PropertyTypeMismatchException {
        final PluginConfiguration spEntity = effectivePluginPropertyValue(saml2FlowSpConfig,
                "spEntityConfig", environment, context);
        final PluginConfiguration spId = effectivePluginPropertyValue(spEntity, "entityId",
                environment, context);

        return effectiveStringConfigValue(spId, "spEntityId", environment, context);
    }

}
