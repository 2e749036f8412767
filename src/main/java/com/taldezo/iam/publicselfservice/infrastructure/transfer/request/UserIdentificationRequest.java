/*
 * Request body that identifies a user either by username or by a map of data items. Both fields
 * are nullable, and no constraint here checks one field against the other.
 */
package com.taldezo.iam.publicselfservice.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class UserIdentificationRequest {

  /**
   * Null passes validation; a non-null username must be 1 to 500 characters.
   */
  @Nullable
  @Size(min = 1, max = 500)
  @Schema(
      description =
          "A unique username identifying the user. Only one field (username or any userdata item) can be set, not both.",
      minLength = 1,
      maxLength = 500)
  private String username;

  /**
   * On a map, Size bounds the number of entries, so a non-null map needs 1 to 500 entries. Its
   * keys and values carry no constraints.
   */
  @Nullable
  @Size(min = 1, max = 500)
  @Schema(
      description =
          "Data items (e.g. email) belonging to the user, which are unique when combined and thus identify the user. Only one field (username or any userdata item) can be set, not both.",
      maxProperties = 500)
  private Map<String, String> data;
}
