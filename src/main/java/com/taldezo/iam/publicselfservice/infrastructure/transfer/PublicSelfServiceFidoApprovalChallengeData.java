/*
 * Immutable wrapper holding the FIDO request options that a client passes to its authenticator to
 * obtain a signed assertion for a self-service approval. Because the constructor is
 * package-private, code outside the package creates instances through the Lombok builder. Getters,
 * equality and toString cover the single field.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer;

import com.taldezo.iam.flow.shared.infrastructure.transfer.response.fido.FidoPublicKeyCredentialRequestOptionsData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode
@JsonTypeName(PublicSelfServiceFidoApprovalChallengeData.FIDO_PUBLIC_SELF_SERVICE_APPROVAL_CHALLENGE_TYPE)
public final class PublicSelfServiceFidoApprovalChallengeData {

  public static final String FIDO_PUBLIC_SELF_SERVICE_APPROVAL_CHALLENGE_TYPE =
      "public-self-service.fido.challenge";

  @NotNull
  @Schema(
      description =
          "Options to request a signed assertion of a matching FIDO public-key credential from the"
              + " authenticator.")
  private final FidoPublicKeyCredentialRequestOptionsData publicKeyCredentialRequestOptions;

  /**
   * Lombok generates a public static builder() whose build() calls this constructor, for example
   * builder().publicKeyCredentialRequestOptions(options).build().
   */
  @Builder
  @SuppressFBWarnings(justification = "generated code")
  PublicSelfServiceFidoApprovalChallengeData(
      final FidoPublicKeyCredentialRequestOptionsData publicKeyCredentialRequestOptions) {
    this.publicKeyCredentialRequestOptions = publicKeyCredentialRequestOptions;
  }
}
