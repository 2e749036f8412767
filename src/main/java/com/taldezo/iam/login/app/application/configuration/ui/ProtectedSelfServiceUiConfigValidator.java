/*
 * Checks the self-service UI part of the login app configuration against the protected
 * self-services configuration, and stops with a ConfigurationException at the first problem.
 * validate reads the selfServiceUi property of the UI config. Each flow UI entry must name, by
 * flowId, a flow that exists under selfServiceFlows.flows of the protected self-services config,
 * and is then passed to per-flow and maintenance-message validators. Each optional management
 * section is checked only when set, and then needs a matching list REST service plugin somewhere
 * in the protected self-services subtree before any section validator runs. All checks share the
 * environment, the context and the possibly null protected self-services config given to the
 * constructor.
 */
package com.taldezo.iam.login.app.application.configuration.ui;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.selfservice.application.configuration.Airlock2FADeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.oauth2.OAuth2ConsentListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.oauth2.OAuth2SessionListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.rememberme.RememberMeDeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.AccountLinkingListsSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.CrontoDeviceListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.DeviceTokenListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.FidoCredentialListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.token.MtanNumberListSelfServiceRestConfig;
import com.taldezo.iam.selfservice.application.configuration.ui.SelfServiceUiConfigValidator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators.extractFlowId;
import static com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader.effectivePluginListPropertyValue;
import static com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader.effectivePluginPropertyValue;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.collectPluginConfigurationsFromSubTree;
import static com.taldezo.iam.plugin.framework.misc.config.validation.PluginValidationUtils.pluginsOfClass;

/**
 * Keeps no state beyond its final constructor arguments and builds a fresh sub-validator for every
 * check, so each call to validate reads the configuration anew.
 */
public final class ProtectedSelfServiceUiConfigValidator {
    /**
     * May be null when no protected self-services are configured. Every has...RestConfig check
     * then returns false and findFlowConfigForId finds nothing, so any flow UI with a flowId
     * fails, and so does any enabled section other than user representation.
     */
    @Nullable
    private final PluginConfiguration protectedSelfServicesConfig;
    /**
     * Login app UI configuration; its selfServiceUi property is the root of everything validated
     * here.
     */
    private final PluginConfiguration uiConfig;
    /**
     * Used only for the maintenance message checks of each flow UI entry.
     */
    private final PluginConfiguration loginappConfig;
    /**
     * The environment and context are passed unchanged to every property read and sub-validator,
     * so all values are resolved in the same setting.
     */
    private final ConfigurationEnvironment env;
    private final ConfigurationContext context;

    /**
     * Runs the checks in a fixed order: every flow UI first, then the management sections in the
     * order listed. Whichever check fails first decides the exception reported, and the checks
     * after it do not run.
     */
    public void validate() throws ConfigurationException {
        PluginConfiguration selfServiceUisConfig = effectivePluginPropertyValue(uiConfig, "selfServiceUi", env, context);
        // With no selfServiceUi set there is nothing to validate, so the method ends here even if
        // protected self-services are missing.
        if (selfServiceUisConfig == null) {
            return;
        }
        // Each flowUis entry is checked on its own. An empty list skips the loop, but the
        // management sections below are still validated.
        List<PluginConfiguration> selfServiceUiConfigs = effectivePluginListPropertyValue(selfServiceUisConfig, "flowUis", env, context);
        for (PluginConfiguration selfServiceUiConfig : selfServiceUiConfigs) {
            validateSelfServiceUiConfig(selfServiceUiConfig);
        }
        // Each section method returns at once when its property is unset, so only enabled sections
        // impose requirements.
        validateAirlock2FAManagement(selfServiceUisConfig);
        validateMtanNumberManagement(selfServiceUisConfig);
        validateDeviceTokenManagement(selfServiceUisConfig);
        validateAccountLinkManagement(selfServiceUisConfig);
        validateCrontoDeviceManagement(selfServiceUisConfig);
        validateFidoCredentialManagement(selfServiceUisConfig);
        validateOAuth2SessionManagement(selfServiceUisConfig);
        validateOAuth2ConsentManagement(selfServiceUisConfig);
        validateRememberMeDeviceManagement(selfServiceUisConfig);
        validateUserRepresentation(selfServiceUisConfig);
    }

