/*
 * Guice private module that fetches the public key of the configured KMS key and exposes it as a
 * PublicKey. It uses the KmsClient exposed by AwsKmsModule and the config's key ID.
 * AwsKmsPasswordDecryptionService then encodes the key for its sessions.
 */
package com.taldezo.iam.keymanagementservice.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.keymanagementservice.application.configuration.AwsKmsPasswordDecryptionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.GetPublicKeyRequest;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Offers the public key of the configured KMS key, which the password decryption service hands
 * out to the clients. The private key stays in KMS.
 */
@ModuleForConfig(AwsKmsPasswordDecryptionConfig.class)
public class AwsKmsPasswordDecryptionModule extends PrivateModule {

  /**
   * Fetched from KMS once per injector. KMS returns the key as DER-encoded X.509
   * SubjectPublicKeyInfo; only RSA keys can decrypt, so the key is read as RSA.
   */
  @Exposed
  @Provides
  @Singleton
  PublicKey providePublicKey(KmsClient kmsClient, AwsKmsPasswordDecryptionConfig config) {
    try {
      // One network call to KMS. The request carries only the configured key ID; region and
      // endpoint come from the client.
      byte[] encodedKey = kmsClient.getPublicKey(GetPublicKeyRequest.builder().keyId(config.getKeyId()).build())
          .publicKey()
          .asByteArray();
      // A key that is not RSA makes generatePublic throw InvalidKeySpecException, a
      // GeneralSecurityException that the catch below handles.
      return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
    } catch (SdkException | GeneralSecurityException e) {
      // KMS errors and key parsing errors both become FailureException, naming the key ID.
      throw new FailureException("Could not get the RSA public key of AWS KMS key " + config.getKeyId() + ": " + e.getMessage(), e);
    }
  }

  @Override
  protected void configure() {
    //nothing to do
  }
}
