/*
 * Holds the plugin configuration for an authentication and authorization flow UI, with its
 * properties split into the groups Basic Settings, On Flow Completion, On Flow Cancellation and On
 * Flow Failure. Lombok generates the no-argument constructor, the all-argument constructor and the
 * builder, and the getters wrap optional properties in Optional so that callers never see the
 * nulls of unset fields. Customized step UIs are looked up per step in two passes: first an entry
 * bound to the exact step action, then an entry that applies to every action of that step. Two
 * static validators run on the raw plugin configuration: one delegates the cancellation target
 * check, and one requires the target URI resolver's default value to be absolute or to start with
 * a slash.
 */
package com.taldezo.iam.authentication.application.configuration.ui;

import com.taldezo.iam.core.misc.plugin.config.validation.UriPropertyValidator;
import com.taldezo.iam.flow.api.application.configuration.MaintenanceMessageUiSettings;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepId;
import com.taldezo.iam.flow.ui.application.configuration.CancellationTargetConfigValidator;
import com.taldezo.iam.flow.ui.application.configuration.FlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.FlowUiConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicFlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.application.configuration.PublicSelfServiceFlowLinkConfig;
import com.taldezo.iam.login.application.configuration.location.interpret.LocationInterpreterConfig;
import com.taldezo.iam.login.application.configuration.location.propagate.TargetURIResolverConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Strings;

/**
 * The same four group names appear in openGroups and groupSequence, and every groupIdentifier used
 * on the fields below is one of them.
 */