    /**
     * Links one flow UI entry to its protected self-service flow by ID, then validates the entry
     * against that flow.
     */
    private void validateSelfServiceUiConfig(PluginConfiguration selfServiceUiConfig) throws ConfigurationException {
        Optional<String> flowId = extractFlowId(selfServiceUiConfig, "flowId", env, context);
        // An entry without a flowId is skipped entirely, including its maintenance message checks.
        if (flowId.isEmpty()) {
            return;
        }
        // Example: a flowId of "a" passes only if some entry of selfServiceFlows.flows also has
        // flowId "a". With a null protected self-services config the result is always empty.
        Optional<PluginConfiguration> flowConfig = findFlowConfigForId(flowId.get(), protectedSelfServicesConfig, env, context);
        if (flowConfig.isEmpty()) {
            // The missing flow is reported on this entry's flowId property, with the ID quoted in
            // the message.
            throw new PropertyConstraintViolationException(
                    "flowId",
                    selfServiceUiConfig,
                    env,
                    context,
                    "The referenced protected self-service flow with ID " +
                            LogUtil.quote(flowId.get()) +
                            " is not configured."
            );
        }
        // Runs only once the flow has been found, because this validator is given the resolved
        // flow configuration alongside the entry.
        SelfServiceUiConfigValidator validator = new SelfServiceUiConfigValidator(selfServiceUiConfig, flowConfig.get(), env, context);
        validator.validate();

        // Maintenance message checks take the whole login app config rather than the flow, and run
        // only after the flow checks have not thrown.
        MaintenanceMessageUiConfigValidator maintenanceMessageUiConfigValidator =
                new MaintenanceMessageUiConfigValidator(selfServiceUiConfig, loginappConfig, env, context);
        maintenanceMessageUiConfigValidator.validate();
    }

