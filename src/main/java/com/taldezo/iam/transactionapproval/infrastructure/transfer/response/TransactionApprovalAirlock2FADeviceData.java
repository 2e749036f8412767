/*
 * Response data describing one 2FA device: a display name for prompts and a deprecated list of
 * legacy capabilities. Lombok @Data on the two final fields generates a constructor taking both,
 * plus getters.
 */
package com.taldezo.iam.transactionapproval.infrastructure.transfer.response;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;
import lombok.NonNull;

@Data
@JsonTypeName(TransactionApprovalAirlock2FADeviceData.TRANSACTION_APPROVAL_AIRLOCK_2FA_DEVICE_TYPE)
public final class TransactionApprovalAirlock2FADeviceData {

    /**
     * Jackson type name for this class. The class annotation reads it from this constant, so the
     * two always match.
     */
    public static final String TRANSACTION_APPROVAL_AIRLOCK_2FA_DEVICE_TYPE = "transaction-approval.airlock-2fa.device";

    @Schema(description = "A short string which can be used to identify the device in a prompt. By default," +
        " the display name is the device model.")
    @NonNull
    private final String displayName;

    /**
     * @deprecated for removal
     */
    @Deprecated(since = "7.3")
    @ArraySchema(arraySchema = @Schema(description = "Deprecated for removal without replacement."))
    @NotNull
    private final List<Airlock2FADeviceLegacyCapabilityData> capabilities;
}
