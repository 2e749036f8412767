/*
 * Describes a user's 2FA account as a response body, with counters, timestamps, allowed factors
 * and a status drawn from two nested enums. Lombok generates accessors, equals, hashCode, toString
 * and both constructors. Jackson fills instances through the no-argument constructor and setters,
 * while the all-arguments constructor takes the instance fields in declaration order.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-arguments constructor skips the static constant and takes the seven instance
 * fields in declaration order, so reordering or inserting a field changes every positional call.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonTypeName(Airlock2FAUserAccountData.AIRLOCK_2FA_ACCOUNT_TYPE)
public class Airlock2FAUserAccountData
{
    public static final String AIRLOCK_2FA_ACCOUNT_TYPE = "user.token.airlock-2fa.account";

    @Schema(description = "The display name.")
    private String displayName;

    @NotNull
    @Schema(description = "The creation date of the account.")
    private Date createdAt;

    @NotNull
    @Schema(description = "The last time the account was updated.")
    private Date updatedAt;

    /**
     * Being a primitive int, this field holds 0 when the JSON omits it, under Jackson's default
     * settings.
     */
    @NotNull
    @Schema(description = "The number of consecutive failed authentication attempts that the user has made.")
    private int failedAttempts;

    @NotNull
    @Schema(description = "The maximum number of consecutive failed authentication attempts allowed for the user, before he is locked out.")
    private int maxFailedAttempts;

    @ArraySchema(arraySchema = @Schema(
        description = "The factors that this account is allowed to use. Allowed factors are specified by the Futurae backend. Only factors known to IAM will be included here.\n" +
            "<p>The allowed factors of an account may be:</p>\n" +
            "<table>\n" +
            "<tr>\n" +
            "<td><code>ONE_TOUCH</code></td>\n" +
            "<td>Online push notification based factor One-Touch.</td>\n" +
            "</tr>\n" +
            "<tr>\n" +
            "<td><code>PASSCODE</code></td>\n" +
            "<td>Offline factor involving the user typing in a passcode (i.e. TOTP).</td>\n" +
            "</tr>\n" +
            "<tr>\n" +
            "<td><code>QR_CODE</code></td>\n" +
            "<td>Offline QR Code with OTP.</td>\n" +
            "</tr>\n" +
            "<tr>\n" +
            "<td><code>MOBILE_ONLY</code></td>\n" +
            "<td>Mobile-only (SDK or app-to-app).</td>\n" +
            "</tr>\n" +
            "<tr>\n" +
            "<td><code>ONLINE_QR_CODE</code></td>\n" +
            "<td>Online QR Code</td>\n" +
            "</tr>\n" +
            "</table>\n"))
    @NotNull
    private List<AllowedFactorData> allowedFactors;

    @Schema(description = "The status of the account.\n" +
        "<p>The possible values for the account status are:</p>\n" +
        "<table>\n" +
        "<tr>\n" +
        "<td><code>ENABLED</code></td>\n" +
        "<td>The account is enabled and can be used for Airlock 2FA authentication.</td>\n" +
        "</tr>\n" +
        "<tr>\n" +
        "<td><code>ENABLED_WITH_BYPASS</code></td>\n" +
        "<td>\n" +
        "The account is enabled and in bypass mode. I.e., any authentication attempt would\n" +
        "immediately succeed without an actual factor check.\n" +
        "</td>\n" +
        "</tr>\n" +
        "<tr>\n" +
        "<td><code>LOCKED</code></td>\n" +
        "<td>\n" +
        "The account is locked because it has been explicitly locked by an administrator or an\n" +
        "excessive amount of failed authentication attempts has been reached.\n" +
        "</td>\n" +
        "</tr>\n" +
        "<tr>\n" +
        "<td><code>DISABLED</code></td>\n" +
        "<td>The account is disabled because there are no enrolled devices.</td>\n" +
        "</tr>\n" +
        "<tr>\n" +
        "<td><code>PERMANENTLY_DISABLED</code></td>\n" +
        "<td>The account is permanently disabled.</td>\n" +
        "</tr>\n" +
        "</table>\n")
    private Airlock2FAAccountStatusData status;

    /**
     * Jackson writes and reads these constants by name, so renaming one changes the wire value.
     * Their declaration order differs from the documented table and plays no part in that mapping.
     */
    public enum AllowedFactorData
    {
        ONLINE_QR_CODE, ONE_TOUCH, QR_CODE, PASSCODE, MOBILE_ONLY
    }

    /**
     * These constants are also serialized by name. The status description above lists all five by
     * hand, so it does not follow changes made here.
     */
    public enum Airlock2FAAccountStatusData
    {
        ENABLED, ENABLED_WITH_BYPASS, LOCKED, DISABLED, PERMANENTLY_DISABLED
    }
}
