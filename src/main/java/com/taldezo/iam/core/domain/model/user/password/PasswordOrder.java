/*
 * An immutable ongoing password order that holds its issuer and the time of the order. Lombok
 * rejects null for either field.
 */
package com.taldezo.iam.core.domain.model.user.password;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor
public class PasswordOrder {

    @NonNull String issuer;

    @NonNull Instant dateOfOrder;
}
