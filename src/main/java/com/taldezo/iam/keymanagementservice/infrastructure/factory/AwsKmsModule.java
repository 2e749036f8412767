/*
 * Guice private module that exposes the KmsClient of the active AwsKmsPasswordDecryptionConfig to
 * the decryption service.
 */
package com.taldezo.iam.keymanagementservice.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.keymanagementservice.application.configuration.AwsKmsPasswordDecryptionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import software.amazon.awssdk.services.kms.KmsClient;

/**
 * Exposes the AWS KMS client of the AwsKmsPasswordDecryptionConfig. The client is built on config
 * activation and shared by every injector created for that config.
 */
@ModuleForConfig(AwsKmsPasswordDecryptionConfig.class)
public class AwsKmsModule extends PrivateModule {

  @Exposed
  @Provides
  KmsClient provideKmsClient(AwsKmsPasswordDecryptionConfig config) {
    // Not a singleton, so every injection reads the config's current client. The value is null
    // before createKmsClient runs and after closeKmsClient, and Guice rejects a null from a
    // provider method not marked @Nullable.
    return config.getKmsClient();
  }

  @Override
  protected void configure() {
    //nothing to do
  }
}
