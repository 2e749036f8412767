/*
 * Exposes the restriction settings and a secret-questions repository, both derived from the same
 * secret-questions settings in the restriction config. configure binds nothing else.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.token.secretquestions.SecretQuestionsRepository;
import com.taldezo.iam.publicselfservice.application.configuration.restrictions.DisabledOrMissingSecretQuestionsRestrictionConfig;
import com.taldezo.iam.publicselfservice.domain.model.restrictions.DisabledOrMissingSecretQuestionsRestrictionSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(DisabledOrMissingSecretQuestionsRestrictionConfig.class)
public class DisabledOrMissingSecretQuestionsRestrictionModule extends PrivateModule {
  @Exposed
  @Provides
  DisabledOrMissingSecretQuestionsRestrictionSettings provideDisabledOrMissingSecretQuestionsRestrictionSettings(DisabledOrMissingSecretQuestionsRestrictionConfig config) {
    // Only the required count of provisioned answers is copied into the restriction settings.
    int requiredNumberOfProvisionedAnswers = config.getSecretQuestionsSettings().getRequiredNumberOfProvisionedAnswers();
    return new DisabledOrMissingSecretQuestionsRestrictionSettings(requiredNumberOfProvisionedAnswers);
  }

  @Exposed
  @Provides
  SecretQuestionsRepository provideSecretQuestionsRepository(DisabledOrMissingSecretQuestionsRestrictionConfig config) {
    // The repository receives the whole secret-questions settings object, not just the count.
    return new SecretQuestionsRepository(config.getSecretQuestionsSettings());
  }

  @Override
  protected void configure() {
  }
}
