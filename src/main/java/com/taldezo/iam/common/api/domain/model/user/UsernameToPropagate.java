/*
 * Immutable holder for a non-blank username with the fluent accessor value(). Instances come only
 * from the two static factories.
 */
package com.taldezo.iam.common.api.domain.model.user;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.Validate;

/**
 * Holds a username to propagate.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Accessors(fluent = true)
public class UsernameToPropagate {

    String value;

    public static UsernameToPropagate usernameToPropagateOf(String value) {
        // Fails for null or blank input but keeps surrounding whitespace in the stored value.
        Validate.notBlank(value);
        return new UsernameToPropagate(value);
    }

    public static UsernameToPropagate usernameToPropagateOf(UserIdentity userId) {
        // Relies on UserId.toString rather than getValue, so the result is whatever UserId
        // renders.
        return usernameToPropagateOf(userId.id().toString());
    }

    @Override
    public String toString() {
        return value;
    }

}
