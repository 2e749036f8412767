/*
 * Looks up a named context data entry of a user and, if its text form is not blank, wraps it as
 * the 2FA account display name. A flag decides whether a missing value gives an empty result or a
 * FailureException.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.displayname;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;

import java.util.Optional;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Airlock2FAAccountDisplayNameProvider that uses a context data value of the user
 * as account display name.
 */
@Builder
public final class Airlock2FAContextDataDisplayNameProvider implements Airlock2FAAccountDisplayNameProvider {
    @NonNull
    private final String contextDataName;
    private final boolean contextDataValueMandatory;

    @Override
    public Optional<Airlock2FAAccountDisplayName> accountDisplayName(@NonNull User user) {

        // String.valueOf turns the stored value into text. Whitespace-only text is treated as
        // missing, just like an absent entry or a null value.
        final Optional<String> contextDataValue = Optional.of(user)
                .flatMap(u -> u.getContextData().find(contextDataName))
                .map(ContextDataItem::getValue)
                .map(String::valueOf)
                .filter(StringUtils::isNotBlank);

        // Only the mandatory case fails. Otherwise a missing value reaches the caller as
        // Optional.empty().
        if (contextDataValueMandatory && contextDataValue.isEmpty()) {
            throw new FailureException(
                    String.format("User '%s' does not have mandatory context data '%s'", user.getName(), contextDataName));
        }

        return contextDataValue.map(Airlock2FAAccountDisplayName::airlock2FAAccountDisplayName);
    }
}
