/*
 * Holds the settings of the Adminapp REST interface as an annotated plugin configuration. Each
 * field carries property annotations that give its display group, description, optionality and
 * default, and the class-level @Groups sequence orders those groups. The getters expose the fields
 * to the REST layer through AdminappRestConfigSpec, wrapping settings that may be absent in
 * Optional. Two static validators run on the raw PluginConfiguration rather than on an instance.
 * One hands the base URI and link rewriting check to RestConfigSpec; the other requires the max
 * page size to be at least the default page size, using the interface defaults for any value not
 * set.
 */
package com.taldezo.iam.admin.application.configuration;

import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfig;
import com.taldezo.iam.common.api.application.configuration.credential.RequestAuthenticationConfigForAdminapp;
import com.taldezo.iam.common.application.configuration.CorsSettings;
import com.taldezo.iam.common.application.configuration.RestConfigSpec;
import com.taldezo.iam.common.application.configuration.SmsServiceConfig;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.SHA256Base64PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * Configuration for the REST API of the administration application.
 */
@Plugin(
    description = "Configures the Adminapp REST interface.",
    displayName = "Adminapp REST API Configuration"
)
@Groups(
    groupSequence = {
        "Basic Settings",
        AdminappRestConfig.SERVICE_SETTINGS,
        AdminappRestConfig.API_ACCESS_CONTROL,
        "Security Settings",
        "Advanced Settings"},
    openGroups = {
        "Basic Settings",
        AdminappRestConfig.SERVICE_SETTINGS,
        AdminappRestConfig.API_ACCESS_CONTROL}
)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class AdminappRestConfig implements AdminappRestConfigSpec {

    // Compile-time constants, so the same string can appear both in the class-level @Groups
    // sequence and in each field's @GroupProperty.
    static final String SERVICE_SETTINGS = "Service Settings";
    static final String API_ACCESS_CONTROL = "API Access Control";

    // Optional and without a default, so it may stay null; getSmsServiceConfig turns that into an
    // empty Optional.
    @GroupProperty(groupIdentifier = SERVICE_SETTINGS)
    @PluginProperty(
        displayName = "SMS Service Settings",
        optional = true,
        description = "Enables and configures endpoints for sending SMS"
            + " and checking the delivery status over the REST API."
    )
    private SmsServiceConfig smsServiceConfig;

    // The only property in this class marked optional = false; getRequestAuthenticationConfig
    // wraps it with Optional.of, which depends on it being set.
    @GroupProperty(groupIdentifier = API_ACCESS_CONTROL)
    @PluginProperty(
        displayName = REQUEST_AUTHENTICATION_DISPLAY_NAME,
        optional = false,
        description = "Determines how a credential is extracted and used to authenticate single requests."
    )
    private RequestAuthenticationConfigForAdminapp requestAuthentication;

    // Also used as the displayName of the field above, which is why it must be a static final
    // compile-time constant.
    public static final String REQUEST_AUTHENTICATION_DISPLAY_NAME = "Request Authentication";

    // The annotation names SHA256Base64PasswordHash as the default, but an instance built through
    // the builder without it holds null, so the getter still returns Optional.
    @GroupProperty(groupIdentifier = "Security Settings")
    @PluginProperty(optional = true,
        description = "The hash function used to hash information that is transferred over the public network.",
        defaultValue = SHA256Base64PasswordHash.class)
    private PasswordHash hashFunction;

    // Marked sensitive; getHashSharedSecret returns an empty Optional when no secret is
    // configured.
    @GroupProperty(groupIdentifier = "Security Settings")
    @StringProperty(optional = true, isSensitive = true,
        description = "The shared secret to be included in the hashed information. "
            + "<p>Can be used together with the 'Hash Function' to externalize session information to the client.</p>")
    private String hashSharedSecret;

    // Unlike the other optional objects, getCorsSettings returns this field as is rather than in
    // an Optional; the annotation default is the CorsSettings class.
    @GroupProperty(groupIdentifier = "Security Settings")
    @PluginProperty(optional = true,
        displayName = "CORS Settings",
        description = "The settings to allow cross-domain REST calls.",
        defaultValue = CorsSettings.class)
    private CorsSettings corsSettings;

    @GroupProperty(groupIdentifier = "Security Settings")
    @BooleanProperty(optional = true,
        displayName = "CSRF Protection", defaultValue = "true",
        description = "<p>If enabled, REST endpoints are protected against CSRF attacks.</p>"
            + "<p>With this protection, the REST API only accepts requests that contain the "
            + "custom header <tt>X-Same-Domain</tt> with an arbitrary non-empty value. "
            + "In cross-origin resource sharing (CORS), such requests are not considered "
            + "<em>simple requests</em> and thus must always be preceded by a preflight "
            + "request, which prevents cross-site request forgery (CSRF) attacks.</p>"
            + "<p><b>Security warning:</b> Disabling this feature may allow CSRF attacks. Only do so "
            + "if the REST client is unable to comply with the aforementioned restrictions.</p>")
    private boolean csrfProtection;

    // Lombok's @Singular gives the builder single-element and bulk adders and makes the built list
    // unmodifiable; getUsernameTransformers hands out a further copy.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @PluginListProperty(
        optional = true,
        displayName = "Username Transformation",
        description = "Transforms user name aliases in REST resource URLs into real user names."
    )
    @Singular
    private List<UsernameTransformer> usernameTransformers;

    @GroupProperty(groupIdentifier = "Advanced Settings")
    @BooleanProperty(optional = true, defaultValue = "true",
        description = "Enables rewriting of links in REST responses. "
            + "If rewriting is disabled or cannot be done correctly due to missing information, "
            + "the internal URI is written to the response. <p>If a 'Base URI' is configured, "
            + "links are rewritten according to the configured value. "
            + "Otherwise, links are rewritten according to the external view provided by the WAF "
            + "(if configured an a WAF environment cookie is present).</p>")
    private boolean linkResponseRewritingEnabled;

    // getBaseUri yields an empty Optional when no value is configured.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @StringProperty(optional = true, displayName = "Base URI",
        description = "Allows to change the base URI for all links in REST responses."
            + "<p>This property is useful in test environments where you want links contained in "
            + "REST responses to be relative to the configured base URI. Note that configuring this property will take "
            + "precedence over link rewriting based on the WAF environment cookie.</p>"
            + "<p>Example:<br/>\n"
            + "<ul>\n"
            + "<li>Property value: <code>http://myhost:8090/test</code></li>\n"
            + "<li>The response from the REST call to <code>/&lt;adminapp-uri&gt;/rest/maintenance-messages</code>\n"
            + "will contain a link to <code>http://myhost:8090/test/rest/maintenance-messages</code>.</li>\n"
            + "</ul></p>",
        exampleValues = {"https://myhost:8090/test"})
    private String baseUri;

    // minValue 1 covers only the lower bound; the upper bound against maxPageSize needs both
    // values, so validateMaxPageSize enforces it.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @IntegerProperty(optional = true, displayName = "Default Page Size", defaultValue = DEFAULT_PAGE_SIZE_DEFAULT_VALUE,
        minValue = 1,
        description = "The amount of records returned by a resource if the page size is not explicitly specified in "
            + "the request\nby the <code>page[limit]</code> query parameter. "
            + "Must be greater than 0 and smaller than or equal to the 'Max Page Size'.")
    private int defaultPageSize;
    // Must match the field name defaultPageSize, because getConfiguredDefaultPageSize looks up the
    // raw value by this key; the max page size lookup uses the literal "maxPageSize" instead.
    private static final String DEFAULT_PAGE_SIZE_PROPERTY = "defaultPageSize";

    // minValue 100 with default 5000; together with the default of 500 for defaultPageSize, the
    // cross-check passes when neither value is set.
    @GroupProperty(groupIdentifier = "Advanced Settings")
    @IntegerProperty(optional = true, displayName = "Max Page Size", defaultValue = MAX_PAGE_SIZE_DEFAULT_VALUE,
        minValue = 100,
        description = "The maximum amount of records returned by a pageable resource. "
            + "Must be greater than or equal to the 'Default Page Size'.\n"
            + "This parameter also limits the maximum number of displayed results in some searches of the Adminapp.")
    private int maxPageSize;

    @Override
    public Optional<RequestAuthenticationConfig> getRequestAuthenticationConfig() {
        // Optional.of throws NullPointerException on a null field, so this getter requires the
        // mandatory property to have been set.
        return Optional.of(requestAuthentication);
    }


    @Override
    public List<UsernameTransformer> getUsernameTransformers() {
        // List.copyOf returns an unmodifiable list and throws NullPointerException if the field or
        // any element is null.
        return List.copyOf(this.usernameTransformers);
    }

    @Override
    public Optional<SmsServiceConfig> getSmsServiceConfig() {
        return Optional.ofNullable(this.smsServiceConfig);
    }

    @Override
    public boolean isLinkResponseRewritingEnabled() {
        return linkResponseRewritingEnabled;
    }

    @Override
    public Optional<String> getBaseUri() {
        return Optional.ofNullable(baseUri);
    }

    @Override
    public Optional<PasswordHash> getHashFunction() {
        return Optional.ofNullable(hashFunction);
    }

    @Override
    public Optional<String> getHashSharedSecret() {
        return Optional.ofNullable(hashSharedSecret);
    }

    @Override
    public CorsSettings getCorsSettings() {
        // Returned as is, so an instance built without CORS settings gives null here.
        return this.corsSettings;
    }

    @Override
    public boolean isCsrfProtected() {
        return this.csrfProtection;
    }

    @Override
    public int getDefaultPageSize() {
        return defaultPageSize;
    }

    @Override
    public int getMaxPageSize() {
        return maxPageSize;
    }

    @ConfigurationValidator
    static void validateBaseUriAndLinkRewriting(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context, Environment valEnv)
        throws ConfigurationException {
        RestConfigSpec.validateBaseUriAndLinkRewriting(config, env, context);
    }

    @ConfigurationValidator
    public static void validateMaxPageSize(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context, Environment validationEnvironment)
        throws ConfigurationException {
        // Both values are read as strings from the raw configuration, because this static
        // validator has no configured instance; unset values fall back to 5000 and 500.
        int maxPageSize = getConfiguredMaxPageSize(config, env, context);
        int defaultPageSize = getConfiguredDefaultPageSize(config, env, context);

        // Example: max 100 with default 500 fails; max unset (5000) with default 6000 fails; 500
        // and 500 pass because equality is allowed.
        if (maxPageSize < defaultPageSize) {
            throw new PropertyConstraintViolationException("maxPageSize", config, env, context,
                "The Max Page Size must be greater than or equal to the Default Page Size");
        }
    }

    private static int getConfiguredMaxPageSize(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context) throws PropertyTypeMismatchException {
        String maxPageSizeString = config.getSimplePropertyConfigurationValue("maxPageSize", env, context);
        if (maxPageSizeString != null) {
            // Integer.parseInt throws NumberFormatException for non-numeric text.
            return Integer.parseInt(maxPageSizeString);
        }
        // A missing value means the default from AdminappRestConfigSpec applies, the same constant
        // used as defaultValue in the field annotation.
        return MAX_PAGE_SIZE_DEFAULT_VALUE;
    }

    private static int getConfiguredDefaultPageSize(PluginConfiguration config, ConfigurationEnvironment env,
        ConfigurationContext context) throws PropertyTypeMismatchException {
        // Looked up through the constant key, which mirrors the field name.
        String defaultPageSizeString = config.getSimplePropertyConfigurationValue(DEFAULT_PAGE_SIZE_PROPERTY, env,
            context);
        if (defaultPageSizeString != null) {
            return Integer.parseInt(defaultPageSizeString);
        }
        return DEFAULT_PAGE_SIZE_DEFAULT_VALUE;
    }
}
