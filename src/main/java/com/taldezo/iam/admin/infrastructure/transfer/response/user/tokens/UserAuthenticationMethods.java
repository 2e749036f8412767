/*
 * Response payload listing a user's authentication methods in three groups: active, addable and
 * next. Lombok supplies accessors, a no-arg constructor, an all-args constructor and a builder.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonTypeName(UserAuthenticationMethods.AUTHENTICATION_METHODS_TYPE)
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UserAuthenticationMethods {

    public static final String AUTHENTICATION_METHODS_TYPE = "user.authentication-methods";

    @ArraySchema(arraySchema = @Schema(description = "The active authentication methods for a user."))
    private List<String> active;

    @ArraySchema(arraySchema = @Schema(description = "The addable authentication methods for a user."))
    private List<String> addable;

    @ArraySchema(arraySchema = @Schema(description = "The next authentication methods for a user."))
    private List<String> next;

}
