/*
 * Configures a persistent user predicate that holds for users whose 'not valid after' date has
 * passed, and it stays true for a configurable number of grace days. getLogic copies the grace
 * period into a new UserNotValidAnymorePredicate on each call.
 */
package com.taldezo.iam.common.application.configuration.user;

import com.taldezo.iam.common.domain.model.user.PersistentUserPredicate;
import com.taldezo.iam.common.domain.model.user.UserNotValidAnymorePredicate;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin( description = "Returns true for users whose 'not valid after' fields lie in the past. If 'not valid after' is not set, the predicate is 'false'."
                     + " The evaluation doesn't consider the current value of the 'valid' field.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserNotValidAnymorePredicateConfig implements PersistentUserPredicateConfig {

    /**
     * The minimum is 0 and the default is 0. Because the field is a primitive int, a builder call
     * that skips it also yields 0. With 7, the predicate still holds for seven days after the
     * date.
     */
    @IntegerProperty(description = "Number of days after 'not valid after' during which the predicate still returns 'true'."
                                 + " If not set, the grace period is implicitly set to 0.",
                     optional = true,
                     defaultValue = 0,
                     minValue = 0,
                     exampleValues = {0, 7, 30},
                     displayName = "Grace Period [d]")
    private int gracePeriod;


    @Override
    public PersistentUserPredicate getLogic() {
        // Builds a fresh predicate on every call, so a change to gracePeriod shows up only in
        // predicates built after it.
        return UserNotValidAnymorePredicate.builder()
                .gracePeriod(gracePeriod)
                .build();
    }

}
