/*
 * Request body carrying the answers to verify, keyed by strings in a map, with an empty and an
 * all-field constructor.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public final class SecretQuestionsVerificationRequest {
  /**
   * Size checks each entry: keys need 1 to 1000 characters and values 1 to 10000. An empty map
   * passes; only a null map fails.
   */
  @NotNull
  @Schema(description = "The answers to be verified.")
  private Map<@Size(min = 1, max = 1000) String, @Size(min = 1, max = 10000) String> answers;
}
