/*
 * Describes one public-key credential acceptable for authentication. It is built only through two
 * static factories, because the all-arguments constructor is private. Both factories fix the type
 * to PUBLIC_KEY and store the given Base64url credential id. They differ only in whether a
 * transport set is supplied.
 */
package com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PublicKeyCredentialDescriptorData {

    public static PublicKeyCredentialDescriptorData publicKeyCredentialDescriptorData(@NonNull String id) {
        return new PublicKeyCredentialDescriptorData(FidoPublicKeyCredentialTypeData.PUBLIC_KEY, id, null);
    }

    /**
     * Transports may be null; the set is stored as passed.
     */
    public static PublicKeyCredentialDescriptorData publicKeyCredentialDescriptorData(
            @NonNull String id, @Nullable Set<FidoCredentialAllowedTransportData> transports) {
        return new PublicKeyCredentialDescriptorData(FidoPublicKeyCredentialTypeData.PUBLIC_KEY, id, transports);
    }

    @NotNull
    @Schema(description = "The type of the credential, always \"public-key\".")
    FidoPublicKeyCredentialTypeData type;

    // Base64 URL-encoded
    @NotNull
    @Schema(description = "Base64url encoding of a credential ID identifying a public-key credential.")
    String id;

    /**
     * Being a Set, each transport appears at most once; its order follows the Set implementation
     * the caller passes in.
     */
    @ArraySchema(arraySchema = @Schema(description = "The types of transports, which are allowed for the user to "
            + "authenticate with."))
    @Nullable
    Set<FidoCredentialAllowedTransportData> transports;
}