    /**
     * This shows the pattern used by the management sections: read the section, stop if it is
     * unset, require the matching list service, then run the section validator with the protected
     * self-services config.
     */
    private void validateAirlock2FAManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration airlock2FAManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "airlock2Fa", env, context);
        if (airlock2FAManagementConfig == null) {
            return;
        }
        // The presence check comes first, so a missing list service is reported on the airlock2Fa
        // property before the section's own checks run.
        validateAirlock2FAManagementHasDeviceListSelfServices(selfServiceUisConfig);
        Airlock2FASelfServiceManagementUiConfigValidator validator = new Airlock2FASelfServiceManagementUiConfigValidator(
                airlock2FAManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * mTAN section; it requires an MtanNumberListSelfServiceRestConfig plugin before its validator
     * runs.
     */
    private void validateMtanNumberManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration mtanNumberManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "mtan", env, context);
        if (mtanNumberManagementConfig == null) {
            return;
        }
        validateMtanManagementHasNumberListSelfServices(selfServiceUisConfig);
        MtanSelfServiceNumberManagementUiConfigValidator validator = new MtanSelfServiceNumberManagementUiConfigValidator(
                mtanNumberManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * The device token section only requires a DeviceTokenListSelfServiceRestConfig plugin; no
     * section validator runs for its content.
     */
    private void validateDeviceTokenManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration deviceTokenManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "deviceToken", env, context);
        if (deviceTokenManagementConfig == null) {
            return;
        }
        validateDeviceTokenManagementHasDeviceTokenListSelfServices(selfServiceUisConfig);
    }

    /**
     * Account link section; the required plugin is AccountLinkingListsSelfServiceRestConfig.
     */
    private void validateAccountLinkManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration accountLinkManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "accountLinkManagement", env, context);
        if (accountLinkManagementConfig == null) {
            return;
        }
        validateAccountListSelfServices(selfServiceUisConfig);
        AccountLinkManagementUiConfigValidator validator = new AccountLinkManagementUiConfigValidator(
                accountLinkManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * Cronto section; it requires a CrontoDeviceListSelfServiceRestConfig plugin.
     */
    private void validateCrontoDeviceManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration crontoDeviceManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "cronto", env, context);
        if (crontoDeviceManagementConfig == null) {
            return;
        }
        validateCrontoManagementHasDeviceListSelfServices(selfServiceUisConfig);
        CrontoSelfServiceDeviceManagementUIConfigValidator validator = new CrontoSelfServiceDeviceManagementUIConfigValidator(
                crontoDeviceManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * FIDO section; it requires a FidoCredentialListSelfServiceRestConfig plugin.
     */
    private void validateFidoCredentialManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration fidoCredentialManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "fido", env, context);
        if (fidoCredentialManagementConfig == null) {
            return;
        }
        validateFidoManagementHasCredentialListSelfServices(selfServiceUisConfig);
        FidoSelfServiceCredentialManagementUIConfigValidator validator = new FidoSelfServiceCredentialManagementUIConfigValidator(
                fidoCredentialManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * OAuth 2.0 session section; it requires an OAuth2SessionListSelfServiceRestConfig plugin.
     */
    private void validateOAuth2SessionManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration oAuth2SessionManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "oAuth2SessionManagement", env, context);
        if (oAuth2SessionManagementConfig == null) {
            return;
        }
        validateOAuth2SessionManagementHasSessionListSelfService(selfServiceUisConfig);
        OAuth2SelfServiceSessionManagementUiConfigValidator validator = new OAuth2SelfServiceSessionManagementUiConfigValidator(
                oAuth2SessionManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * OAuth 2.0 consent section; it requires an OAuth2ConsentListSelfServiceRestConfig plugin.
     */
    private void validateOAuth2ConsentManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration oAuth2ConsentManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "oAuth2ConsentManagement", env, context);
        if (oAuth2ConsentManagementConfig == null) {
            return;
        }
        validateOAuth2ConsentManagementHasConsentListSelfService(selfServiceUisConfig);
        OAuth2SelfServiceConsentManagementUiConfigValidator validator = new OAuth2SelfServiceConsentManagementUiConfigValidator(
                oAuth2ConsentManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * Remember-me section; it requires a RememberMeDeviceListSelfServiceRestConfig plugin.
     */
    private void validateRememberMeDeviceManagement(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration rememberMeDeviceManagementConfig = effectivePluginPropertyValue(selfServiceUisConfig, "rememberMeDeviceManagement", env, context);
        if (rememberMeDeviceManagementConfig == null) {
            return;
        }
        validateRememberMeDeviceManagementHasTokenListSelfService(selfServiceUisConfig);
        RememberMeSelfServiceDeviceManagementUIConfigValidator validator = new RememberMeSelfServiceDeviceManagementUIConfigValidator(
                rememberMeDeviceManagementConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * This is the only section without a list-service presence check. Only its own validator runs,
     * and it receives the protected self-services config even when that is null.
     */
    private void validateUserRepresentation(PluginConfiguration selfServiceUisConfig) throws ConfigurationException {
        PluginConfiguration representationConfig = effectivePluginPropertyValue(selfServiceUisConfig, "userRepresentation", env, context);
        if (representationConfig == null) {
            return;
        }
        UserRepresentationUiConfigValidator validator = new UserRepresentationUiConfigValidator(
                representationConfig,
                protectedSelfServicesConfig,
                env,
                context
        );
        validator.validate();
    }

    /**
     * Throws on the airlock2Fa property of the selfServiceUi config when no Airlock 2FA device
     * list plugin exists. The message names both the UI and the missing service.
     */
    private void validateAirlock2FAManagementHasDeviceListSelfServices(
            PluginConfiguration selfServiceUisConfig
    ) throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasAirlock2FADeviceListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "airlock2Fa",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("Airlock 2FA Device Management UI", "Airlock 2FA Device List")
            );
        }
    }

    /**
     * Same check for mTAN, reported on the mtan property.
     */
    private void validateMtanManagementHasNumberListSelfServices(
            PluginConfiguration selfServiceUisConfig
    ) throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasMtanNumberListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "mtan",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("mTAN Number Management UI", "mTAN Number List")
            );
        }
    }

    /**
     * Same check for device tokens, reported on the deviceToken property.
     */
    private void validateDeviceTokenManagementHasDeviceTokenListSelfServices(
            PluginConfiguration selfServiceUisConfig
    ) throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasDeviceTokenListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "deviceToken",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("Device Token Management UI", "Device Token List")
            );
        }
    }

    /**
     * Same check for account linking lists, reported on the accountLinkManagement property.
     */
    private void validateAccountListSelfServices(
            PluginConfiguration selfServiceUisConfig
    ) throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasAccountLinkingListsSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "accountLinkManagement",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("Account Link Management UI", "Account Linking Lists")
            );
        }
    }

    /**
     * Same check for Cronto devices, reported on the cronto property.
     */
    private void validateCrontoManagementHasDeviceListSelfServices(PluginConfiguration selfServiceUisConfig)
            throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasCrontoDeviceListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "cronto",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("Cronto Device Management UI", "Cronto Device List")
            );
        }
    }

    /**
     * Same check for FIDO credentials, reported on the fido property.
     */
    private void validateFidoManagementHasCredentialListSelfServices(PluginConfiguration selfServiceUisConfig)
            throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasFidoCredentialListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "fido",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("FIDO Credential Management UI", "FIDO Credential List")
            );
        }
    }

    /**
     * Same check for OAuth 2.0 sessions, reported on the oAuth2SessionManagement property.
     */
    private void validateOAuth2SessionManagementHasSessionListSelfService(PluginConfiguration selfServiceUisConfig)
            throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasOAuth2SessionListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "oAuth2SessionManagement",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("OAuth 2.0 Session Management UI", "OAuth 2.0 Session List")
            );
        }
    }

    /**
     * Same check for OAuth 2.0 consents, reported on the oAuth2ConsentManagement property.
     */
    private void validateOAuth2ConsentManagementHasConsentListSelfService(PluginConfiguration selfServiceUisConfig)
            throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasOAuth2ConsentListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "oAuth2ConsentManagement",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("OAuth 2.0 Consent Management UI", "OAuth 2.0 Consent List")
            );
        }
    }

    /**
     * Same check for remember-me devices, reported on the rememberMeDeviceManagement property.
     */
    private void validateRememberMeDeviceManagementHasTokenListSelfService(PluginConfiguration selfServiceUisConfig)
            throws ConfigurationException, PropertyConstraintViolationException {
        if (!hasRememberMeDeviceListSelfServiceRestConfig()) {
            throw new PropertyConstraintViolationException(
                    "rememberMeDeviceManagement",
                    selfServiceUisConfig,
                    env,
                    context,
                    getNoSelfServiceConstraintDescription("Remember-Me Device Management UI", "Remember-Me Device List")
            );
        }
    }

    /**
     * Searches the whole protected self-services subtree for plugins of the Airlock 2FA device
     * list class. One match anywhere is enough, so neither position nor count matters.
     */
    private boolean hasAirlock2FADeviceListSelfServiceRestConfig() {
        // Without protected self-services nothing can match, so this check and every sibling check
        // fail instead of passing.
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(Airlock2FADeviceListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the mTAN number list class.
     */
    private boolean hasMtanNumberListSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(MtanNumberListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the device token list class.
     */
    private boolean hasDeviceTokenListSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(DeviceTokenListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the account linking lists class.
     */
    private boolean hasAccountLinkingListsSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(AccountLinkingListsSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the Cronto device list class.
     */
    private boolean hasCrontoDeviceListSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(CrontoDeviceListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the FIDO credential list class.
     */
    private boolean hasFidoCredentialListSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(FidoCredentialListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the OAuth 2.0 session list class.
     */
    private boolean hasOAuth2SessionListSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(OAuth2SessionListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the OAuth 2.0 consent list class.
     */
    private boolean hasOAuth2ConsentListSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(OAuth2ConsentListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Same subtree search for the remember-me device list class.
     */
    private boolean hasRememberMeDeviceListSelfServiceRestConfig() {
        if (protectedSelfServicesConfig == null) {
            return false;
        }
        List<PluginConfiguration> plugins = collectPluginConfigurationsFromSubTree(
                protectedSelfServicesConfig,
                env,
                context,
                pluginsOfClass(RememberMeDeviceListSelfServiceRestConfig.class)
        );
        return !plugins.isEmpty();
    }

    /**
     * Builds the shared error text. For an enabled fido section it yields: The "FIDO Credential
     * Management UI" is enabled. It is therefore mandatory to configure the service "FIDO
     * Credential List" in "User Self-Service Settings".
     */
    private static String getNoSelfServiceConstraintDescription(String uiConfigDisplayName, String selfServiceDisplayName) {
        return String.format(
                "The \"%s\" is enabled. It is therefore mandatory to configure the service \"%s\" in \"%s\".",
                uiConfigDisplayName,
                selfServiceDisplayName,
                "User Self-Service Settings"
        );
    }

    /**
     * Public and static, so a flow can be looked up by ID without an instance. Returns the first
     * flow under selfServiceFlows.flows whose flowId equals id exactly, using case-sensitive
     * String.equals; if several flows share the ID, the earlier one wins.
     */
    public static Optional<PluginConfiguration> findFlowConfigForId(
            String id,
            PluginConfiguration protectedSelfServicesConfig,
            ConfigurationEnvironment env,
            ConfigurationContext context
    ) throws PropertyTypeMismatchException {
        // A null config, a missing selfServiceFlows or no matching flow all give an empty result,
        // which validateSelfServiceUiConfig treats as not configured.
        if (protectedSelfServicesConfig == null) {
            return Optional.empty();
        }
        PluginConfiguration selfServicesFlows =
                effectivePluginPropertyValue(protectedSelfServicesConfig, "selfServiceFlows", env, context);
        if (selfServicesFlows == null) {
            return Optional.empty();
        }
        List<PluginConfiguration> flowConfigs =
                effectivePluginListPropertyValue(selfServicesFlows, "flows", env, context);
        for (PluginConfiguration flowConfig : flowConfigs) {
            // Flows whose flowId yields no value are skipped rather than matched.
            Optional<String> flowId =
                    extractFlowId(flowConfig, "flowId", env, context);
            if (flowId.isPresent() && flowId.get().equals(id)) {
                return Optional.of(flowConfig);
            }
        }
        return Optional.empty();
    }

    /**
     * Stores the arguments as given. Only protectedSelfServicesConfig is declared nullable; the
     * others are used without null checks.
     */
    @SuppressFBWarnings(justification = "generated code")
    public ProtectedSelfServiceUiConfigValidator(
            @Nullable PluginConfiguration protectedSelfServicesConfig,
            PluginConfiguration uiConfig,
            PluginConfiguration loginappConfig,
            ConfigurationEnvironment env,
            ConfigurationContext context
    ) {
        this.protectedSelfServicesConfig = protectedSelfServicesConfig;
        this.uiConfig = uiConfig;
        this.loginappConfig = loginappConfig;
        this.env = env;
        this.context = context;
    }
}
