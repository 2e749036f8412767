/*
 * Holds the plugin configuration for SAML 2.0 flow login: optional Identity Provider settings, a
 * list of local Service Provider settings, SP logout and SSO URIs, a logout-resume pattern and
 * shared federation settings. Each property is placed in one of three display groups. Static
 * helpers fetch the active instance for a ConfigurationContext through Saml2LoginappConfigProvider
 * and turn missing parts into empty Optionals. Instance getters wrap raw fields, and the URI
 * strings are parsed on every call. A validator reads the raw effective configuration rather than
 * this object and rejects duplicate SP entity IDs.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.saml2.application.configuration.sp.Saml2FlowSpConfig;
import com.taldezo.iam.saml2.infrastructure.util.Saml2LoginappConfigProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

@Plugin(
        displayName = "SAML 2.0 Config",
        description = "Configures the SAML 2.0 Identity Provider (IdP) and Service Providers (SP) of the login application."
)
@Groups(
        openGroups = {SamlConfig.FLOW_IDP_SETTINGS, SamlConfig.FLOW_SP_SETTINGS, SamlConfig.COMMON_SETTINGS},
        groupSequence = {SamlConfig.FLOW_IDP_SETTINGS, SamlConfig.FLOW_SP_SETTINGS, SamlConfig.COMMON_SETTINGS}
)
@PluginLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
@SuppressFBWarnings(value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SamlConfig {
    // These strings are both the display labels and the identifiers that @GroupProperty refers to,
    // so changing one moves properties out of their group.
    static final String FLOW_IDP_SETTINGS = "Identity Provider Settings (Flow Auth)";
    static final String FLOW_SP_SETTINGS = "Service Provider Settings (Flow Auth)";
    static final String COMMON_SETTINGS = "Common";

    private static final ELogger LOG = ELoggerFactory.getLogger(SamlConfig.class);

    @PluginProperty(
            displayName = "SAML 2.0 Identity Provider",
            description = "Configures the SAML Identity Provider (IdP) and the associated service providers (SPs) that rely " +
                    "on this IdP to authenticate a user.",
            optional = true
    )
    @GroupProperty(groupIdentifier = FLOW_IDP_SETTINGS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SamlIdp")
    private Saml2FlowIdpConfig samlFlowIdpSettings;
    // Must equal the field name above, since it names that property as a string.
    public static final String SAML_FLOW_IDP_SETTINGS_FIELD = "samlFlowIdpSettings";

    // The list is optional, but minElements = 1 asks for at least one entry once the list is
    // given.
    @PluginListProperty(
            displayName = "SAML 2.0 Service Providers",
            description = "Enables and configures the local SAML Service Providers (SPs).",
            optional = true,
            minElements = 1
    )
    @GroupProperty(groupIdentifier = FLOW_SP_SETTINGS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SamlSp")
    @Singular
    private List<Saml2FlowSpConfig> samlFlowSpSettings;
    public static final String SAML_FLOW_SP_SETTINGS_FIELD = "samlFlowSpSettings";

    // The framework default is true, but an instance built in code through the builder or the
    // no-args constructor starts at false unless the field is set, because the Java field itself
    // has no initializer.
    @BooleanProperty(
            defaultValue = "true",
            description = "When enabled, IAM (as Service Provider) will automatically initiate a\n" +
                    "Single-Logout with the Identity Provider when the logout endpoint is called.\n" +
                    "If this flag is disabled, only a local logout will take place.\n",
            displayName = "Use Single-Logout (SLO) Behaviour",
            optional = true
    )
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SamlSp")
    @GroupProperty(groupIdentifier = FLOW_SP_SETTINGS)
    private boolean enableSingleLogoutOnSps;

    // Stored as a raw string, so a malformed value is only found when getCustomSpInitUri parses
    // it.
    @StringProperty(
            description = "<p>The URI to start or continue the correct authentication flow after receiving an assertion from " +
                    "the\nIdentity Provider (either using IdP- or SP-initiated SSO).</p>\n" +
                    "<p><b>Must only be configured when using a custom SPA.</b></p>\n" +
                    "<p>Relative URIs not starting with a slash are resolved against the current context path.</p>\n" +
                    "<p>When customized and behind an Airlock Gateway (WAF), a \"URL Encryption Exception\" must be configured.</p>\n",
            exampleValues = {"https://example.com/custom-ui/saml2/sp/sso/init", "/custom-ui/sp/sso/init"},
            optional = true,
            displayName = "Flow SSO Initialization URI"
    )
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SamlSp")
    @GroupProperty(groupIdentifier = FLOW_SP_SETTINGS)
    private String customSpSsoInitializationUri;

    // Kept as a string like the SSO URI above and parsed by getCustomSpLogoutUri.
    @StringProperty(
            description = "<p>The URI to start the logout process in the UI.</p>" +
                    "<p>This is used during IdP-initiated Single-Logout (the logout is started by an Identity Provider). " +
                    "In this case, the browser must first be redirected to the UI in order to start the " +
                    "regular logout before being able to finish the SAML 2.0 Single-Logout.</p>" +
                    "<p><b>Must only be configured when using a custom SPA.</b></p>" +
                    "<p>Relative URIs not starting with a slash are resolved against the current context path.</p>" +
                    "<p>When customized and behind an Airlock Gateway (WAF), a \"URL Encryption Exception\" must be configured.</p>",
            exampleValues = {"https://example.com/custom-ui/logout", "/custom-ui/logout"},
            optional = true,
            displayName = "Logout URI"
    )
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SamlSp")
    @GroupProperty(groupIdentifier = FLOW_SP_SETTINGS)
    private String customLogoutUri;

    @RegexProperty(
            description = "<p>During SP-Initiated Single-Logout (SLO), the SPA has to send the location where to resume the logout " +
                    "process after SAML 2.0 Single-Logout has been finished using a \"Location\" URL parameter. " +
                    "<p>If not configured, the standard URL for logout resume in the Loginapp UI (ui/app/auth/logout/resume) " +
                    "will be used.</p>That absolute location will be validated against this pattern.</p>" +
                    "<p><b>Must only be configured when using a custom SPA.</b></p>" +
                    "<p>If behind an Airlock Gateway (WAF), a \"URL Encryption Exception\" must also be configured for this URL.</p>",
            exampleValues = {"https://example\\.com/custom-ui/logout/resume"}, //WARNING Only full URLs are possible
            optional = true,
            displayName = "Logout Resume URI Pattern"
    )
    @PluginPropertyLicenseRestriction(moduleAffiliation = "SamlSp")
    @GroupProperty(groupIdentifier = FLOW_SP_SETTINGS)
    private Pattern customLogoutResumeUriPattern;

    // The default names SamlFederationConfig itself, so when the property is left empty the
    // default comes from that plugin type, not from null.
    @PluginProperty(
            displayName = "SAML Federation Settings",
            description = "Federation settings used for all SAML 2.0 use-cases.",
            optional = true,
            defaultValue = SamlFederationConfig.class
    )
    @GroupProperty(groupIdentifier = COMMON_SETTINGS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
    private SamlFederationConfig samlFederationConfig;
    // Uses the same field-name convention as the public constants above, but is visible only
    // inside this class.
    private static final String SAML_FEDERATION_CONFIG_FIELD = "samlFederationConfig";

    @Nullable
    public static SamlConfig get(ConfigurationContext context) {
        // Returns null when the provider finds no configuration, so callers must check for null
        // before use.
        return Saml2LoginappConfigProvider.getSamlConfig(context).orElse(null);
    }

    public static Optional<Saml2FlowIdpConfig> getFlowIdpConfig(ConfigurationContext context) {
        // flatMap chains the two lookups, giving an empty result when either the whole config or
        // its IdP part is missing.
        return Saml2LoginappConfigProvider.getSamlConfig(context).flatMap(SamlConfig::getSamlFlowIdpSettings);
    }

    public static Optional<List<Saml2FlowSpConfig>> getFlowSpConfig(ConfigurationContext context) {
        // ofNullable covers a null list, while an empty list comes back as a present Optional
        // holding no entries.
        return Saml2LoginappConfigProvider.getSamlConfig(context)
                .flatMap(config -> Optional.ofNullable(config.getSamlFlowSpSettings()));
    }

    public SamlFederationConfig getSamlFederationConfig() {
        return samlFederationConfig;
    }

    public Optional<Saml2FlowIdpConfig> getSamlFlowIdpSettings() {
        return Optional.ofNullable(samlFlowIdpSettings);
    }

    public List<Saml2FlowSpConfig> getSamlFlowSpSettings() {
        // Unlike the IdP getter, this returns the list as it is and may return null.
        return samlFlowSpSettings;
    }

    /**
     * Get the custom SP SSO initialization URL.
     */
    public Optional<URI> getCustomSpInitUri() {
        // Parsed again on each call. "/custom-ui/sp/sso/init" yields a relative URI with no scheme
        // or host, and a string with bad syntax throws IllegalArgumentException from URI.create
        // here.
        return Optional.ofNullable(customSpSsoInitializationUri).map(URI::create);
    }

    /**
     * Get the URL pattern to validate a redirect URL after a logout.
     */
    public Optional<Pattern> getCustomLogoutResumeUriPattern() {
        return Optional.ofNullable(customLogoutResumeUriPattern);
    }

    /**
     * Get the custom logout URL.
     *
     * This URL is used to redirect the user to the correct UI, if logout was initiated at the IdP.
     */
    public Optional<URI> getCustomSpLogoutUri() {
        // Same parsing as getCustomSpInitUri: a relative value stays relative, and bad syntax
        // throws IllegalArgumentException on each call.
        return Optional.ofNullable(customLogoutUri).map(URI::create);
    }

    /**
     * Indicates whether single logout is enabled on the SPs.
     *
     * @return true if single logout is globally enabled
     */
    public boolean isSingleLogoutEnabledOnSps() {
        return enableSingleLogoutOnSps;
    }

    /**
     * Verifies uniqueness for all spEntityIds of every Saml2FlowSpConfig.
     *
     * @throws ConfigurationException if there are spEntityIds that are not unique
     */
    @ConfigurationValidator
    static void validateSpEntityIdUniqueness(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                             Environment ignore)
            throws ConfigurationException {

        // Each SP entity ID seen so far, compared as an exact string, so IDs that differ only in
        // case count as distinct.
        Set<String> uniqueSpEntityIds = new HashSet<>();

        // This literal equals SAML_FLOW_SP_SETTINGS_FIELD, and both must follow the field name;
        // the values are read through env and context, so the check works on effective values.
        List<PluginConfiguration> allFlowSpSettings = PluginListPropertyValueReader.effectivePluginListPropertyValue(config, "samlFlowSpSettings", env, context);

        for (PluginConfiguration flowSpSettings : allFlowSpSettings) {
            // Walks samlFlowSpSettings -> spEntityConfig -> entityId -> spEntityId. These inner
            // property names belong to the SP config types and must match them.
            PluginConfiguration spEntityConfig = PluginPropertyValueReader.effectivePluginPropertyValue(flowSpSettings, "spEntityConfig", env, context);
            PluginConfiguration spEntityIdConfig = PluginPropertyValueReader.effectivePluginPropertyValue(spEntityConfig, "entityId", env, context);

            String spEntityId = StringPropertyValueReader.effectiveStringConfigValue(spEntityIdConfig, "spEntityId", env, context);

            // For entries "urn:a", "urn:b", "urn:a", the first two are added and the third throws,
            // with the error attached to the third entry's entityId configuration and its
            // spEntityId property.
            if (uniqueSpEntityIds.contains(spEntityId)) {
                throw new PropertyConfigurationException(spEntityIdConfig, env, context,
                        "The configured SP Entity ID \"" + spEntityId + "\" is not unique", "spEntityId");
            }
            // Runs only after the duplicate check, so the first occurrence of an ID is always
            // accepted and each later copy is rejected.
            uniqueSpEntityIds.add(spEntityId);
        }
    }
}
