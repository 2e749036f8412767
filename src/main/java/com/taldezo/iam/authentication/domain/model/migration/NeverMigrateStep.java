/*
 * Records that the current user declined the migration. It clears the pending next authentication
 * method and migration date, writes a signed log entry and reports success.
 */
package com.taldezo.iam.authentication.domain.model.migration;

import com.taldezo.iam.authentication.application.configuration.migration.NeverMigrateStepConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(NeverMigrateStepConfig.class)
public class NeverMigrateStep implements FlowStep {

  private final Provider<UserPrincipal> principal;
  private final SigningLogger signingLogger;

  @Inject
  public NeverMigrateStep(Provider<UserPrincipal> principal, SigningLogger signingLogger) {
    this.principal = principal;
    this.signingLogger = signingLogger;
  }

  @Override
  public StepResult initialize() {
    final PersistentUser user = principal.get().user();

    // Unlike completing a migration, this never calls setAuthMethod, so the user keeps their
    // current method and only the pending migration data is cleared.
    user.setNextAuthMethod(null);
    user.setAuthMigrationDate(null);

    signingLogger.log("User '%s' rejected the migration", user.getName());
    return stepResultFactory().success().build();
  }

  @Override
  public String getDescription() {
    // A fixed description that does not depend on any config.
    return "Never Migrate Step";
  }
}
