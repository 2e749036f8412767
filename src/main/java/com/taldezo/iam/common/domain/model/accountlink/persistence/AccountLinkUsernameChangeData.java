/*
 * Immutable pair of usernames, built with
 * usernameChangeData().oldUsername(...).newUsername(...).build() and read through the fluent
 * accessors oldUsername() and newUsername().
 */
package com.taldezo.iam.common.domain.model.accountlink.persistence;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * A username change that the stored account links follow: every link of the old username is moved
 * to the new one.
 */
@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "usernameChangeData")
public class AccountLinkUsernameChangeData {

    String oldUsername;
    String newUsername;
}
