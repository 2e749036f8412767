/*
 * Holds the KMS key, region and optional endpoint configured for password decryption, and owns the
 * KmsClient built from them. The plugin framework calls createKmsClient after each activation and
 * closeKmsClient before deactivation. In between, AwsKmsModule hands the client to the decryption
 * service through getKmsClient. The service and AwsKmsPasswordDecryptionModule read the key
 * through getKeyId and pass it to every KMS request.
 */
package com.taldezo.iam.keymanagementservice.application.configuration;

import com.taldezo.iam.common.application.configuration.e2ee.PasswordDecryptionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.KmsClientBuilder;

import java.net.URI;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Decryption service for passwords encrypted with the public key of an asymmetric key held in AWS KMS.
 */
@Plugin(displayName = "AWS KMS Password Decryption",
        description = """
                <p>Decryption service for passwords that the client encrypts with the public key of an asymmetric \
                RSA key (key usage ENCRYPT_DECRYPT) held in the AWS Key Management Service (KMS). The private key \
                never leaves KMS: the encrypted password is sent to KMS for decryption.</p>\
                <p>The encryption information contained in the step responses (additional data "e2eEncryptionInformation") \
                consists of a type (always "type"="KMS"), a nonce (element "nonce") and the public key of the \
                configured KMS key as DER-encoded X.509 SubjectPublicKeyInfo in Base64 (element "publicKey").</p>\
                <p>The password sent by the client must be the Base64-encoded ciphertext (RSAES_OAEP_SHA_256) of a \
                JSON object containing the nonce and the password as JSON strings:</p>\
                <pre>{
                    "nonce":"si04fHDORRELOO0T4nJad8mz9DgPPE9GhArD2reQ2Dk=",
                    "password":"userPasswordInPlaintext"
                }</pre>\
                <p>AWS credentials are taken from the default AWS credentials provider chain (e.g. the environment \
                variables AWS_ACCESS_KEY_ID and AWS_SECRET_ACCESS_KEY, or the instance profile).</p>""")
@PluginLicenseRestriction(moduleAffiliation = "EndToEndPasswordEncryption")
@NoArgsConstructor
public class AwsKmsPasswordDecryptionConfig implements PasswordDecryptionConfig {

    // Passed unchanged as the key ID of both the GetPublicKey and the Decrypt requests, so any
    // form that KMS accepts works.
    @Getter
    @StringProperty(
            description = "The asymmetric RSA KMS key (key usage ENCRYPT_DECRYPT) used to decrypt the passwords, "
                    + "given as key ID, key ARN, alias name (prefixed with \"alias/\") or alias ARN.",
            exampleValues = {"1234abcd-12ab-34cd-56ef-1234567890ab", "alias/iam-password-e2ee"},
            optional = false)
    private String keyId;

    // Turned into a Region with Region.of only when the client is built, not when the value is
    // set.
    @StringProperty(
            description = "The AWS region of the KMS key.",
            exampleValues = {"eu-central-1", "eu-west-1", "us-east-1"},
            optional = false)
    private String region;

    // A null or blank value keeps the region's default endpoint; anything else is trimmed and used
    // as an override.
    @StringProperty(
            description = "The URL of the KMS endpoint. If not configured, the AWS endpoint of the configured region is used.",
            exampleValues = {"https://kms.eu-central-1.amazonaws.com", "http://127.0.0.1:4599"},
            optional = true)
    private String endpoint;

    /**
     * The KMS client, built on config activation and closed on deactivation.
     */
    @Getter
    private KmsClient kmsClient;

    // Sets only the configured values. The client stays unset until createKmsClient runs.
    @Builder
    public AwsKmsPasswordDecryptionConfig(String keyId, String region, String endpoint) {
        this.keyId = keyId;
        this.region = region;
        this.endpoint = endpoint;
    }

    // Also runs on reconfiguration, so a client built for the previous values is closed first.
    @AfterConfigActivation
    void createKmsClient() throws InitializeException {
        // A second activation would otherwise leave the earlier client open and unreachable.
        closeKmsClient();
        try {
            // The default provider chain resolves credentials when requests run, not while the
            // client is built. UrlConnectionHttpClient is the HTTP layer used for these calls.
            KmsClientBuilder builder = KmsClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(DefaultCredentialsProvider.builder().build())
                    .httpClientBuilder(UrlConnectionHttpClient.builder());
            // Example: an endpoint of "   " counts as not configured, and a value with surrounding
            // spaces is trimmed before URI.create parses it.
            if (endpoint != null && !endpoint.isBlank()) {
                // URI.create throws IllegalArgumentException for malformed text, which the catch
                // below turns into an InitializeException.
                builder.endpointOverride(URI.create(endpoint.trim()));
            }
            // Assigned only after a successful build, so a failure leaves kmsClient null, since
            // closeKmsClient already cleared it.
            kmsClient = builder.build();
        } catch (IllegalArgumentException e) {
            // The cause's message goes into the plugin error, so the configured value that failed
            // can be seen there.
            throw new InitializeException("Could not create the AWS KMS client: " + e.getMessage(), e);
        }
    }

    @BeforePluginDeactivation
    void closeKmsClient() {
        // Calling this twice is harmless; the null check skips the second close.
        if (kmsClient != null) {
            kmsClient.close();
            // Cleared so that getKmsClient no longer hands out a closed client.
            kmsClient = null;
        }
    }
}
