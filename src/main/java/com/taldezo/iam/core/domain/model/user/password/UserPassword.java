package com.taldezo.iam.core.domain.model.user.password;

import jakarta.annotation.Nullable;

import java.util.Date;

import lombok.Builder;
import lombok.Value;

/**
 * Every field may be null; a null order or changeEnforcement means none is ongoing or enforced.
 */
@Value
@Builder
public class UserPassword {

    @Nullable
    byte[] hash;

    @Nullable
    Date mostRecentChangeDate; // when the latest hash has been created

    @Nullable
    Date mostRecentGenerationDate; // when the latest plaintext password has been generated

    @Nullable
    Date mostRecentDeliveryDate; // when the latest plaintext password has been delivered

    @Nullable
    PasswordOrder order; // ongoing order (if any)

    @Nullable
    PasswordChangeEnforcement changeEnforcement; // (optional) enforcement of password change
}
