/*
 * Declares one method for each Futurae admin operation on devices, hardware tokens and users. Each
 * method returns a ready RestRequest for the operation. Some methods take raw string ids and
 * others take domain values such as the account or hardware token id. UserStatus gives the user
 * states that a lock or unlock request can set.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAAdminHardwareTokenSynchronizationPasscodes;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenFilter;
import com.taldezo.iam.factor.domain.model.airlock2fa.hardware.Airlock2FAHardwareTokenId;
import com.fasterxml.jackson.annotation.JsonProperty;

public interface FuturaeAdminApiRequestFactory {

    RestRequest getEnrolledDevices(String userId);

    RestRequest getDevice(String deviceId);

    RestRequest unenrollDevice(String deviceId);

    RestRequest createHardwareTokenAssignmentRequest(Airlock2FAAccountId accountId, Airlock2FAHardwareTokenId hardwareTokenId);

    RestRequest getHardwareTokensRequest(Airlock2FAHardwareTokenFilter filter);

    /**
     * The synchronization passcodes go into the request together with the id of the token being
     * synchronized.
     */
    RestRequest synchronizeHardwareTokenRequest(Airlock2FAHardwareTokenId hardwareTokenId, Airlock2FAAdminHardwareTokenSynchronizationPasscodes passcodes);

    RestRequest getHardwareToken(String hardwareTokenId);

    RestRequest archiveHardwareTokenRequest(Airlock2FAHardwareTokenId hardwareTokenId);

    RestRequest getUserInformation(String userId);

    /**
     * The target state is given as a UserStatus, so one method covers both locking and unlocking.
     */
    RestRequest lockUnlockUser(String userId, UserStatus status);

    /**
     * The JsonProperty names are the lowercase text Jackson reads and writes for each constant,
     * e.g. LOCKED_OUT is "locked_out".
     */
    enum UserStatus {
        @JsonProperty("enabled") ENABLED,
        @JsonProperty("bypass") BYPASS,
        @JsonProperty("locked_out") LOCKED_OUT,
        @JsonProperty("disabled") DISABLED,
        @JsonProperty("archived") ARCHIVED
    }
}
