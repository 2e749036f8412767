/*
 * Shows which KID a private-key JWT signer would put into issued tokens. It reads the algorithm,
 * keystore and key settings from the plugin configuration by property name and builds a
 * PrivateKeyJwtSigner from them. It then wraps the signer's keyId in a message that depends on the
 * includeKid property. The framework gate areRequiredPropertiesConfigured checks the keystore file
 * and signing key password. performTest turns the exceptions caught in its body into a fixed
 * failure result.
 */
package com.taldezo.iam.oauth2.application.configuration.signature;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.domain.model.jwt.signature.SignatureAlgorithm;
import com.taldezo.iam.common.domain.service.jwt.signature.PrivateKeyJwtSigner;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.testlet.Testlet;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.EnumPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.FilePropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public final class OAuth2KidTestlet implements Testlet {

    @Override
    public TestletResult performTest(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {
        try {
            // The signer is always built with includeKid(true), so a key ID is computed whether or
            // not the property is enabled; the property only chooses which message wraps it.
            String keyId = ViolationException.checkNotNull(buildSigner(config, env, context).keyId());

            if (!isIncludeKid(config, env, context)) {
                return successWithMessage(
                        "<p>Issued JWTs will not contain a KID.</p>" +
                                "<p>To include a KID in the issued JWTs, please enable the "
                                + OpenIDConnectPrivateKeyJwtClientAuthenticationConfig.INCLUDE_KID_DISPLAY_NAME + " property.</p>" +
                                "<p>If this property were enabled, issued JWTs would include the following KID:</p><p>" + keyId + "</p>");
            } else {
                return successWithMessage("<p>Issued JWTs will include the following KID:</p><p>" + keyId + "</p>");
            }
        } catch (IllegalArgumentException | ViolationException e) {
            // IllegalArgumentException covers, for example, a stored algorithm name that matches
            // no Algorithm constant. A PropertyConfigurationException is not caught here and
            // propagates to the caller.
            return failure();
        }
    }

    @Override
    public boolean areRequiredPropertiesConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context) {
        try {
            // isBlank treats null, "" and whitespace-only values alike, so any of them makes this
            // false. Only these two properties are checked; the keystore password and key alias
            // may still be empty when the test runs.
            return !StringUtils.isBlank(getKeystoreFile(config, env, context))
                    && !StringUtils.isBlank(getSigningKeyPassword(config, env, context));
        } catch (PropertyConfigurationException e) {
            return false;
        }
    }

    @Override
    public String getRequiredPropertiesMissingMessage() {
        return "Please configure the Keystore File and Signing Key Password"
                + " properties to get a KID value.";
    }

    @Override
    public TestletType getType() {
        return TestletType.RESULT;
    }

    private PrivateKeyJwtSigner buildSigner(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {

        // The keystore path string read from configuration becomes a File here; the keystore
        // password, key alias and key password are passed as read, nulls included.
        return PrivateKeyJwtSigner.builder(getAlgorithm(config, env, context), new File(getKeystoreFile(config, env, context)))
                .keyStorePassword(getKeystorePassword(config, env, context))
                .privateKeyAlias(getSigningKeyAlias(config, env, context))
                .privateKeyPassword(getSigningKeyPassword(config, env, context))
                .includeKid(true)
                .build();
    }

    private static SignatureAlgorithm getAlgorithm(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        // The enum property arrives as its constant name, for example "RS256", and is mapped
        // through PrivateKeyJwtSignatureConfig.Algorithm.valueOf to the signature algorithm. An
        // unknown name throws IllegalArgumentException, which performTest reports as failure.
        String algorithm = EnumPropertyValueReader.effectiveEnumPropertyValue(config, "algorithm", env, context);
        return PrivateKeyJwtSignatureConfig.Algorithm.valueOf(algorithm).getAlgorithm();
    }

    private static String getKeystoreFile(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return FilePropertyValueReader.effectiveFilePropertyValue(config, "keystoreFile", env, context);
    }

    private static String getKeystorePassword(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return StringPropertyValueReader.effectiveStringConfigValue(config, "keystorePassword", env, context);
    }

    private static String getSigningKeyPassword(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return StringPropertyValueReader.effectiveStringConfigValue(config, "signingKeyPassword", env, context);
    }

    private static String getSigningKeyAlias(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyTypeMismatchException {
        return StringPropertyValueReader.effectiveStringConfigValue(config, "signingKeyAlias", env, context);
    }

    private static Boolean isIncludeKid(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context)
            throws PropertyConfigurationException {
        // The key comes from the config class's INCLUDE_KID_FIELD constant, so the lookup follows
        // that class's field name instead of repeating the string here.
        return BooleanPropertyValueReader.effectiveBooleanPropertyValue(config,
                OpenIDConnectPrivateKeyJwtClientAuthenticationConfig.INCLUDE_KID_FIELD, env, context);
    }

    private static TestletResult successWithMessage(String message) {
        // Success and failure share the title "Key ID Value"; only the status and message differ.
        return new TestletResult(TestletResult.TestResult.SUCCESSFUL, "Key ID Value", message);
    }

    private static TestletResult failure() {
        return new TestletResult(TestletResult.TestResult.FAILED, "Key ID Value", "The resulting KID could not be computed. " +
                "Are the keystore and signing key properties correctly configured?");
    }
}
