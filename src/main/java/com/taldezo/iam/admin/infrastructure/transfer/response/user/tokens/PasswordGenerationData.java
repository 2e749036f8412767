/*
 * Response payload returning a newly generated password as plain text. It is built either from a
 * raw string or from a domain Password.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@NoArgsConstructor
@JsonTypeName(PasswordGenerationData.USER_PASSWORD_GENERATION_TYPE)
public class PasswordGenerationData {

   public static final String USER_PASSWORD_GENERATION_TYPE = "user.password.generation";

   @Schema(description = "Contains the generated new password in plain text.")
   private String newPassword;

   /**
    * Unwraps the domain Password by delegating to the all-args constructor with its string value;
    * a null argument throws NullPointerException before any field is set.
    */
   public PasswordGenerationData(Password password) {
      this(password.getValue());
   }
}
