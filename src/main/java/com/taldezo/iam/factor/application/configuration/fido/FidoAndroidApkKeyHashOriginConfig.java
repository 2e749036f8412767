/*
 * Configures an Android app whose FIDO requests are accepted, identified by the key hash of its
 * signing certificate. The plugin framework fills apkKeyHash from the StringProperty. It also runs
 * the static validator on the raw configuration, which rejects a missing or malformed hash.
 * getWebAuthnOrigin then wraps the stored hash in a FidoAndroidApkKeyHashOrigin.
 */
package com.taldezo.iam.factor.application.configuration.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoAndroidApkKeyHashOrigin;
import com.taldezo.iam.factor.domain.model.fido.FidoOrigin;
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
import lombok.NoArgsConstructor;

/**
 * An Android app as additional FIDO origin, <code>android:apk-key-hash:&lt;hash&gt;</code>.
 */
@Plugin(
    displayName = "FIDO Android App Origin",
    description = "Accepts FIDO credentials used through the Android app with the configured APK key hash."
)
@PluginLicenseRestriction(moduleAffiliation = "FIDO")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class FidoAndroidApkKeyHashOriginConfig implements FidoAdditionalOriginConfig {

    /**
     * Lombok's builder and all-args constructor set this field directly without running the
     * validator, so a value set in code is not checked in this class.
     */
    @StringProperty(
        displayName = "APK Key Hash",
        description = "The SHA-256 hash of the app's signing certificate, encoded in URL-safe Base64 without padding (43 characters).",
        optional = false
    )
    private String apkKeyHash;
    // Must equal the field name, since the validator looks the property up by this string.
    static final String APK_KEY_HASH_FIELD = "apkKeyHash";

    @Override
    public FidoOrigin getWebAuthnOrigin() {
        // Creates a new origin on each call from the stored hash. The hash is null when the
        // instance came from the no-args constructor and was never filled.
        return new FidoAndroidApkKeyHashOrigin(apkKeyHash);
    }

    @ConfigurationValidator
    static void checkApkKeyHashIsValid(
        PluginConfiguration config,
        ConfigurationEnvironment env,
        ConfigurationContext context,
        Environment validationEnvironment
    ) throws PropertyConfigurationException {
        // The validator is static and has no instance, so it reads the effective value through the
        // plugin API rather than from the field.
        final String configuredHash = StringPropertyValueReader.effectiveStringConfigValue(config, APK_KEY_HASH_FIELD, env, context);
        // Null is tested first, so the format check never receives null. Both cases raise the same
        // violation against apkKeyHash.
        if (configuredHash == null || !FidoAndroidApkKeyHashOrigin.isValidAndroidApkKeyHash(configuredHash)) {
            throw new PropertyConstraintViolationException(
                APK_KEY_HASH_FIELD,
                config,
                env,
                context,
                "The APK key hash is expected to be 43 characters of URL-safe Base64 without padding."
            );
        }
    }
}
