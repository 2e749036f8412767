/*
 * An immutable builder-made value holding a user id, new password and reset context.
 */
package com.taldezo.iam.common.application.service.password.command;

import com.taldezo.iam.core.misc.authen.PasswordService;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class CommonResetPassword {

    String userId;
    String newPassword;
    PasswordService.PasswordResetContext context;

}
