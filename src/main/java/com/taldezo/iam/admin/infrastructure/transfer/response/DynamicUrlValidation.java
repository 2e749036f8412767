/*
 * Immutable pair of match flags, set once through the Lombok-generated builder.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class DynamicUrlValidation {
    boolean matchesAllowedAfterLogoutUrlPattern;
    boolean matchesAllowedLoginUrlPattern;
}
