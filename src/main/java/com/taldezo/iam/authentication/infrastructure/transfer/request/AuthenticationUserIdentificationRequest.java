package com.taldezo.iam.authentication.infrastructure.transfer.request;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;
import jakarta.validation.constraints.Size;

import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * DTO (data transfer object) of an AuthenticationUserIdentificationRequest
 */
@Data
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class AuthenticationUserIdentificationRequest {

    /**
     * Only one field (username or any userdata item) can be set, not both
     */
    @Nullable
    @Size(min = 1, max = 500)
    @Schema(description = "A unique username identifying the user. " +
            "Only one field (username or any userdata item) can be set, not both.",
            minLength = 1, maxLength = 500)
    String username;
    /**
     * Only one field (username or any userdata item) can be set, not both
     */
    @Nullable
    @Size(min = 1, max = 500)
    @Schema(description = "Data items (e.g. email) belonging to the user, which are unique when combined and thus identify the user. " +
            "Only one field (username or any userdata item) can be set, not both.",
            maxProperties = 500)
    Map<String, String> data;

}
