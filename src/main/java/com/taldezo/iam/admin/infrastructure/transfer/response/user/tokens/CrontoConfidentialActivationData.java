/*
 * Holds the secret part of a Cronto activation as one string, kept apart so that
 * CrontoActivationCodeData can leave it out; Lombok supplies both constructors, equals, hashCode
 * and toString.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CrontoConfidentialActivationData {
  @Getter
  @Setter
  @NotNull
  @Schema(description =
      "Activation code as base64-encoded PNG representing the activation cryptogram.")
  private String activationCryptogram;

}
