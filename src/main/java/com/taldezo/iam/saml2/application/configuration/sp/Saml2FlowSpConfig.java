/*
 * Holds the settings of a SAML 2.0 service provider used in an authentication flow, declared as
 * plugin properties sorted into four display groups. Optional single values are kept as nullable
 * fields and returned through getters that wrap them in Optional, while required settings and
 * lists use plain Lombok getters. A static validator runs over the raw plugin configuration and
 * rejects lists of imported attributes whose effective keys repeat. The nested enum turns the
 * configured request binding into a concrete SAML binding, or into no binding for automatic
 * selection. Instances come either from the Lombok builder constructor or from the empty
 * constructor, which leaves every field null.
 */
package com.taldezo.iam.saml2.application.configuration.sp;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.authen.UsernameTransformer;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginListPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;
import com.taldezo.iam.saml2.application.configuration.Saml2IDPEntityConfig;
import com.taldezo.iam.saml2.application.configuration.Saml2SPEntityConfig;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.Saml2AttributeNameToTagMappingConfig;
import com.taldezo.iam.saml2.domain.model.Saml2Binding;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Singular;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The group order in groupSequence sets the order of the four groups. openGroups lists every group
 * except ATTRIBUTE_SETTINGS. "Basic Settings" is repeated as a literal here and in several field
 * annotations, so renaming it means changing each occurrence by hand.
 */
@Plugin(
    displayName = "SAML 2.0 Flow SP",
    description = """
        <p>Configures a local SAML Service Provider (SP).</p>\
        <p>The SAML SP receives assertions from other SAML Identity Providers (IdPs). The Airlock \
        IAM Loginapp can also act as identity provider, i.e. issue SAML assertions for other \
        SPs. See separate configuration section for further details.</p>""")
@Groups(groupSequence = {
    "Basic Settings",
    Saml2FlowSpConfig.SP_INITIATED_SSO_SETTINGS,
    Saml2FlowSpConfig.IDP_INITIATED_SSO_SETTINGS,
    Saml2FlowSpConfig.ATTRIBUTE_SETTINGS},
    openGroups = {
        "Basic Settings",
        Saml2FlowSpConfig.SP_INITIATED_SSO_SETTINGS,
        Saml2FlowSpConfig.IDP_INITIATED_SSO_SETTINGS
})
@PluginLicenseRestriction(moduleAffiliation = "SamlSp")
public final class Saml2FlowSpConfig {
    // These package-private constants are shared by the @Groups annotation and the field
    // annotations, so one change keeps both in step.
    static final String SP_INITIATED_SSO_SETTINGS = "SP-Initiated SSO Settings";
    static final String IDP_INITIATED_SSO_SETTINGS = "IdP-Initiated SSO Settings";
    static final String ATTRIBUTE_SETTINGS = "Attribute Settings";

