package com.taldezo.iam.admin.application.service.token.vasco;

import lombok.Builder;
import lombok.Value;

/**
 *  API view of the numbers of assigned and unassigned Vasco tokens, by active state.
 */
@Value
@Builder
public class VascoLicenseInfo {
    /**
     * Counts come from the token statistics of a single authentication mode.
     */
    long assignedActive;
    long assignedInactive;
    long unassignedActive;
    long unassignedInactive;
}
