/*
 * Configuration for importing one string attribute from a SAML 2.0 assertion into the flow
 * session. It holds the required attribute name, an optional session key that falls back to that
 * name, and a flag that chooses failure over skipping when the value is missing or blank. The
 * public property-name constants mirror the field names.
 */
package com.taldezo.iam.saml2.application.configuration.sp;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
    description = """
        <p>Import a single-value String attribute from a SAML 2.0 assertion into a flow session.</p>\
        <p>If the provided attribute is multi-valued, the <i>last</i> value is used (for backward compatibility) and a \
        warning is logged (if there are multiple attributes with the same name, the last value of the last \
        attribute is used).</p>\
        <p>An imported attribute can be used afterwards in any plugin that uses a String value provider by configuring a \
        'Generic Session Attribute String Provider'.</p>""",
    displayName = "SAML 2.0 Assertion String Attribute Importer"
)
@PluginLicenseRestriction(moduleAffiliation = "SamlSp")
@AllArgsConstructor(onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
@NoArgsConstructor
@Builder
public final class Saml2SpAssertionStringAttributeImportConfig {
    @StringProperty(
        description = "Name of the SAML attribute in the assertion to import.",
        optional = false,
        minLength = 1,
        exampleValues = {"email"}
    )
    @Getter
    private String attributeName;
    // Matches the field name attributeName, so a rename of the field has to be carried over to
    // this constant.
    public static final String ATTRIBUTE_NAME_PROPERTY = "attributeName";

    @StringProperty(
        description = "Key under which the value of the imported attribute will be available in the flow session. If none is "
            + "configured, the name of the attribute will be used as key.",
        optional = true
    )
    private String key;
    public static final String FLOW_KEY_PROPERTY = "key";

    // Only a null key falls back to attributeName. With attributeName email and no key the result
    // is email, and with key userMail it is userMail. If both are null the result is null.
    public String getKey() {
        return Optional.ofNullable(key).orElse(attributeName);
    }

    // As a primitive it reads false after the no-args constructor or after a builder call that
    // omits it, which matches the declared defaultValue.
    @BooleanProperty(
        description = "Fail if the SAML 2.0 assertion does not contain the configured attribute or the value provided is blank."
            + " When false, no value will be imported in such a case.",
        defaultValue = "false",
        optional = true
    )
    @Getter
    private boolean failIfEmpty;
}