    // Marked non-optional, but the builder and the empty constructor accept or leave null, so only
    // the plugin property check enforces its presence.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(optional = false, displayName = "SP Entity Settings",
        description = "Configures the Service Provider (SP) entity.")
    private Saml2SPEntityConfig spEntityConfig;

    // The string must equal the field name spEntityConfig; renaming the field without this value
    // breaks any lookup by property name.
    public static final String SP_ENTITY_CONFIG_PROPERTY = "spEntityConfig";

    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginProperty(optional = false, displayName = "IdP Entity Settings",
        description = "Configures the remote identity provider (IdP) entity.")
    private Saml2IDPEntityConfig remoteIdpEntitySettings;

    // Through the builder this is an immutable list that is empty when no transformer was added;
    // through the empty constructor it stays null.
    @Getter
    @GroupProperty(groupIdentifier = "Basic Settings")
    @PluginListProperty(
        displayName = "Username Transformation",
        description = """
            Transforms the username provided by the IdP. The transformation precedes the flow's \
            Username Transformation. If one of the transformers configured here interrupts the \
            transformation chain, username transformations in the authentication flow's \
            configuration will be skipped.""", optional = true)
    private List<UsernameTransformer> usernameTransformers;

    // The AUTOMATIC default belongs to the plugin property only; a builder call without a binding
    // leaves this null, and the getter returns it unwrapped.
    @Getter
    @GroupProperty(groupIdentifier = SP_INITIATED_SSO_SETTINGS)
    @EnumProperty(
        optional = true,
        defaultValue = "AUTOMATIC",
        description = """
            <p>The binding to be used for the authentication request in SP-Initiated SSO.\
            </p><p><b>Important:</b> if an explicit binding type is configured, the same binding \
            must also be enabled in the IdP's standard metadata.</p>\
            <ul>\
            <li><b>Automatic</b>: Automatically selects the first enabled binding in the IdP \
            standard metadata.</li>\
            <li><b>HTTP Redirect Binding</b>: The authentication request is carried directly in the \
            URL query string of an HTTP GET request. Since the length of URLs is limited in practice, \
            the HTTP Redirect binding is only suitable for short messages. Longer messages (e.g. \
            signed requests or if large extensions are added) should be transmitted via the POST \
            binding.</li>\
            <li><b>HTTP POST Binding</b>: The authentication request is sent by the user's browser \
            as a POST parameter via a self-posting form using JavaScript. This binding is \
            recommended for long authentication requests or when there is no direct communication \
            between the IdP and the SP. It requires that JavaScript is enabled in the user's \
            browser.</li></ul>""")
    private AuthnRequestBindingConfig authnRequestBinding;

    // Has no Lombok getter; callers read it through getCustomAuthnRequestExtensions, which turns
    // null into an empty Optional.
    @GroupProperty(groupIdentifier = SP_INITIATED_SSO_SETTINGS)
    @StringProperty(
        optional = true,
        description = """
            <p>With this property any custom extensions can be added to the AuthnRequest. This can \
            e.g. be used to request additional attributes from the IdP. The extensions must be \
            given as valid XML string, without the surrounding <code>&lt;Extension&gt;</code> tag.\
            </p>""",
        exampleValues = {"&lt;tag&gt;custom-extension&lt;/tag&gt;"}, isMultiLineText = true)
    private String customAuthnRequestExtensions;

    // When absent, getDefaultFlowApplicationId yields an empty Optional rather than null.
    @GroupProperty(groupIdentifier = IDP_INITIATED_SSO_SETTINGS)
    @PluginProperty(optional = true, displayName = "Default Flow Application ID",
        description = """
            Defines the application ID of the authentication flow to start in case an \
            Authentication Request received by this Service Provider (IdP-initiated SSO) does not \
            have any relay state or the one provided is not valid.<p>If this property is not \
            configured, the "Default Application" defined in "Authentication Flows" will be \
            used.</p>""")
    private ApplicationIdConfig defaultFlowApplicationId;

    // Public so other code can name this property; its value must keep matching the field name.
    public static final String DEFAULT_FLOW_APPLICATION_ID_FIELD = "defaultFlowApplicationId";

    // Read through getAttributeToImportAsUserId, so an unset property shows up as an empty
    // Optional.
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    @StringProperty(
        optional = true,
        displayName = "Attribute to Import as User ID",
        description = """
            Set this property to the name of an attribute to use as user ID instead of the \
            <tt>NameID</tt>. The obtained user ID completely replaces the Name ID sent by the \
            IdP. It can then be subject to further "Username Transformers" (depending on the \
            selected authentication flow).""",
            exampleValues = {"surname", "email"})
    private String attributeToImportAsUserId;

    // Private and not referenced elsewhere in this class; it must still equal the field name if it
    // is ever used for lookups.
    private static final String ATTRIBUTE_TO_IMPORT_AS_USER_ID_FIELD = "attributeToImportAsUserId";

    // Exposed only through the Optional getter further down, like the other attribute-name strings
    // in this group.
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    @StringProperty(
        optional = true,
        displayName = "Attribute to Import as Language",
        description = """
            Set this property to the name of an assertion attribute to use as display language.\
            <p>Valid language values from the IdP should conform to the format specified by \
            ISO 639-1 (two characters).</p>""",
        exampleValues = "language")
    private String attributeToImportAsLanguage;

    // Unset means the getter returns an empty Optional, so callers need no null check.
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    @StringProperty(
            optional = true,
            displayName = "Attribute to Import as Audit Token",
            description = """
                Set this property to the name of an assertion attribute to use as audit token. \
                This allows the SAML SP (service provider) to use the same Audit Token as the \
                SAML IdP (identity provider) which makes it easy to correlate SP and IdP \
                sessions.<p>Note that the audit token cannot be overwritten. This means if it \
                was previously already set (e.g. upon successful completion of a previous \
                authentication flow), the value imported here will be ignored.</p>""",
            exampleValues = "auditTokenAttr")
    private String attributeToImportAsAuditToken;

    // Must equal the field name attributeToImportAsAuditToken; a mismatch would point a lookup at
    // the wrong property.
    private static final String ATTRIBUTE_TO_IMPORT_AS_AUDIT_TOKEN_FIELD =
            "attributeToImportAsAuditToken";

    // Holds an attribute name read through getAttributeToImportAsAuthTokenId, which returns an
    // empty Optional when unset.
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    @StringProperty(
            optional = true,
            displayName = "Attribute to Import as Auth Token ID",
            description = """
                Set this property to the name of an assertion attribute to use as Auth Token ID. \
                """,
            exampleValues = "authTokenAttr")
    private String attributeToImportAsAuthTokenId;

    // Like the other list fields, this is an immutable list from the builder but null after the
    // empty constructor.
    @Getter
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    @PluginListProperty(displayName = "Attributes to Import as Tags",
        description = "Import attributes from a SAML 2.0 assertion as flow tags.", optional = true)
    private List<Saml2AttributeNameToTagMappingConfig> attributeNameToTagMappingConfigs;

    // Combines optional = true with minElements = 1, and the validator below additionally requires
    // the effective keys of all entries to differ.
    @Getter
    @GroupProperty(groupIdentifier = ATTRIBUTE_SETTINGS)
    @PluginListProperty(displayName = "Attributes to Import in Flow",
        description = """
            Import additional attributes from a SAML 2.0 assertion into the user's flow session. \
            The imported attributes can for example be used during the identity propagation to \
            be propagated to a back-end.""", minElements = 1, optional = true)
    private List<Saml2SpAssertionStringAttributeImportConfig> attributesToImport;

    // The validator reads the list under this name, so it must match the field name
    // attributesToImport.
    static final String ATTRIBUTES_TO_IMPORT_PROPERTY = "attributesToImport";

    // Each of these getters calls Optional.ofNullable on its field, so a missing value gives
    // Optional.empty() and never null.
    public Optional<String> getCustomAuthnRequestExtensions() {
        return Optional.ofNullable(customAuthnRequestExtensions);
    }

    public Optional<String> getAttributeToImportAsUserId() {
        return Optional.ofNullable(attributeToImportAsUserId);
    }

    public Optional<String> getAttributeToImportAsLanguage() {
        return Optional.ofNullable(attributeToImportAsLanguage);
    }

    public Optional<String> getAttributeToImportAsAuditToken() {
        return Optional.ofNullable(attributeToImportAsAuditToken);
    }

    public Optional<String> getAttributeToImportAsAuthTokenId() {
        return Optional.ofNullable(attributeToImportAsAuthTokenId);
    }

    // Gives an empty Optional when no default application ID was configured.
    public Optional<ApplicationIdConfig> getDefaultFlowApplicationId() {
        return Optional.ofNullable(defaultFlowApplicationId);
    }

    // Fails when two entries in attributesToImport share the same effective key, which is the
    // explicit key if set and otherwise the attribute name. For example, an entry with no key and
    // attributeName "mail" followed by an entry with key "mail" both yield "mail", so the second
    // one throws. The check works on the raw PluginConfiguration through the value readers rather
    // than on a built instance.
    @ConfigurationValidator
    @SuppressWarnings("unused")
    static void ensureThatKeysForImportedAttributesAreDistinct(PluginConfiguration config,
            ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {
        // One set for the whole list, so the first entry with a key claims it and any later entry
        // with that key is the duplicate.
        Set<String> keysForImportedAttributes = new HashSet<>();

        // The reader returns the list value as it applies to the given env and context, not the
        // field of an instance.
        for (PluginConfiguration attributeToImport : PluginListPropertyValueReader.effectivePluginListPropertyValue(config,
                ATTRIBUTES_TO_IMPORT_PROPERTY, env, context)) {
            // "key" and "attributeName" name properties of each list entry; renaming those
            // properties means changing these literals too.
            String configuredKey = StringPropertyValueReader.effectiveStringConfigValue(attributeToImport,
                    "key", env, context);
            // without an explicit key, the attribute name serves as key
            String effectiveKey = (configuredKey != null) ? configuredKey
                    : StringPropertyValueReader.effectiveStringConfigValue(attributeToImport,
                            "attributeName", env, context);

            // HashSet.add returns false when the key is already present, which triggers the error.
            // Two entries that both lack a key and an attribute name both give null and also count
            // as a duplicate.
            if (!keysForImportedAttributes.add(effectiveKey)) {
                // Ties the error to the attributesToImport property and ends validation at the
                // first repeated key, so later repeats are not reported.
                throw new PropertyConstraintViolationException(ATTRIBUTES_TO_IMPORT_PROPERTY,
                        config, env, context,
                        "SAML 2.0 attributes to be imported do not have unique keys. Key %s is used multiple times."
                                .formatted(LogUtil.logSafeQuote(effectiveKey)));
            }
        }
    }

    // @RequiredArgsConstructor creates the constructor that takes each constant's display text.
    @RequiredArgsConstructor
    public enum AuthnRequestBindingConfig implements EnumPropertyTranslator {
        HTTP_REDIRECT("HTTP Redirect Binding"),
        HTTP_POST("HTTP POST Binding"),
        AUTOMATIC("Automatic");

        /**
         * The generated getter implements the display-text method of EnumPropertyTranslator, so
         * the constants are shown by these labels.
         */
        @Getter(onMethod_ = @Override)
        private final String displayValue;

        /**
         * The switch expression covers every constant, so adding a constant without a new case
         * will not compile. AUTOMATIC maps to Optional.empty(), meaning no explicit binding is
         * chosen here and the caller must pick one.
         */
        public Optional<Saml2Binding> binding() {
            return switch (this) {
                case AuthnRequestBindingConfig.HTTP_REDIRECT ->
                    Optional.of(Saml2Binding.HTTP_REDIRECT_BINDING);
                case AuthnRequestBindingConfig.HTTP_POST ->
                    Optional.of(Saml2Binding.HTTP_POST_BINDING);
                case AuthnRequestBindingConfig.AUTOMATIC -> Optional.empty();
            };
        }
    }

    // Lombok builds a builder from this constructor. Through @Singular each list gets a method
    // that adds one element, named attributeToImport for attributesToImport, and build() passes an
    // immutable list. The arguments are stored as given, without defaults or checks.
    @Builder
    public Saml2FlowSpConfig(Saml2SPEntityConfig spEntityConfig,
            Saml2IDPEntityConfig remoteIdpEntitySettings,
            @Singular List<UsernameTransformer> usernameTransformers,
            AuthnRequestBindingConfig authnRequestBinding,
            String customAuthnRequestExtensions,
            ApplicationIdConfig defaultFlowApplicationId,
            String attributeToImportAsUserId,
            String attributeToImportAsLanguage,
            String attributeToImportAsAuditToken,
            String attributeToImportAsAuthTokenId,
            @Singular List<Saml2AttributeNameToTagMappingConfig> attributeNameToTagMappingConfigs,
            @Singular("attributeToImport") List<Saml2SpAssertionStringAttributeImportConfig> attributesToImport) {
        this.spEntityConfig = spEntityConfig;
        this.remoteIdpEntitySettings = remoteIdpEntitySettings;
        this.usernameTransformers = usernameTransformers;
        this.authnRequestBinding = authnRequestBinding;
        this.customAuthnRequestExtensions = customAuthnRequestExtensions;
        this.defaultFlowApplicationId = defaultFlowApplicationId;
        this.attributeToImportAsUserId = attributeToImportAsUserId;
        this.attributeToImportAsLanguage = attributeToImportAsLanguage;
        this.attributeToImportAsAuditToken = attributeToImportAsAuditToken;
        this.attributeToImportAsAuthTokenId = attributeToImportAsAuthTokenId;
        this.attributeNameToTagMappingConfigs = attributeNameToTagMappingConfigs;
        this.attributesToImport = attributesToImport;
    }

    // Leaves every field null, so the list getters and getAuthnRequestBinding return null while
    // the Optional getters return empty.
    public Saml2FlowSpConfig() {
    }

}
