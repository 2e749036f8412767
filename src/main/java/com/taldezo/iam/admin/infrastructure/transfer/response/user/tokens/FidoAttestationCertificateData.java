/*
 * Response data transfer object describing an attestation certificate for an API client. Lombok
 * generates accessors, equals/hashCode, toString, a builder and both constructors, while the
 * Swagger and validation annotations document and constrain the serialized fields.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.experimental.FieldDefaults;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class FidoAttestationCertificateData {

  @Nullable
  @Schema(description = "Subject's common name.")
  String subjectCommonName;

  @Nullable
  @Schema(description = "Subject's organization.")
  String subjectOrganization;

  @NonNull
  @NotNull
  @Schema(description = "Certificate in base64url encoding.")
  String certificate;
}
