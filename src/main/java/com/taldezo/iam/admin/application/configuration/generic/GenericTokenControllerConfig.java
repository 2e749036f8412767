/*
 * Holds the plugin configuration of a generic token controller and exposes it through the
 * TokenController contract. The single id serves three roles: the configured authentication method
 * id, the token controller id and, in authenticationMethod, the token type. authenticationMethod
 * turns the boolean switches and the presence of a UI into a GenericAuthenticationMethod, and
 * passes the user repository and the token service factory provider through unchanged. Lombok
 * supplies the builder and both constructors, so an instance can come from property binding or be
 * built in code.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.admin.application.configuration.generic.ui.GenericTokenControllerUiConfig;
import com.taldezo.iam.admin.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.admin.domain.model.token.TokenController;
import com.taldezo.iam.admin.domain.model.token.generic.GenericAuthenticationMethod;
import com.taldezo.iam.admin.infrastructure.factory.TokenServiceFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = "Generic Token Controller",
        description = "Generic Token Controller which allows a customized UI.\nUse this plugin if you need to manage a custom token in the Adminapp or if\nyou need other functionality than the provided Token Controllers offer."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class GenericTokenControllerConfig implements TokenController {

    /**
     * Must be non-empty and hold only letters, digits and underscores, so "DEVICE_TOKEN" passes
     * the validation regex while "device-token" or an empty string fails it. The same value
     * reappears wherever this controller is identified, so changing it changes the REST token type
     * and the authentication method id at once.
     */
    @TokenController.TokenControllerId
    @StringProperty(
            displayName = "ID",
            description = "<p>Unique identifier for the token controller. Serves as token type ID in the REST interface.</p>"
                    + "\n<p>This is also the \"auth method\" that is set on the user as active/next authentication method,\ni.e. it must match the \"Authentication Method ID\" of corresponding authentication flow steps.</p>"
                    + "\n<p>Finally, this ID also determines the name (label) of this token controller in the Adminapp UI,"
                    + "\nas defined by the resource key '<tt>user.auth-methods.type.generic.&lt;id&gt;</tt>',"
                    + "\nas well as the label for \"auth method\" specific lock reasons defined by the resource key"
                    + "\n'<tt>user.account-state.LockReason.TooManyAuthAtts.&lt;id&gt;</tt>'.</p>"
                    + "\nPlease note that the length of this ID must not be longer than 22 characters in order to comply with the"
                    + "\ndefault DB schema restrictions for column <tt>lock_reason</tt>.",
            validationRegex = "[a-zA-Z0-9_]+",
            exampleValues = {"EMAILOTP", "DEVICE_TOKEN", "securid"},
            optional = false
    )
    private String id;

    /**
     * Null is the signal read by genericTokenControllerUi and by hasGenericUi in
     * authenticationMethod, so leaving it unset makes the controller reachable only through REST.
     */
    @PluginProperty(
            displayName = "User Interface",
            description = "Defines the graphical UI of this token controller in the Adminapp."
                    + "\nIf configured, the token controller is displayed as separate tab on the user management tab sheet using the configured ID."
                    + "\nOtherwise, the token controller can only be used via the REST API.",
            optional = true
    )
    private GenericTokenControllerUiConfig ui;

    /**
     * The display name refers to the constant declared further down; Java allows this forward use
     * because the constant is a compile-time constant.
     */
    @PluginProperty(
            displayName = TOKEN_ENDPOINT_DISPLAY_NAME,
            description = "Configures the REST endpoint for this token.\n"
                    + "The configuration defines the persistency and which token data is provided for the generic REST endpoint.",
            optional = false
    )
    private TokenEndpointConfig tokenEndpoint;

    /**
     * Selects which change events are published for this token; NONE is the annotated default.
     */
    public enum TokenEventType {
        NONE, EMAIL, DEVICE_TOKEN
    }

    public static final String TOKEN_ENDPOINT_DISPLAY_NAME = "Token Endpoint";

    @EnumProperty(
        description = "\tType of events published on changes to the token data:\n" +
        "\t<ul>\n" +
        "\t\t<li><b>NONE</b>: no events are published (default)</li>\n" + 
        "\t\t<li><b>EMAIL</b>: Events of type \"Email Address Changed\", \"Email Address Added\" and \"Email Address Deleted\" are published</li>\n" + 
        "\t\t<li><b>DEVICE_TOKEN</b>: Events of type \"Device Token Deleted\" are published</li>\n" + 
        "\t</ul>\n",
        defaultValue = "NONE",
        optional = true
    )
    private TokenEventType tokenEventType;

    /**
     * This flag and the four below are copied one-to-one into the GenericAuthenticationMethod
     * built by authenticationMethod. The annotation defaults (true for the three allow flags,
     * false for the two auto-order flags) are plugin property defaults, while an instance made by
     * the builder without them keeps Java's false.
     */
    @BooleanProperty(
        description = "Whether or not this token can be chosen as active authentication method.",
        defaultValue = "true",
        optional = true
    )
    private boolean allowedAsActiveAuthMethod;

    @BooleanProperty(
        description = "Whether or not this token can be chosen as new authentication method.",
        defaultValue = "true",
        optional = true
    )
    private boolean allowedAsNewAuthMethod;

    @BooleanProperty(
        description = "Whether or not this token can be chosen for an authentication method migration.",
        defaultValue = "true",
        optional = true
    )
    private boolean allowedForAuthMethodMigration;

    @BooleanProperty(
        description = "If enabled, an activation order is automatically placed when this authentication method is added to a user.",
        defaultValue = "false",
        optional = true
    )
    private boolean autoOrderOnAuthMethodAdd;

    @BooleanProperty(
        description = "If enabled, an activation order is automatically placed when the user is created.",
        defaultValue = "false",
        optional = true
    )
    private boolean autoOrderOnUserCreate;

    @Override
    public AuthenticationMethods.AuthenticationMethodId getConfiguredId() {
        // With id "EMAILOTP" the result wraps "EMAILOTP", the same text getTokenControllerId
        // returns.
        return AuthenticationMethods.AuthenticationMethodId.authMethodId(id);
    }

    @Override
    public String getTokenControllerId() {
        return id;
    }

    public Optional<GenericTokenControllerUiConfig> genericTokenControllerUi() {
        // Wraps the nullable ui field so callers test for presence instead of checking for null.
        return Optional.ofNullable(ui);
    }

    public TokenEndpointConfig getTokenEndpoint() {
        return tokenEndpoint;
    }

    public TokenEventType getTokenEventType() {
        // Can be null on an instance built in code without setting it, because the NONE default is
        // declared only in the annotation.
        return tokenEventType;
    }

    /**
     * Builds a new GenericAuthenticationMethod on every call without caching, so the result
     * reflects the field values at call time. The token type is derived from id, the factory is
     * handed over as a Provider and not resolved here, and hasGenericUi is true exactly when ui is
     * set.
     */
    public AuthenticationMethod authenticationMethod(ManagedUserRepository userRepository, Provider<TokenServiceFactory> tokenServiceFactory) {
        return GenericAuthenticationMethod.builder()
                .tokenType(AuthenticationMethod.TokenType.tokenType(id))
                .userRepository(userRepository)
                .tokenServiceFactory(tokenServiceFactory)
                .allowedAsActive(allowedAsActiveAuthMethod)
                .allowedAsNew(allowedAsNewAuthMethod)
                .allowedForMigration(allowedForAuthMethodMigration)
                .autoOrderOnAuthMethodAdd(autoOrderOnAuthMethodAdd)
                .autoOrderOnUserCreate(autoOrderOnUserCreate)
                .hasGenericUi(ui != null)
                .build();
    }
}
