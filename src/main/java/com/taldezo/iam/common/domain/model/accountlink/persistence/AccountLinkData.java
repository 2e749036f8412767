/*
 * Immutable row holder for a stored account link. Lombok's @Value makes the fields private and
 * final and generates getters, equals and toString.
 */
package com.taldezo.iam.common.domain.model.accountlink.persistence;

import java.time.LocalDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * One stored account link as read from the database: the link id, the local username, the
 * provider and the subject of the account at that provider, optional account information and the
 * time the link was established.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class AccountLinkData {

    int id;
    String username;
    String providerId;
    String accountSub;
    String accountInfo;
    LocalDateTime establishedAt;

    /**
     * The only way to create an instance, since the constructor is private. Arguments go in field
     * order, and none is checked.
     */
    public static AccountLinkData accountLinkData(int id, String username, String providerId, String accountSub,
                                                  String accountInfo, LocalDateTime establishedAt) {
        return new AccountLinkData(id, username, providerId, accountSub, accountInfo, establishedAt);
    }
}
