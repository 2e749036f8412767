/*
 * Holds the settings for accepting end-to-end encrypted passwords in JWE form: a JSON Pointer that
 * locates the password string inside the decrypted payload, and a JWK key pair whose private key
 * decrypts it. Before activation, validateConfig reads the effective pointer text and rejects it
 * if it does not compile. On activation, compileJsonPath turns that text into a JsonPointer and
 * builds a JWEDecrypter that matches the key type. Callers then read both through the generated
 * getters. Until activation has run, both derived fields stay null.
 */
package com.taldezo.iam.common.application.configuration.e2ee;

import com.taldezo.iam.common.api.application.configuration.jwt.JWKPairConfig;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.fasterxml.jackson.core.JsonPointer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.X25519Decrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyType;
import com.nimbusds.jose.jwk.OctetKeyPair;
import com.nimbusds.jose.jwk.RSAKey;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Decryption service accepting encrypted passwords in JWE format.
 */
@Plugin(displayName = "JWE Password Decryption",
        description = """
                <p>Decryption service accepting encrypted passwords in JWE format (as specified in \
                <a href="https://tools.ietf.org/html/rfc7516" target="_blank">https://tools.ietf.org/html/rfc7516</a>).</p>\
                <p>The encryption information contained in the step responses (additional data "e2eEncryptionInformation") \
                consists of a type (always "type"="JWE"), a nonce (element "nonce") and the public key of the \
                configured key pair in JWK format (element "publicKey").</p>\
                <p>The password sent by the client for verification must be encrypted in JWE format and include the nonce \
                in the header. The JWE payload must include the password as a JSON string. The location of the password \
                in the payload JSON structure can be configured. By default the JWE payload is expected to be \
                in the following format:</p>\
                <pre>{
                    "header": {
                        "nonce":"si04fHDORRELOO0T4nJad8mz9DgPPE9GhArD2reQ2Dk=",
                        "alg":"RSA-OAEP-256",
                        "enc":"A128GCM"
                     },
                    "password":"userPasswordInPlaintext"
                }</pre>\
                <p>For decryption, the private key of the configured "Key Pair" is used.</p>""")
@PluginLicenseRestriction(moduleAffiliation = "EndToEndPasswordEncryption")
@NoArgsConstructor
public class JwePasswordDecryptionConfig implements PasswordDecryptionConfig {

    // Raw pointer text as configured. Each path segment steps one level into the payload, so
    // "/user/passwords/0" selects element 0 of the "passwords" array inside the "user" object.
    @StringProperty(
            description = """
                    The path which points to the password contained in the payload of the JWE in JSON Pointer format \
                    as specified in <a href="https://tools.ietf.org/html/rfc6901" target="_blank">https://tools.ietf.org/html/rfc6901</a> \
                    The referenced plaintext password must be a JSON string.\
                    <p>If for example the payload of the JWE looks as follows:</p>\
                    <pre>{
                      "user": {
                        "id": "8331-1212-1233",
                        "password": "userPasswordInPlaintext"
                        }
                    }</pre>\
                    Then the following JSON Pointer should be configured in order to use "userPasswordInPlaintext" for \
                    the password check: /user/password\s""",
            exampleValues = {"/password", "/user/passwords/0"},
            defaultValue = "/password",
            optional = true
    )
    private String passwordJsonPath;
    // Property key under which passwordJsonPath is stored. The validator uses it both to read the
    // effective value and to tie any error to that property.
    private static final String PASSWORD_JSON_POINTER = "passwordJsonPath";

    // Required key pair; initializeJweDecrypter reads its JWK to choose and build the decrypter.
    @Getter
    @PluginProperty(description = "The configuration of the public/private keypair used for encrypting/decrypting the passwords. " +
            "The public key information, needed for encrypting the JWE, will be returned by the flow step.",
            optional = false)
    private JWKPairConfig keyPair;

    /**
     * the JSON pointer compiled once on config activation
     */
    @Getter
    private JsonPointer passwordJsonPointer;

    /**
     * the decrypter initialized once on config activation
     */
    @Getter
    private JWEDecrypter jweDecrypter;

    // Sets only the two configurable values. The pointer and decrypter are left null because they
    // are derived later in compileJsonPath.
    @Builder
    public JwePasswordDecryptionConfig(String passwordJsonPath, JWKPairConfig keyPair) {
        this.passwordJsonPath = passwordJsonPath;
        this.keyPair = keyPair;
    }

    // Runs after the configuration is activated. It compiles the pointer first, so
    // passwordJsonPointer is already set even if building the decrypter then fails with
    // InitializeException. JsonPointer.compile throws IllegalArgumentException for malformed text,
    // which is why validateConfig tries the same compile in advance.
    @AfterConfigActivation
    void compileJsonPath() throws InitializeException {
        passwordJsonPointer = JsonPointer.compile(passwordJsonPath);
        jweDecrypter = initializeJweDecrypter();
    }

    // Runs locally only and checks just the password path; the key pair is not checked here.
    @ConfigurationValidator(localOnly = true)
    public static void validateConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
                                      Environment validationEnvironment) throws ConfigurationException {

        // Gets the effective value, meaning the configured one or its default, so the text checked
        // here is the text that compileJsonPath will later compile.
        String passwordPath = StringPropertyValueReader.effectiveStringConfigValue(config, PASSWORD_JSON_POINTER, env, context);

        try {
            JsonPointer.compile(passwordPath);
        } catch (IllegalArgumentException e) {
            // Turns the parser failure into a property error that names passwordJsonPath and keeps
            // the parser's message and cause.
            throw new PropertyConfigurationException(config, env, context, "The configured JSON Path is invalid: " + e.getMessage(), e, PASSWORD_JSON_POINTER);
        }
    }

    // Chooses the decrypter from the JWK key type: RSA gives RSADecrypter, EC gives ECDHDecrypter,
    // and OKP gives X25519Decrypter. Any other type falls through to the exception below.
    private JWEDecrypter initializeJweDecrypter() throws InitializeException {
        final JWK jwkPair = keyPair.getKeyPair();
        KeyType keyType = jwkPair.getKeyType();
        try {
            if (KeyType.RSA.equals(keyType)) {
                return new RSADecrypter((RSAKey) jwkPair);
            } else if (KeyType.EC.equals(keyType)) {
                return new ECDHDecrypter((ECKey) jwkPair);
            } else if (KeyType.OKP.equals(keyType)) {
                return new X25519Decrypter((OctetKeyPair) jwkPair);
            }
        } catch (JOSEException e) {
            // A JOSEException thrown while building the decrypter is wrapped so that activation
            // reports a single exception type.
            throw new InitializeException("Could not cast the provided jwk pair", e);
        }
        // The message lists the three supported key types, built from the KeyType constants.
        throw new InitializeException(String.format("The provided key type (%s) is not in the allowed list: [%s, %s, %s]",
                keyType, KeyType.RSA, KeyType.EC, KeyType.OKP));
    }

}
