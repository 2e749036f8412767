/*
 * Immutable bundle of the inputs a password policy check needs: an optional previous password, the
 * new password, the user in AuthUserBean form and the hash function, created through the generated
 * builder and compared by value.
 */
package com.taldezo.iam.common.domain.model.password.policy;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import java.util.Optional;

/**
 * This object is used to capture the arguments required to check the password policy.
 */
@Getter
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class PolicyCheckArguments {

    Optional<Password> oldPassword;
    Password password;
    AuthUserBean user;
    PasswordHash hashFunction;

    @Builder
    public PolicyCheckArguments(Password oldPassword, Password password, PersistentUser user,
            PasswordHash hashFunction) {
        // A null old password becomes an empty Optional, so readers test presence instead of
        // comparing with null.
        this.oldPassword = Optional.ofNullable(oldPassword);
        this.password = password;
        // The PersistentUser is converted once here, and only the converted AuthUserBean is kept.
        this.user = AuthUserBeanImpl.convert(user);
        this.hashFunction = hashFunction;
    }

}
