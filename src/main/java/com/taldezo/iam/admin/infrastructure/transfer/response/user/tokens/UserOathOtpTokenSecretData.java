/*
 * Response payload carrying one shared OATH OTP secret in three encodings: base 32, hexadecimal,
 * and a PNG QR code data URI. Lombok generates accessors, equals/hashCode, a builder and both
 * constructors, and Jackson tags it with a fixed type name.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonTypeName("user.token.oathotp.secret")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserOathOtpTokenSecretData {
    /**
     * Same text as the class's JSON type name, but held as a separate literal.
     */
    public static final String OATH_OTP_TOKEN_SECRET_TYPE = "user.token.oathotp.secret";

    @Schema(description = "A base 32 representation of the shared secret.")
    private String base32;

    @Schema(description = "A data URI representation (with media type image/png) of a QR code image containing the shared secret.")
    private String qrCodeDataUri;

    @Schema(description = "A hexadecimal representation of the shared secret.")
    private String hex;
}
