/*
 * Carries the authenticator's registration response: the raw client data JSON, the base64url
 * attestation object and an optional set of transport names. The transport rules are defined once
 * as constants and used both in the API schema and in validation, so the documented pattern and
 * the enforced one stay the same.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.request.fido;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Set;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class FidoAuthenticatorAttestationData
{
    /**
     * One or more letters or hyphens, so "usb" or "hybrid" match, while "usb_2" fails because of
     * the digit and the underscore.
     */
    private static final String TRANSPORT_PATTERN = "[a-zA-Z-]+";
    /**
     * Limits each transport name to 50 characters; it applies to every element, not to the size of
     * the set.
     */
    private static final int TRANSPORT_MAX_LENGTH = 50;

    @NotNull
    @Schema(description = """
        JSON-serialized client data passed to the authenticator by the user's web-browser or app in order to
        generate this credential. The exact JSON serialization must be preserved, as the hash of the serialized
        client data has been computed over it. This attribute is NOT base64url encoded.
        """)
    private String clientDataJSON;

    @NotNull
    @Schema(description = """
        Base64url encoding of the attestation object returned by the FIDO authenticator. The attestation object contains
        both authenticator data and an attestation statement. The former contains the AAGUID, a unique credential ID,
        and the credential public key. The contents of the attestation statement are determined by the attestation statement
        format used by the authenticator. It also contains any additional information that the Relying Party's server
        requires to validate the attestation statement, as well as to decode and validate the authenticator data along
        with the JSON-serialized client data. Note that the attestation object is signed to prevent any tampering.
        """)
    private String attestationObject;

    /**
     * The set may be null or empty, each element must match the pattern and stay within the length
     * limit, and because it is a Set, duplicate names are collapsed into one.
     */
    @ArraySchema(schema = @Schema(description = "A set of preferred transports of the authenticator."
        , pattern = TRANSPORT_PATTERN))
    @Nullable
    private Set<@Pattern(regexp = TRANSPORT_PATTERN) @Size(max = TRANSPORT_MAX_LENGTH) String> transports;
}
