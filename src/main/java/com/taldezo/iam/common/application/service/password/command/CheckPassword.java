/*
 * An immutable builder-made value pairing a user id with a password.
 */
package com.taldezo.iam.common.application.service.password.command;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class CheckPassword {

    String userId;
    String password;
}
