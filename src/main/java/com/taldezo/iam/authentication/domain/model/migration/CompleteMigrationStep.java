/*
 * Completes an authentication-method migration for the current user. When the flow runs this step,
 * it switches the user's method to the configured target and clears the pending next method and
 * migration date. It then publishes a method-changed event carrying both the new and old methods,
 * writes a signed log entry and a user-trail entry, and reports success. The principal, config and
 * event factory are looked up through providers on each call, not at construction.
 */
package com.taldezo.iam.authentication.domain.model.migration;

import com.taldezo.iam.authentication.application.configuration.migration.CompleteMigrationStepConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.event.AuthenticationMethodChangedEventFactory;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.misc.impl.authen.SimpleAuthenticationMethod;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.log.usertrail.UserTrailLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@SuppressWarnings("java:S6813")
@LogicForConfig(CompleteMigrationStepConfig.class)
public class CompleteMigrationStep implements FlowStep {

  private final Provider<UserPrincipal> principal;
  private final Provider<CompleteMigrationStepConfig> config;
  private final Provider<AuthenticationMethodChangedEventFactory>
      authenticationMethodChangedEventFactory;

  private final SigningLogger signingLogger;

  @Inject
  public CompleteMigrationStep(
      Provider<UserPrincipal> principal,
      Provider<CompleteMigrationStepConfig> config,
      Provider<AuthenticationMethodChangedEventFactory> authenticationMethodChangedEventFactory,
      SigningLogger signingLogger) {
    this.principal = principal;
    this.config = config;
    this.authenticationMethodChangedEventFactory = authenticationMethodChangedEventFactory;
    this.signingLogger = signingLogger;
  }

  @Override
  public StepResult initialize() {
    PersistentUser user = principal.get().user();
    // The old method must be read before setAuthMethod overwrites it, because the event needs both
    // values.
    String previousAuthMethod = user.getAuthMethod();
    user.setAuthMethod(config.get().getTargetAuthMethod());
    // Both pending-migration fields are nulled, so after completion the user has no next method
    // and no migration date left.
    user.setNextAuthMethod(null);
    user.setAuthMigrationDate(null);
    // The user name is wrapped as the id, and authMethodOf turns a null previous method into a
    // null argument instead of failing.
    authenticationMethodChangedEventFactory.get().publishAuthenticationMethodChanged(
        UserId.userId(user.getName()), authMethodOf(user.getAuthMethod()), authMethodOf(previousAuthMethod));

    signingLogger.log(
        "Migrated user '%s' to the authentication method '%s'", user.getName(), user.getAuthMethod());
    UserTrailLogger.log(
        user.getName(), "Successfully migrated to the authentication method " + user.getAuthMethod() + ".");
    return stepResultFactory().success().build();
  }

  /**
   * Uses the same string for both constructor arguments; a null name yields null rather than an
   * object wrapping null.
   */
  private static SimpleAuthenticationMethod authMethodOf(final String authMethod) {
    if(authMethod == null) {
        return null;
    }
    return new SimpleAuthenticationMethod(authMethod, authMethod);
  }

  @Override
  public String getDescription() {
    // Built from the live config, so a target of "PASSWORD" gives "Complete PASSWORD Migration
    // Step".
    return "Complete " + config.get().getTargetAuthMethod() + " Migration Step";
  }
}
