/*
 * Configures an application reached through the one-shot access endpoint: the application ID, the
 * one-shot authentication flow to run, mappers that turn non-success flow results into responses,
 * the gateway roles to set, and the identity propagators to apply after success. It implements the
 * shared target application contract and returns fixed answers for the parts that do not apply
 * here: no URI-based selector and no authorization flow. The getters are written by hand so the
 * interface methods can be overridden and the ID can be exposed both as its config and as the
 * resolved ID. A static validator checks flow step constraints against the effective
 * authentication flow value.
 */
package com.taldezo.iam.authentication.application.configuration.targetapp;

import com.taldezo.iam.authentication.application.configuration.AuthorizationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.OneShotAuthenticationFlowConfig;
import com.taldezo.iam.authentication.application.configuration.idpropagation.IdentityPropagationConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.UsernameToPropagateProviderConfig;
import com.taldezo.iam.common.application.configuration.valueprovider.UserPrincipalNameProviderConfig;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.flow.application.configuration.validation.FlowStepIdConfigValidators;
import com.taldezo.iam.login.api.application.configuration.targetapp.URIBasedApplicationSelectorConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.login.application.configuration.targetapp.WafCredentialProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * This is used for the "One-Shot" authentication flow of Airlock Gateway. The denied access URL is
 * {@code /{entry path}/rest/public/authentication/one-shot/applications/{application id}}.
 */
@Plugin(description = "<p>Target application for the flow-based one-shot access endpoint.</p>"
                      + "<p>This is used for the \"One-Shot\" authentication flow of Airlock Gateway. The denied access URL is "
                      + "<code>/{entry path}/rest/public/authentication/one-shot/applications/{application id}</code>.</p>",
        displayName = "One-Shot Target Application")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OneShotTargetApplicationConfig implements TargetApplicationConfigSpec {

    private static final String APPLICATION_SELECTOR_DISPLAY_NAME = "Application Selector";

    /**
     * Required; getApplicationId dereferences this object, so it must be set before that call.
     */
    @PluginProperty(description = "Unique ID of this application. This ID is used in the \"access\" endpoint to select the\n"
                                  + "target application.",
                    displayName = "Application ID",
                    optional = false)
    private ApplicationIdConfig applicationId;

    /**
     * The static validator also reads this property by the literal name "authenticationFlow", so
     * renaming the field means changing that string as well.
     */
    @PluginProperty(description = "The authentication flow determines the user identity and awards tags to the user session for\n"
                                  + "completed authentication steps. After successful completion of the authentication flow, the "
                                  + "user is\n"
                                  + "considered identified and the tags are awarded and identity propagation will be performed.",
                    optional = false)
    private OneShotAuthenticationFlowConfig authenticationFlow;

    @PluginListProperty(description = "<p>Configurable response mappers to specifiy HTTP status code, headers and one-shot workflow for\n"
                                      + "non-success responses (i.e. flow results where the flow has not competed successfully)."
                                      + "</p>\n"
                                      + "<p>If no mapper is configured or none matches the flow result, a default response mapper is used: if the flow result\n"
                                      + "specifies a <tt>WWW-Authenticate</tt> header, a 401 status and the specified header are sent to the client\n"
                                      + "(workflow <tt>FINAL_RESPONSE</tt>), otherwise a 403 response and workflow <tt>CONTINUE</tt> are returned.\n"
                                      + "For typical use cases, this should be sufficient."
                                      + "</p>",
                        optional = true)
    @Singular
    private List<OneShotResponseMapperConfig> responseMappers;

    /**
     * Builder and constructor behaviour is the same as for responseMappers: an empty unmodifiable
     * list from the builder, and null from the no-args constructor until the field is populated.
     */
    @PluginListProperty(description = "<p>These are the Airlock Gateway roles (credentials) that are set after the authentication flow\n"
                                      + "has successfully been completed.\n"
                                      + "These roles are used on the Gateway to control the access to protected backends.\n"
                                      + "If backend applications need user roles, those must be configured in the identity propagators."
                                      + "</p>\n"
                                      + "<p>Depending on the Gateway Settings, these roles either replace the current Gateway roles\n"
                                      + "or are added to them (default)."
                                      + "</p>",
                        optional = true)
    @Singular
    private List<WafCredentialProviderConfig> airlockGatewayRoles;

    @PluginListProperty(description = "Identity propagators add cookies and/or headers to the response after successful\n"
                                      + "authentication. The identity propagators are applied in the order in which they are configured.",
                        displayName = IDENTITY_PROPAGATION_DISPLAY_NAME,
                        optional = true)
    private List<IdentityPropagationConfig> identityPropagation;

    /**
     * Public, so code outside the class can use the same display name. The annotation above may
     * refer to it before its declaration because it is a compile-time constant.
     */
    public static final String IDENTITY_PROPAGATION_DISPLAY_NAME = "Identity Propagation";

    /**
     * The plugin default is the user principal name provider, declared by class rather than by
     * instance; an instance built without this value holds null.
     */
    @PluginProperty(description = "Provides a value to be propagated to the backend applications by the identity propagators.",
                    optional = true,
                    defaultValue = UserPrincipalNameProviderConfig.class)
    private UsernameToPropagateProviderConfig usernameToPropagateProvider;

    /**
     * Returns the whole ID config, whereas getApplicationId returns only the ID taken from it.
     */
    public ApplicationIdConfig getId() {
        return applicationId;
    }

    @Override
    public ApplicationId getApplicationId() {
        // Throws NullPointerException if applicationId was never set.
        return applicationId.getId();
    }

    @Override
    public URIBasedApplicationSelectorConfig getApplicationSelector() {
        // One-shot applications are selected by the ID in the endpoint path, so no URI-based
        // selector is supplied and callers receive null.
        return null;
    }

    @Override
    public Optional<AuthorizationFlowConfig> getAuthorizationFlow() {
        // Always empty, so callers of the interface see no authorization flow for this application
        // type.
        return Optional.empty();
    }

    public List<OneShotResponseMapperConfig> getResponseMappers() {
        return responseMappers;
    }

    @Override
    public OneShotAuthenticationFlowConfig getAuthenticationFlow() {
        return authenticationFlow;
    }

    @Override
    public List<WafCredentialProviderConfig> getAirlockGatewayRoles() {
        // Returns the stored field itself, so a builder-made list is unmodifiable and a
        // constructor-made one is whatever was passed in.
        return airlockGatewayRoles;
    }

    @Override
    public List<IdentityPropagationConfig> getIdentityPropagation() {
        return identityPropagation;
    }

    @Override
    public UsernameToPropagateProviderConfig getUsernameToPropagateProvider() {
        // Returns the field as set, which is null for an instance built without a provider.
        return usernameToPropagateProvider;
    }

    /**
     * Runs against the raw plugin configuration rather than an instance, so it has no field access
     * and must look up the authentication flow through the property value reader, passing the
     * configuration, environment and context along.
     */
    @ConfigurationValidator
    static void validateFlowConstraints(PluginConfiguration config,
                                        ConfigurationEnvironment env,
                                        ConfigurationContext context,
                                        Environment validationEnvironment) throws ConfigurationException {
        // Builds a validator for this one call over the effective authentication flow value and
        // runs its flow constraint check; any violation reaches the caller as the declared
        // ConfigurationException.
        new FlowStepIdConfigValidators(config,
                                       env,
                                       context,
                                       true,
                                       PluginPropertyValueReader.effectivePluginPropertyValue(config, "authenticationFlow", env, context))
                .validateFlowConstraints();
    }
}