@Plugin(
        displayName = "Authentication & Authorization UI",
        description = "User interface configuration for authentication and authorization."
)
@Groups(
        openGroups = {
                "Basic Settings",
                "On Flow Completion",
                "On Flow Cancellation",
                "On Flow Failure"
        },
        groupSequence = {
                "Basic Settings",
                "On Flow Completion",
                "On Flow Cancellation",
                "On Flow Failure"
        }
)
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public final class AuthenticationUiConfig implements FlowUiConfig {

    // key of the extracted language in the location interpretation value map
    public static final String SPA_LANG_KEY = "IAM_UI_LANGUAGE";

    // The validator uses this field name to attach data-step errors to the target application
    // property of the UI configuration.
    public static final String TARGET_APPLICATION_ID = "targetApplicationId";
    // Declared as not optional: getTargetApplicationId and getFlowId dereference this field with
    // no null check, so both rely on it being set.
    @PluginProperty(
            displayName = "Target Application ID",
            description = "The identifier of the target application that the user interface configuration refers to.",
            optional = false
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private ApplicationIdConfig targetApplicationId;

    // The validator reads the step UI list through this field name and attaches step UI constraint
    // errors to it.
    public static final String CUSTOMIZED_STEP_UIS_FIELD = "customizedStepUis";
    // Stays null when nothing is configured; getUiConfigMatching checks for that before streaming.
    @PluginListProperty(
            displayName = "Customized Step UIs",
            description = "The user interface configuration for the steps. " +
            "Note: if using standard IAM steps, no user interface has to be configured manually.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private List<AuthenticationStepUiConfig> customizedStepUis;

    // Left null when unset, and exposed to callers only through an Optional.
    @PluginProperty(
            description = """
                    <p>The Language Extractor is a Location Interpreter which allows the UI to extract the language from the forward location. \
                    It is added to the value map from the \
                    location interpretation endpoint (<tt>/&lt;loginapp-uri&gt;/rest/public/authentication/location/interpret/</tt>) with the key <tt>IAM_UI_LANGUAGE</tt>.</p>\
                    <p>The IAM UI uses this endpoint, when application access with a forward location is requested. For this, an "Application Selector" must be \
                    configured on the "Target Application" configuration for the respective authentication flow. Otherwise, this setting has no effect for the \
                    default IAM UI.</p>""",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private LocationInterpreterConfig languageExtractor;

    // The default of true is declared for the plugin framework only; an instance built with the
    // no-argument constructor or the builder without setting this flag holds false, because the
    // field has no builder default.
    @BooleanProperty(
            displayName = "Show Goto Buttons",
            description = "<p>Show Goto buttons for all configured Goto targets on all pages using default UIs of this flow. " +
                    "Clicking a Goto button will redirect to the corresponding Goto target. The Goto targets are configured in the flows themselves, not the UIs.</p>" +
                    "<p>For customized step UIs, Goto buttons have to be configured explicitly using the \"Goto Button UI Element\" plugin.</p>" +
                    "<p><b>Notice:</b> Goto buttons do not come with pre-defined labels. It is required to add i18n keys and values for each button manually. " +
                    "The key may looks as follows: '<tt>authentication.pages.actions.goto.&lt;currentStepId&gt;.&lt;targetStepId&gt;</tt>'.</p>",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private boolean showGotoButtons;

    @PluginProperty(
            displayName = "Maintenance Message UI Settings",
            description = "Settings to define if and how maintenance messages are displayed for this flow. " +
                    "If this property is not set no maintenance messages are displayed for this flow.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private MaintenanceMessageUiSettings maintenanceMessageUiSettings;
    // Matches the name of the maintenanceMessageUiSettings field, so code elsewhere can refer to
    // that property by key.
    public static final String MAINTENANCE_MESSAGE_UI_SETTINGS_KEY = "maintenanceMessageUiSettings";

    @PluginProperty(
            displayName = "Self-Unlock Flow",
            description = "The self-unlock flow to use when a user is locked on this authentication flow. If configured, " +
                    "a message is displayed with a link to start this self-unlock flow. The link is displayed using the resource key: " +
                    "<tt>authentication.pages.messages.self-unlock</tt>",
            optional = true
    )
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PublicSelfServiceFlowLinkConfig selfUnlockFlow;

    @PluginProperty(
            displayName = "Target URI Resolver",
            description = """
                    Resolves the URI to be propagated to after successful authentication.\
                    <ul>\
                    <li>The resolved URL must either be absolute (i.e. using https://) or start with a slash.</li>\
                    <li>It may be necessary to configure 'Identity Propagation' to make the authentication work.</li>\
                    <li>Uses the custom 'X-Forward-URL' header to inform the SPA about the target. Do not set the same header again \
                    in the identity propagation of the respective authentication flow.</li>\
                    <li><b>Note:</b> this setting is irrelevant for SAML 2.0 target applications (a target application where the "SAML 2.0 Identity Propagator" \
                    is configured). For such an application, simply configure a resolver with "/" as default value.</li>\
                    </ul>""",
            optional = false
    )
    @GroupProperty(groupIdentifier = "On Flow Completion")
    private TargetURIResolverConfig targetURIResolver;

    // Must equal the field name above, because validateDefaultTargetUri looks up the property by
    // this string.
    private static final String TARGET_URI_RESOLVER_FIELD = "targetURIResolver";

    // The declared type is a subtype of FlowRedirectTargetConfig, which lets getCancellationTarget
    // return it as Optional<FlowRedirectTargetConfig>.
    @PluginProperty(
            displayName = "Cancellation Target",
            description = "If configured, shows a cancel button on all pages, except the first, using default UIs of this flow. Clicking the cancel button will abort the flow and redirect to the configured target.<p>For customized step UIs, cancel buttons have to be configured explicitly using the \"Cancel Button UI Element\" plugin.</p>",
            optional = true
    )
    @GroupProperty(groupIdentifier = "On Flow Cancellation")
    private PublicFlowRedirectTargetConfig cancellationTarget;

    @PluginProperty(
            displayName = "Flow Failure Target",
            description = "Defines the redirect URL in the case of a failed flow. If not configured and the flow fails, the flow is restarted, unless it has failed immediately, in which case an error page is displayed.",
            optional = true
    )
    @GroupProperty(groupIdentifier = "On Flow Failure")
    private FlowRedirectTargetConfig flowFailureTarget;

    // Defaults to false; callers read it through showCancelButtonOnFirstInteractiveStep, whose
    // name differs from the field's.
    @BooleanProperty(
            displayName = "Show Cancel Button On First Page",
            description = "If enabled, displays the cancel button also on the first interactive page of the flow. This can be useful if the \"Cancellation Target\" redirects to another flow or external page. " +
                    "<p>Note that even if this flag is disabled, a cancel button on the first page is always shown when the first page is reached again during the flow, e.g. by a Goto.</p>",
            optional = true,
            defaultValue = "false"
    )
    @GroupProperty(groupIdentifier = "On Flow Cancellation")
    private boolean showCancelButtonOnFirstPage;

    public boolean isShowGotoButtons() {
        return showGotoButtons;
    }

    public TargetURIResolverConfig getTargetURIResolver() {
        return targetURIResolver;
    }

    // An empty Optional means the property was not configured.
    public Optional<MaintenanceMessageUiSettings> getMaintenanceMessageUiSettings() {
        return Optional.ofNullable(maintenanceMessageUiSettings);
    }

    public Optional<LocationInterpreterConfig> getLanguageExtractor() {
        return Optional.ofNullable(languageExtractor);
    }

    // Unwraps the ApplicationIdConfig; throws NullPointerException when the target application ID
    // was never set.
    public ApplicationId getTargetApplicationId() {
        return targetApplicationId.getId();
    }

    public Optional<PublicSelfServiceFlowLinkConfig> getSelfUnlockFlow() {
        return Optional.ofNullable(selfUnlockFlow);
    }

    // Example: with entries A (step "login", required action X) and B (step "login", no required
    // action), the query ("login", X) returns A and ("login", Y) returns B; within each pass the
    // first match in list order wins.
    public Optional<AuthenticationStepUiConfig> getUiConfigMatching(final StepId stepId, final StepAction stepAction) {
        if (customizedStepUis == null) {
            return Optional.empty();
        }
        // The fallback search runs lazily, only when no entry is bound to the exact action.
        return findUiConfigMatchingSpecificStepAction(stepId, stepAction).or(() -> findUiConfigMatchingAllStepActions(stepId));
    }

    public Optional<FlowRedirectTargetConfig> getCancellationTarget() {
        return Optional.ofNullable(cancellationTarget);
    }

    public Optional<FlowRedirectTargetConfig> getFlowFailureRedirectTarget() {
        return Optional.ofNullable(flowFailureTarget);
    }

    public boolean showCancelButtonOnFirstInteractiveStep() {
        return showCancelButtonOnFirstPage;
    }

    // Reuses the target application's identifier string as the flow ID, so a flow and its target
    // application share one identifier.
    @Override
    public FlowId getFlowId() {
        return new FlowId(targetApplicationId.getId().getApplicationId());
    }

    private Optional<AuthenticationStepUiConfig> findUiConfigMatchingSpecificStepAction(final StepId stepId,
                                                                                        final StepAction stepAction) {
        // The presence filter comes first so that get() in the next filter never throws; actions
        // are compared by constant name with case sensitivity, not by object identity.
        return customizedStepUis.stream()
                .filter(c -> c.getRequiredStepAction().isPresent())
                .filter(c -> stepId.equals(c.getStepId()) && Strings.CS.equals(stepAction.name(), c.getRequiredStepAction().get().name()))
                .findFirst();
    }

    private Optional<AuthenticationStepUiConfig> findUiConfigMatchingAllStepActions(final StepId stepId) {
        // Entries with no required action act as a catch-all for every action of their step.
        return customizedStepUis.stream()
                .filter(c -> c.getRequiredStepAction().isEmpty())
                .filter(c -> stepId.equals(c.getStepId()))
                .findFirst();
    }

    @ConfigurationValidator
    static void validateCancellationTarget(final PluginConfiguration config, final ConfigurationEnvironment env,
                                              final ConfigurationContext context, final Environment validationEnvironment)
            throws ConfigurationException {

        // Checks the cancellation target through the shared flow UI validator, building it from
        // the same configuration, environment and context.
        new CancellationTargetConfigValidator(config, env, context).validate();
    }

    @ConfigurationValidator
    static void validateDefaultTargetUri(final PluginConfiguration config, final ConfigurationEnvironment env,
                                         final ConfigurationContext context,
                                         final Environment validationEnvironment)
            throws PropertyConfigurationException {

        // Reads the effective value of the resolver property, which is the resolved setting rather
        // than the raw field.
        PluginConfiguration targetUriConfig =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, TARGET_URI_RESOLVER_FIELD, env, context);
        // When no resolver is present there is nothing to check here, so validation passes.
        if (targetUriConfig == null) {
            return;
        }

        // Checks only the resolver's defaultValue property, reported under the display name
        // "Default Value".
        UriPropertyValidator.uriPropertyValidator("defaultValue", "Default Value", targetUriConfig, env, context)
                .validateIsAbsoluteOrStartsWithSlash();
    }
}
