/*
 * Immutable wrapper around an integer account link id, created only through its static factory;
 * equality compares the id value.
 */
package com.taldezo.iam.common.domain.model.accountlink;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AccountLinkId {

    int id;

    public static AccountLinkId accountLinkId(int id) {
        return new AccountLinkId(id);
    }
}
