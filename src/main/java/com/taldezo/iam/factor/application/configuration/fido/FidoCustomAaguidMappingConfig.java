/*
 * Defines one configurable AAGUID mapping, as one of the FidoAaguidMappingsConfig variants: a
 * plugin configuration that pairs an authenticator's AAGUID with a free-text description of its
 * make and model. Lombok generates the getters, a builder and both constructors. Each of the two
 * static validators reads the effective value of one property through its field-name constant.
 * When the domain type's isValid check fails, the validator rejects the value with a
 * PropertyConstraintViolationException tied to that property.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModel;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModelId;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = "FIDO Custom AAGUID Mapping",
    description = "Describes a FIDO authenticator by mapping its AAGUID to a make and model."
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
public final class FidoCustomAaguidMappingConfig implements FidoAaguidMappingsConfig {

    @StringProperty(
        displayName = "AAGUID",
        description =
            "The AAGUID (authenticator attestation globally unique identifier) is an opaque identifier chosen by the authenticator manufacturer, indicating the make and model of the authenticator." +
                " It may be reported by the FIDO authenticator during registration and is stored in the Airlock IAM database together with the FIDO credential." +
                "<p>Note that not all authenticators have an AAGUID. In particular, no U2F authenticators do.</p>",
        optional = false,
        exampleValues = "ee882879-721c-4913-9775-3dfcce97072a"
    )
    private String aaguid;
    /**
     * The AAGUID validator uses this text as the property key, both to read the value and to
     * report a violation, so it has to stay equal to the field name.
     */
    static final String AAGUID_FIELD = "aaguid";

    @StringProperty(
        optional = false,
        description =
            "Describes the FIDO authenticator corresponding to this AAGUID." +
                " This typically encompasses the make and model of the FIDO authenticator.",
        exampleValues = { "YubiKey 5 NFC Series", "Windows Hello Hardware Authenticator" },
        maxLength = 200
    )
    private String description;
    /**
     * checkDescriptionIsValid uses this as its property key in the same way as AAGUID_FIELD, so it
     * must also match its field name.
     */
    static final String DESCRIPTION_FIELD = "description";

    /**
     * Checks the effective configured AAGUID rather than the raw field and accepts it only if
     * FidoAuthenticatorModelId.isValid does. Otherwise the error is attached to the aaguid
     * property, with a message asking for the UUID form.
     */
    @ConfigurationValidator
    static void checkAaguidIsValid(
        PluginConfiguration config,
        ConfigurationEnvironment env,
        ConfigurationContext context,
        Environment validationEnvironment
    ) throws PropertyConfigurationException {
        final String configuredAaguid = StringPropertyValueReader.effectiveStringConfigValue(config, AAGUID_FIELD, env, context);
        if (!FidoAuthenticatorModelId.isValid(configuredAaguid)) {
            throw new PropertyConstraintViolationException(
                AAGUID_FIELD,
                config,
                env,
                context,
                "The configured AAGUID is expected to be represented as a UUID (5 hex strings separated by a dash, see RFC 4122)."
            );
        }
    }

    /**
     * Follows the same pattern for the description: FidoAuthenticatorModel.isValid checks the
     * effective value, so the rules a description must meet live in that domain type. The
     * maxLength of 200 is declared separately on the property annotation.
     */
    @ConfigurationValidator
    static void checkDescriptionIsValid(
        PluginConfiguration config,
        ConfigurationEnvironment env,
        ConfigurationContext context,
        Environment validationEnvironment
    ) throws PropertyConfigurationException {
        final String configuredDescription = StringPropertyValueReader.effectiveStringConfigValue(config, DESCRIPTION_FIELD, env, context);
        if (!FidoAuthenticatorModel.isValid(configuredDescription)) {
            throw new PropertyConstraintViolationException(
                DESCRIPTION_FIELD,
                config,
                env,
                context,
                "Invalid description of a FIDO authenticator."
            );
        }
    }
}
