/*
 * Decides whether the user got a password too recently. It is fulfilled when a password order
 * issued by the user, or the stored password generation date, falls within the configured interval
 * before now. Both dates come from the current principal's user cast to AuthUserBean, and the
 * config and principal are read from their providers on every check. The order test runs first,
 * and if it passes the generation test is skipped.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.flow.shared.application.configuration.password.PasswordLetterOrderIntervalConditionConfig;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Date;

@LogicForConfig(PasswordLetterOrderIntervalConditionConfig.class)
public class PasswordLetterOrderIntervalCondition implements FlowCondition {

   private final Provider<PasswordLetterOrderIntervalConditionConfig> config;
   private final Provider<UserPrincipal> userPrincipal;

   @Inject
   public PasswordLetterOrderIntervalCondition(Provider<PasswordLetterOrderIntervalConditionConfig> config,
         Provider<UserPrincipal> userPrincipal) {
      this.config = config;
      this.userPrincipal = userPrincipal;
   }

   @Override
   public boolean isFulfilled() {
      return hasRecentPasswordOrder() || hasRecentPasswordGeneration();
   }

   private boolean hasRecentPasswordOrder() {
      final PasswordOrder passwordOrder = getPasswordOrder();
      // An order with any other issuer does not count, however recent it is.
      return passwordOrder != null &&
            isOrderIssuedByUser(passwordOrder) && isTooRecent(passwordOrder.getDateOfOrder());
   }

   private boolean hasRecentPasswordGeneration() {
      final Date passwordGenerationDate = getPasswordGenerationDate();
      return passwordGenerationDate != null && isTooRecent(passwordGenerationDate.toInstant());
   }

   @Nullable
   private Date getPasswordGenerationDate() {
      return authUserBean().getPasswordGenerationDate();
   }

   private boolean isOrderIssuedByUser(@Nonnull PasswordOrder passwordOrder) {
      // getIssuer must not be null here, because equals is called on it.
      return passwordOrder.getIssuer().equals(userPrincipal.get().user().getName());
   }

   private boolean isTooRecent(Instant instant) {
      // True while the interval has not yet passed: with a 24-hour interval and a date 2 hours
      // ago, date plus interval is 22 hours ahead of now, so it is too recent; at exactly 24 hours
      // isAfter gives false.
      return instant.plus(config.get().getInterval()).isAfter(Instant.now());
   }

   private PasswordOrder getPasswordOrder() {
      return authUserBean().getPasswordOrder();
   }

   private AuthUserBean authUserBean() {
      // Throws ClassCastException if the principal's user is not an AuthUserBean.
      return (AuthUserBean) userPrincipal.get().user();
   }

   @Override
   public String displayName() {
      return "Password Letter Order Interval Condition";
   }
}
