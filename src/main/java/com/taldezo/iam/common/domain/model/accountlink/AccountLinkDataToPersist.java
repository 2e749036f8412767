/*
 * Immutable set of values for storing a new account link. Construction rejects a null or blank
 * username, provider id or account sub, while account info may be absent. Both factories go
 * through the single private constructor, so every instance passes the same checks.
 */
package com.taldezo.iam.common.domain.model.accountlink;

import lombok.Value;
import lombok.experimental.Accessors;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isBlank;

@Value
@Accessors(fluent = true)
public class AccountLinkDataToPersist {

    String username;
    String providerId;
    String accountSub;
    String accountInfo;

    /**
     * Use this only if you don't want to deal with accountInfo.
     */
    public static AccountLinkDataToPersist accountLinkDataToPersist(String username, String providerId,
                                                                    String accountSub) {
        // Passes null as the account info, which the constructor accepts without a check.
        return new AccountLinkDataToPersist(username, providerId, accountSub, null);
    }

    public static AccountLinkDataToPersist accountLinkDataToPersist(String username, String providerId,
                                                                    String accountSub, String accountInfo) {
        return new AccountLinkDataToPersist(username, providerId, accountSub, accountInfo);
    }


    /**
     * Each checkArgument throws IllegalArgumentException with its message, and the checks run in
     * field order; a username of " " fails first, even when the provider id is blank as well.
     */
    private AccountLinkDataToPersist(String username, String providerId, String accountSub, String accountInfo) {
        checkArgument(!isBlank(username), "username must not be empty or null");
        this.username = username;

        checkArgument(!isBlank(providerId), "providerId must not be empty or null");
        this.providerId = providerId;

        checkArgument(!isBlank(accountSub), "accountSub must not be empty or null");
        this.accountSub = accountSub;

        // Account info is stored unchecked, so null, blank or any other text is kept as given.
        this.accountInfo = accountInfo;
    }
}
