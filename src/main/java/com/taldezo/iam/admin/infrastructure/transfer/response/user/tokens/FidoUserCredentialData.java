/*
 * Response data transfer object for one registered FIDO credential of a user. It holds plain
 * values, nested authenticator and attestation-certificate objects, and the passwordless flag
 * enum. Lombok supplies accessors and both constructors. Jackson tags it with a type name so it
 * can be told apart when serialized polymorphically.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@Data
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
@JsonTypeName(value = FidoUserCredentialData.FIDO_TOKEN_TYPE)
public class FidoUserCredentialData {
  /**
   * Public so the annotation above, and any code that matches on the type id, share one constant.
   */
  public static final String FIDO_TOKEN_TYPE = "user.token.fido.credential";

  @NotNull
  @Schema(description = "The human-readable shortened public key credential id.")
  String truncatedPublicKeyCredentialId;

  @NotNull
  @Schema(
      description = "The display name for the FIDO credential chosen by the user upon registration.")
  String displayName;

  @NotNull
  @Schema(
      description =
          "The value POSSIBLE indicates that a residential key was enforced during registration and passwordless is therefore possible."
              + " The value UNKNOWN indicates that no residential key was enforced and it is therefore unknown, whether passwordless"
              + " authentication is possible.")
  FidoPasswordlessCapabilityData passwordless;

  @NotNull
  @Schema(description = "The account descriptor as set upon registration by the relying party.")
  String accountDescriptor;

  @NotNull
  @Schema(description = "The relying party id the credential was registered to.")
  String relyingPartyId;

  /**
   * Carries no validation constraint, so it may be null when no authenticator data exists.
   */
  @Schema(description = "Information about the FIDO authenticator make and model if available.")
  FidoAuthenticatorData authenticator;

  /**
   * May be null; only the leaf certificate's data is exposed, not the whole chain.
   */
  @Schema(
      description =
          "Information about leaf certificate (deepest certificate in the chain) that was used in the attestation statement produced by the FIDO authenticator during registration.")
  FidoAttestationCertificateData attestationCertificate;

  @NotNull
  @Schema(description = "The time the credential was registered.")
  Instant registeredAt;

  /**
   * Unconstrained, so it may be null.
   */
  @Schema(description = "The time the credential was first used.")
  Instant firstUsedAt;

  /**
   * Unconstrained, so it may be null.
   */
  @Schema(description = "The time the credential was last used.")
  Instant lastUsedAt;

  @NotNull
  @Schema(description = "The total amount of usages.")
  int totalUsages;

  /**
   * As with totalUsages, the primitive defaults to false, which means unlocked unless it is set.
   */
  @NotNull
  @Schema(description = "The credentials lock state.")
  boolean locked;
}
