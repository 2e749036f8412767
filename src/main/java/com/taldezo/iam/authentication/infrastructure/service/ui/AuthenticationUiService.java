/*
 * Answers UI questions for the authentication flows, each time reading the optional
 * AuthenticationUiConfigs and falling back to defaults when no configuration or matching entry
 * exists. The current application id, the common UI service and the redirect factory come through
 * Providers and are fetched again on each call, so each answer reflects the current request
 * context. Configured plugin settings are turned into logic objects by PluginConfigToLogic. Step
 * UI settings come from CommonUiService and are then extended in place by each injected
 * authentication page settings provider.
 */
package com.taldezo.iam.authentication.infrastructure.service.ui;

import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfig;
import com.taldezo.iam.authentication.application.configuration.ui.AuthenticationUiConfigs;
import com.taldezo.iam.authentication.application.settings.AccessSettings;
import com.taldezo.iam.authentication.domain.model.session.CurrentApplicationId;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.ui.application.configuration.StepUiConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.FlowRedirectTargetFactory;
import com.taldezo.iam.flow.ui.infrastructure.service.OnLogout;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.CommonUiService;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.GlobalUiAttributes;
import com.taldezo.iam.flow.ui.infrastructure.settings.FlowFailureRedirectSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.NonFlowUiSettings;
import com.taldezo.iam.flow.ui.infrastructure.settings.StepUiSettings;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

@Builder
public class AuthenticationUiService {

    /**
     * Empty when no authentication UI configuration exists; every public method below has a
     * defined result in that case, apart from getOnFailureSettings.
     */
    private final Optional<AuthenticationUiConfigs> uiConfigs;

    private final Provider<CommonUiService> commonUiService;

    private final Provider<Optional<CurrentApplicationId>> applicationId;

    private final PluginConfigToLogic pluginConfigToLogic;

    private final GlobalUiAttributes globalUiAttributes;

    private final List<AuthenticationPageSettingsAttributesProvider> authPageSettingsAttributesProviders;

    private final Provider<FlowRedirectTargetFactory> flowRedirectTargetFactory;

    @Inject
    public AuthenticationUiService(
            Optional<AuthenticationUiConfigs> uiConfigs,
            Provider<CommonUiService> commonUiService,
            Provider<Optional<CurrentApplicationId>> applicationId,
            PluginConfigToLogic pluginConfigToLogic,
            GlobalUiAttributes globalUiAttributes,
            List<AuthenticationPageSettingsAttributesProvider> authPageSettingsAttributesProviders,
            Provider<FlowRedirectTargetFactory> flowRedirectTargetFactory) {
        this.uiConfigs = uiConfigs;
        this.commonUiService = commonUiService;
        this.applicationId = applicationId;
        this.pluginConfigToLogic = pluginConfigToLogic;
        this.globalUiAttributes = globalUiAttributes;
        this.authPageSettingsAttributesProviders = authPageSettingsAttributesProviders;
        this.flowRedirectTargetFactory = flowRedirectTargetFactory;
    }

    /**
     * Returns true if the current application (flow) has an existing UI config
     */
    public boolean hasUiConfig() {
        // False both when no application is current and when the current one has no matching
        // config entry.
        return getCurrentApplicationId().flatMap(this::findApplicationUiConfig).isPresent();
    }

    public OnLogout getOnLogout() {
        // A configured logout plugin wins; otherwise the disclaimer page is used, carrying the UI
        // tenant id when one is set. The no-argument default is built even when a tenant id
        // exists, because orElse evaluates its argument first.
        return uiConfigs
                .flatMap(AuthenticationUiConfigs::getOnLogout)
                .map(pluginConfigToLogic::<OnLogout>getLogic)
                .orElseGet(() -> getUiTenantId()
                        .map(DefaultShowLogoutDisclaimerPage::defaultShowLogoutDisclaimerPage)
                        .orElse(DefaultShowLogoutDisclaimerPage.defaultShowLogoutDisclaimerPage()));
    }

    public Optional<AccessSettings> getAccessSettings() {
        // Present only when the configuration exists; it carries just the configured SSO parameter
        // names.
        return uiConfigs.map(c -> new AccessSettings(c.getSsoParameterNames()));
    }

    public NonFlowUiSettings getNonFlowAuthenticationUiSettings() {
        // Because orElse takes a built value, the default settings are created on every call, even
        // when a configured service supplies the result.
        return uiConfigs
                .map(AuthenticationUiConfigs::getNonFlowUiSettings)
                .map(pluginConfigToLogic::<NonFlowUiSettingsService>getLogic)
                .map(NonFlowUiSettingsService::toSettings)
                .orElse(getDefaultNonFlowAuthenticationUiSettings());
    }

    private NonFlowUiSettings getDefaultNonFlowAuthenticationUiSettings() {
        // The default has empty page settings and takes the tenant id from the global UI
        // attributes.
        return NonFlowUiSettings.builder()
                .pageSettings(Collections.emptyMap())
                .uiTenantId(getUiTenantId())
                .build();
    }

    private Optional<String> getUiTenantId() {
        return globalUiAttributes.uiTenantId();
    }

    public StepUiSettings getCurrentStepUiSettings() {
        // The returned settings object is changed in place below, so its page settings map must
        // accept new entries.
        StepUiSettings stepUiSettings = commonUiService().getCurrentStepUiSettings();

        FlowStepConfig stepConfig = commonUiService().getCurrentFlowStepConfig();
        Optional<StepUiConfig> stepUiConfig = commonUiService().getCurrentFlowStepUiConfig();

        // Providers run in list order and putAll overwrites equal keys, so a later provider's
        // attribute replaces an earlier one with the same name.
        authPageSettingsAttributesProviders.forEach(provider -> stepUiSettings.getPageSettings().putAll(provider.getPageSettingsAttributes(stepConfig, stepUiConfig)));

        return stepUiSettings;
    }

    public Optional<ApplicationId> getCurrentApplicationId() {
        // Read from the provider on each call, so the value follows the current context and is
        // empty when no application is current.
        return applicationId.get().map(CurrentApplicationId::applicationId);
    }

    public Optional<AuthenticationUiConfig> getCurrentApplicationUiConfig() {
        return getCurrentApplicationId().flatMap(this::findApplicationUiConfig);
    }

    private Optional<AuthenticationUiConfig> findApplicationUiConfig(ApplicationId applicationId) {
        // Yields empty when either the whole configuration or the entry for this id is missing.
        return uiConfigs.flatMap(c -> c.byApplicationId(applicationId));
    }

    private AuthenticationUiConfig getFlowUiConfig(ApplicationId applicationId) {
        // The missing case goes to ViolationException.checkPresent with a message naming the flow,
        // e.g. "No UI config found for flow 'login'".
        return ViolationException.checkPresent(findApplicationUiConfig(applicationId), String.format("No UI config found for flow '%s'", applicationId.getApplicationId()));
    }

    private CommonUiService commonUiService() {
        return commonUiService.get();
    }

    public FlowFailureRedirectSettings getOnFailureSettings(ApplicationId applicationId) {
        // Needs a config entry for this id; unlike the other lookups there is no default to fall
        // back on.
        AuthenticationUiConfig flowUiConfig = getFlowUiConfig(applicationId);
        // The application id string is reused unchanged as the FlowId, so both name the same flow.
        return flowRedirectTargetFactory.get()
                .getFlowFailureRedirectSettings(new FlowId(applicationId.getApplicationId()),
                        flowUiConfig.getFlowFailureRedirectTarget());
    }
}
