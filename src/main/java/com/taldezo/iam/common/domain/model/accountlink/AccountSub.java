/*
 * Non-blank account subject identifier, built either from a raw string or from a provided
 * username's value, with both paths going through the same blank check.
 */
package com.taldezo.iam.common.domain.model.accountlink;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import lombok.Value;
import lombok.experimental.Accessors;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Value
@Accessors(fluent = true)
public class AccountSub {
    String sub;

    public static AccountSub accountSub(ProvidedUsername accountSub) {
        // Delegates to the string factory so the blank check also applies here.
        return accountSub(accountSub.getValue());
    }

    public static AccountSub accountSub(String accountSub) {
        // Null, empty and whitespace-only values throw IllegalArgumentException.
        checkArgument(!isBlank(accountSub), "accountSub must not be blank");
        return new AccountSub(accountSub);
    }
}
