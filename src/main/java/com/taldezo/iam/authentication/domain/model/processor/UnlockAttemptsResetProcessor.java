/*
 * When a flow succeeds, this processor resets the principal's user unlock-attempt counter if it is
 * above zero and logs the reset.
 */
package com.taldezo.iam.authentication.domain.model.processor;

import com.taldezo.iam.authentication.application.configuration.processor.UnlockAttemptsResetProcessorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(UnlockAttemptsResetProcessorConfig.class)
public final class UnlockAttemptsResetProcessor implements FlowProcessor {

  private static final ELogger LOG = ELoggerFactory.getLogger(UnlockAttemptsResetProcessor.class);

  private final Provider<UserPrincipal> userPrincipal;


  @Inject
  public UnlockAttemptsResetProcessor(Provider<UserPrincipal> userPrincipal) {
    this.userPrincipal = userPrincipal;
  }


  @Override
  public void flowSucceeded() {
    // The counter is read from the principal's user record at flow success.
    final PersistentUser user = userPrincipal.get().user();
    // Only positive counts trigger a reset, so a counter already at zero causes neither a write
    // nor a log line.
    if (user.getUnlockAttempts() > 0) {
      LOG.info("Resetting unlock attempts counter due to successful flow completion.");
      // The user is fetched again through the provider before the reset is applied.
      userPrincipal.get().user().resetUnlockAttempts();
    }
  }

}
