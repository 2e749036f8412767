/*
 * Lombok-generated immutable holder for one boolean available flag, compared by value.
 */
package com.taldezo.iam.oauth2.infrastructure.validation.availability;

import lombok.Value;

@Value
public class OpenIdConnectSessionManagementAvailability {
    boolean available;
}
