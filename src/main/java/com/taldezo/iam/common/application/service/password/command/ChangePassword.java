/*
 * An immutable Lombok value with a builder, carrying a user id, old and new passwords, and the
 * change context.
 */
package com.taldezo.iam.common.application.service.password.command;

import com.taldezo.iam.core.misc.authen.PasswordService;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ChangePassword {

    String userId;
    String oldPassword;
    String newPassword;
    PasswordService.PasswordChangeContext context;

}
