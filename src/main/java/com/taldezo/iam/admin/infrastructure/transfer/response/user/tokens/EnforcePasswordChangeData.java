/*
 * Response transfer object that says whether a user must change their password and from when,
 * registered with Jackson under its own type name; Lombok generates accessors and a no-argument
 * constructor.
 */
package com.taldezo.iam.admin.infrastructure.transfer.response.user.tokens;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@NoArgsConstructor
@Data
@JsonTypeName(EnforcePasswordChangeData.USER_ENFORCE_PASSWORD_CHANGE_TYPE)
public class EnforcePasswordChangeData {

  public static final String USER_ENFORCE_PASSWORD_CHANGE_TYPE = "user.password.enforce-change";

  /**
   * This is a primitive, so it reads false unless set.
   */
  @Schema(description = "Indicates whether a password change is enforced.")
  private boolean enforceChange;

  @Schema(description = "Date after which a password change will be enforced - "
      + "if omitted, a password change is enforced upon the next login (optional).")
  private Date changeAfter;

}
